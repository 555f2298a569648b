/*
 * Names the reasons a fight can stop, each with the lower-case code sent in a GE message. message
 * builds that message, and fromCode turns a received code back into a reason.
 */
package common.campaign;

import java.util.Locale;

/**
 * <b>Why a fight stopped</b>, coded for the {@code GE} message sent when it does.
 */
public enum FightEnd {

	DESTROYED("destroyed"),
	BV("bv"),
	BV_EASED("bv-eased"),
	BIG_LEAD("big-lead"),
	UNARMED("unarmed"),
	SURRENDER("surrender"),
	DRAW("draw"),
	DISCONNECTED("disconnected"),
	IDLE("idle"),
	CANCELLED("cancelled"),
	AUTORESOLVED("autoresolved"),
	REPORTED("reported");

	/** What goes over the wire for this reason. */
	public final String code;

	FightEnd(String code) {
		this.code = code;
	}

	/** Whether the fight ended inside the game: every reason up to and including {@link #DRAW}. */
	public boolean inGame() {
		// This relies on declaration order: the reasons from DESTROYED to DRAW must stay first,
		// and a reason added after DRAW counts as not in game.
		return ordinal() <= DRAW.ordinal();
	}

	/** The reason a {@code code} names, whatever its letter case; {@code null} if it names none. */
	public static FightEnd fromCode(String code) {
		if (code == null) {
			return null;
		}
		// Trimming and root-locale lower-casing let " BV-Eased " match BV_EASED whatever the
		// platform's default locale.
		final String c = code.trim().toLowerCase(Locale.ROOT);
		for (FightEnd e : values()) {
			if (e.code.equals(c)) {
				return e;
			}
		}
		return null;
	}

	/** The {@code GE} message stopping the fight in the given round. */
	public String message(int round) {
		// For example, BIG_LEAD in round 3 gives GE|3|big-lead.
		return "GE|" + round + "|" + code;
	}
}

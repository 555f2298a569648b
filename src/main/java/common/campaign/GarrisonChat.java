/*
 * Holds the chat logic the garrison bot classes share: set-up at construction, the filter on
 * outgoing text, and the handling of server messages. Outgoing text passes through said, which
 * keeps commands, swaps MegaMek's greeting for a configured one and drops the rest. Incoming text
 * is matched against the server's surrender and victory wording. One bot per side accepts a
 * surrender offered by an enemy, and a victory declared by an enemy the bot concedes to gets a
 * /defeat.
 */
package common.campaign;

import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import megamek.client.bot.AIType;
import megamek.client.bot.Messages;
import megamek.client.bot.princess.BehaviorSettings;
import megamek.client.bot.princess.Princess;
import megamek.common.Player;

/**
 * The garrison bots' chat, shared by the bot classes: what they may say, and how they answer
 * victory declarations and surrender offers.
 */
final class GarrisonChat {

	/** {@code ***Server: <name> declares individual|team victory at the end of the turn.} */
	private static final Pattern VICTORY = Pattern
			.compile("^\\*\\*\\*Server: (.+?) declares (?:individual|team) victory at the end of the turn\\.");

	/** {@code ***Server: <name> wants to admit defeat - type /victory to accept the surrender} */
	private static final Pattern SURRENDER = Pattern
			.compile("^\\*\\*\\*Server: (.+?) wants to admit defeat - type /victory to accept the surrender");

	/**
	 * Concedes to nobody.
	 */
	static final Predicate<String> NOBODY = name -> false;

	private GarrisonChat() {
	}

	/**
	 * Applies the behaviour settings and starts precognition.
	 */
	static void setUp(Princess bot, BehaviorSettings behavior) {
		// The behaviour settings are applied before precognition starts.
		bot.setBehaviorSettings(behavior);
		bot.startPrecognition();
	}

	/**
	 * What a bot may actually say for a message: commands pass, MegaMek's greeting is replaced by our
	 * own when there is a usable one, and everything else is dropped.
	 *
	 * @param message the message the bot wants to send
	 * @param greeting our own greeting, or {@code null} for MegaMek's
	 *
	 * @return the text to send, or {@code null} to send nothing
	 */
	static String said(String message, String greeting) {
		if (message == null) {
			return null;
		}
		// Commands always go out.
		if (message.startsWith("/")) {
			return message;
		}
		// A greeting that is blank or a command keeps MegaMek's.
		if (isMegaMekGreeting(message)) {
			// For example, the greeting " Hold the line " sends "Hold the line", while null, "  "
			// or "/x" sends MegaMek's message unchanged.
			return (greeting == null) || greeting.trim().isEmpty() || greeting.trim().startsWith("/") ? message
					: greeting.trim();
		}
		// Any other chat the bot produces is suppressed.
		return null;
	}

	/**
	 * Whether a message is MegaMek's bot greeting for any AI type.
	 */
	static boolean isMegaMekGreeting(String message) {
		for (AIType type : AIType.values()) {
			// Rebuilds the greeting for each AI type from MegaMek's own messages, so the match
			// follows their wording.
			final String name = Messages.getString("BotClient.aiType." + type.name());
			if (message.equals(Messages.getString("BotClient.Hi", new Object[] { name }))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The given predicate, or {@link #NOBODY} for {@code null}.
	 */
	static Predicate<String> orNobody(Predicate<String> concedesTo) {
		return (concedesTo != null) ? concedesTo : NOBODY;
	}

	/**
	 * The player a server victory declaration names, or {@code null} if the message isn't one.
	 */
	static String victoryDeclaredBy(String message) {
		if (message == null) {
			return null;
		}
		final Matcher m = VICTORY.matcher(message);
		// The ^ anchor restricts the match to the start of the message, and the lazy group takes
		// the text before " declares". For example, "***Server: Red Team declares team victory at
		// the end of the turn." gives "Red Team".
		return m.find() ? m.group(1).trim() : null;
	}

	/**
	 * The player a server surrender offer names, or {@code null} if the message isn't one.
	 */
	static String surrenderOfferedBy(String message) {
		if (message == null) {
			return null;
		}
		final Matcher m = SURRENDER.matcher(message);
		// Same approach as victoryDeclaredBy, applied to the surrender wording.
		return m.find() ? m.group(1).trim() : null;
	}

	/** Answers surrender offers and, for players conceded to, victory declarations. */
	static void onChat(Princess bot, String message, Predicate<String> concedesTo) {
		final String offeredBy = surrenderOfferedBy(message);
		// Once a surrender offer is handled, the victory check is skipped.
		if (offeredBy != null) {
			acceptSurrender(bot, offeredBy);
			return;
		}
		final String who = victoryDeclaredBy(message);
		// Stops when the message is no victory declaration, its player is not conceded to, or the
		// bot has no local player yet.
		if ((who == null) || !concedesTo.test(who) || (bot.getLocalPlayer() == null)) {
			return;
		}
		// Concede only to an enemy of ours.
		for (Player p : bot.getGame().getPlayersList()) {
			if (p.getName().equals(who) && p.isEnemyOf(bot.getLocalPlayer())) {
				// Concedes once, at the first enemy with the declared name.
				bot.sendChat("/defeat");
				return;
			}
		}
	}

	/**
	 * Accepts an enemy's surrender. Among allied bots only the one with the lowest player id
	 * answers.
	 */
	private static void acceptSurrender(Princess bot, String who) {
		final Player me = bot.getLocalPlayer();
		if (me == null) {
			return;
		}
		boolean enemy = false;
		for (Player p : bot.getGame().getPlayersList()) {
			if (p.getName().equals(who) && p.isEnemyOf(me)) {
				enemy = true;
			} else if (p.isBot() && !p.isEnemyOf(me) && (p.getId() < me.getId())) {
				return;
			}
		}
		// Only an offer from an enemy with that name is accepted; an ally's offer or an unknown
		// name gets no reply.
		if (enemy) {
			bot.sendChat("/victory");
		}
	}
}

/*
 * Builds and reads the two battle-host orders, early end and restart, each an opcode followed by
 * an operation id. A sender calls end or restart. A receiver that has matched the opcode hands the
 * remaining tokens to decode, then checks the id with isOurBattle against the battle it is
 * hosting.
 */
package common.campaign;

import java.util.StringTokenizer;

/**
 * The wire format of the battle-host orders: {@code PL|END|<opID>} ends an operation's battle early,
 * {@code PL|RESTART|<opID>} restarts it. Both carry only the operation id.
 */
public final class BattleHostOrders {

	private BattleHostOrders() {
	}

	/** The opcode that begins an {@linkplain #end early-end} order. */
	public static final String END_PREFIX = "PL|END|";

	/** The opcode that begins a {@linkplain #restart restart} order. */
	public static final String RESTART_PREFIX = "PL|RESTART|";

	/** The order that ends the battle of the given operation early. */
	public static String end(final int opID) {
		return END_PREFIX + opID;
	}

	/** The order that restarts the battle of the given operation. */
	public static String restart(final int opID) {
		return RESTART_PREFIX + opID;
	}

	/**
	 * Reads the operation id from the remainder of a battle-host order, or {@code -1} if it is
	 * missing, not a number or negative. The early-end and the restart share this decoder.
	 */
	public static int decode(final StringTokenizer st) {
		try {
			// nextToken throws when no token is left and parseInt throws on non-digits; the catch
			// turns both into -1. A parsed -5 also becomes -1, so callers see only -1 or a valid
			// id.
			final int opID = Integer.parseInt(st.nextToken().trim());
			return opID < 0 ? -1 : opID;
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Whether an order names the battle being hosted right now.
	 *
	 * @param opID    the operation id the order named
	 * @param ourOp   the operation id of the battle in progress, or -1 if unknown
	 * @param reported whether the battle has already been reported
	 */
	public static boolean isOurBattle(final int opID, final int ourOp,
									  final boolean reported) {
		// An unknown ourOp of -1 accepts any non-negative id; otherwise the ids must match, so
		// opID 7 passes with ourOp 7 and fails with ourOp 8. A battle already reported never
		// matches.
		return opID >= 0
				&& !reported
				&& (ourOp == -1 || ourOp == opID);
	}
}

/*
 * Lists the two move-scoring modes and reads the process-wide default once, at class
 * initialization, from a system property, falling back to PRINCESS.
 */
package common.campaign;

import common.util.MWLogger;

import java.util.Locale;

/**
 * How the garrison bot scores its moves.
 */
public enum GarrisonMoveScoring {

	/** Princess's own move scoring. */
	PRINCESS,

	/** Exchange scoring. */
	EXCHANGE;

	/**
	 * From the system property {@code mekwars.garrison.moveScoring}, {@link #PRINCESS} when it is missing
	 * or not a known value.
	 */
	public static final GarrisonMoveScoring DEFAULT = parse(
			System.getProperty("mekwars.garrison.moveScoring"), "the JVM's mekwars.garrison.moveScoring", PRINCESS);

	/**
	 * {@code value} as a scoring, case-insensitive; {@code fallback} when it is blank, and also when it is
	 * unknown, which is logged with {@code where}.
	 */
	public static GarrisonMoveScoring parse(final String value, final String where,
			final GarrisonMoveScoring fallback) {
		// Blank input falls back without a log entry; only unknown non-blank text is logged.
		if ((value == null) || value.trim().isEmpty()) {
			return fallback;
		}
		try {
			// The value is trimmed and upper-cased with the root locale, so " exchange " gives
			// EXCHANGE.
			return valueOf(value.trim().toUpperCase(Locale.ROOT));
		} catch (final IllegalArgumentException ex) {
			MWLogger.errLog("Garrison: move scoring '" + value.trim() + "' isn't PRINCESS or EXCHANGE (" + where
					+ "), using " + fallback);
			return fallback;
		}
	}
}

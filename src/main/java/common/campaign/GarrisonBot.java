/*
 * Sets out what a garrison bot exposes to the rest of the code: tuning for unmoved enemies, move
 * scoring, greeting, concession, and the ranker and tactics it builds once running. It also holds
 * static helpers that read settings from text and build the bot. cautionPercent and aiType fall
 * back to defaults and log bad input rather than failing. create then builds the chosen bot class
 * and applies the concession predicate and caution before returning it. The ranker, caution and
 * tactics getters may return null until the bot has set those parts up.
 */
package common.campaign;

import common.util.MWLogger;

import java.util.function.Predicate;

import megamek.client.bot.AIType;
import megamek.client.bot.princess.BasicPathRanker;
import megamek.client.bot.princess.BehaviorSettings;
import megamek.client.bot.princess.Princess;

/**
 * A bot playing an operation's garrison: the settings and parts every garrison bot shares, and the
 * factory that builds one.
 */
public interface GarrisonBot {
    /**
     * The default unmoved-enemy caution, in percent.
     */
    int DEFAULT_UNMOVED_ENEMY_CAUTION = 100;

    /**
     * The highest caution or front fire a bot takes, in percent.
     */
    int MAX_UNMOVED_ENEMY_CAUTION = 1000;

    /**
     * The default unmoved-enemy front fire: the {@code mekwars.garrison.frontFire} system property
     * (0 when unset), held to the caution range.
     */
    int DEFAULT_UNMOVED_ENEMY_FRONT_FIRE = cautionPercent(Integer.getInteger("mekwars.garrison.frontFire", 0).intValue());

    /**
     * Which players the bot concedes to when they declare victory; {@code null} is nobody.
     */
    void setConcedesTo(Predicate<String> concedesTo);

    /**
     * Sets how much an enemy that hasn't moved yet is feared, in percent.
     *
     * @param percent 0 to {@link #MAX_UNMOVED_ENEMY_CAUTION}; anything else is held to that range
     */
    void setUnmovedEnemyCaution(int percent);

    /**
     * The present unmoved-enemy caution, in percent.
     */
    int getUnmovedEnemyCaution();

    /**
     * Sets the share, in percent, of an unmoved enemy's fire assumed to fall on our front.
     *
     * @param percent 0 to {@link #MAX_UNMOVED_ENEMY_CAUTION}; anything else is held to that range
     */
    void setUnmovedEnemyFrontFire(int percent);

    /**
     * The present unmoved-enemy front fire, in percent.
     */
    int getUnmovedEnemyFrontFire();

    /**
     * Sets how moves are scored.
     */
    void setMoveScoring(GarrisonMoveScoring scoring);

    /**
     * How moves are scored.
     */
    GarrisonMoveScoring getMoveScoring();

    /**
     * Our own opening words, or {@code null} for MegaMek's greeting.
     */
    void setGreeting(String greeting);

    /**
     * The greeting we are to open with, or {@code null} for MegaMek's own.
     */
    String greeting();


    /**
     * The exchange variant in force, or {@code null}; none by default.
     */
    default String exchangeVariant() {
        // Bots that track no variant keep this default, so callers must handle null.
        return null;
    }

    /**
     * Sets the exchange variant in force; ignored by default.
     *
     * @param variant the variant, or {@code null} for none
     */
    default void setExchangeVariant(String variant) {
    }

    /**
     * The unmoved-enemy caution in use, or {@code null} when there is none yet.
     */
    UnmovedEnemyCaution unmovedEnemyCaution();

    /**
     * The path ranker for ground units, or {@code null} when there is none yet.
     */
    BasicPathRanker groundPathRanker();

    /**
     * The tactics in use, or {@code null} when there are none yet.
     */
    GarrisonTactics tactics();

    /**
     * The plan an operation's garrison plays by.
     */
    GarrisonPlan plan();

    /**
     * The bot's drop, or {@code null} when it has none.
     */
    default GarrisonDrop drop() {
        // Bots without a drop keep this default, so callers check for null before using it.
        return null;
    }

    /**
     * Holds a caution percentage to {@code 0..}{@link #MAX_UNMOVED_ENEMY_CAUTION}.
     *
     * @param percent the caution as given
     *
     * @return that, held to the range
     */
    static int cautionPercent(int percent) {
        // Clamps both ends: -20 gives 0, 250 stays 250 and 5000 gives 1000. The front fire setting
        // and its default go through the same range.
        return Math.max(0, Math.min(MAX_UNMOVED_ENEMY_CAUTION, percent));
    }

    /**
     * Reads a caution percentage from text.
     *
     * @param value the text; blank or {@code null} gives the default
     * @param where where the value came from, for the log
     *
     * @return the caution held to the range, or 100 when blank, {@code null} or not a number
     */
    static int cautionPercent(String value, String where) {
        // Blank text counts as unset rather than as an error, so the default comes back without a
        // log entry.
        if ((value == null) || value.trim().isEmpty()) {
            return DEFAULT_UNMOVED_ENEMY_CAUTION;
        }
        try {
            // The text is trimmed before parsing, so " 150 " gives 150 and "1500" is clamped to
            // 1000.
            return cautionPercent(Integer.parseInt(value.trim()));
        } catch (NumberFormatException ex) {
            // A non-number such as "high" is logged with its source and replaced by 100 rather
            // than thrown.
            MWLogger.errLog(
                    "Garrison: unmoved-enemy caution '" + value.trim()
                            + "' isn't a number (" + where + "), using " + DEFAULT_UNMOVED_ENEMY_CAUTION);
            return DEFAULT_UNMOVED_ENEMY_CAUTION;
        }
    }

    /**
     * Reads a garrison AI type: Princess or Caspar.
     *
     * @param value the type; blank or {@code null} gives Princess
     * @param where where the value came from, for the log
     *
     * @return Princess or Caspar; Princess for anything else, which is logged
     */
    static AIType aiType(String value, String where) {
        if ((value == null) || value.trim().isEmpty()) {
            return AIType.PRINCESS;
        }
        // AIType.fromString maps the text; the check below turns away any type other than Princess
        // or Caspar.
        final AIType type = AIType.fromString(value.trim());
        if ((type == AIType.PRINCESS) || (type == AIType.CASPAR)) {
            return type;
        }
        // The log names the source so a bad entry can be traced; the garrison still runs as
        // Princess.
        MWLogger.errLog(
                "Garrison: unknown AI type '" + value.trim() + "' (" + where + "), using PRINCESS");
        return AIType.PRINCESS;
    }

    /**
     * Builds the bot a garrison is played by.
     *
     * @param type   the bot to build; Caspar, anything else builds Princess
     * @param name   the bot's player name
     * @param host   the game server's host
     * @param port   the game server's port
     * @param behavior the behaviour settings
     * @param concedesTo which players the bot concedes to
     * @param unmovedEnemyCaution the unmoved-enemy caution, in percent
     */
    static Princess create(AIType type, String name, String host, int port, BehaviorSettings behavior,
            Predicate<String> concedesTo, int unmovedEnemyCaution) {
        // Only CASPAR picks this branch; any other type, null included, builds GarrisonPrincess.
        // GarrisonCaspar is returned as a Princess.
        if (type == AIType.CASPAR) {
            final GarrisonCaspar caspar = new GarrisonCaspar(name, host, port, behavior);
            // GarrisonCaspar's setters turn a null predicate into nobody and clamp the caution, so
            // create passes the raw values through.
            caspar.setConcedesTo(concedesTo);
            // Front fire, move scoring, greeting and exchange variant are not set here and keep
            // the bot's field defaults.
            caspar.setUnmovedEnemyCaution(unmovedEnemyCaution);
            return caspar;
        }
        final GarrisonPrincess princess = new GarrisonPrincess(name, host, port, behavior);
        princess.setConcedesTo(concedesTo);
        princess.setUnmovedEnemyCaution(unmovedEnemyCaution);
        return princess;
    }
}

/*
 * Carries one operation's battle settings as a single delimited line and turns them back into
 * MegaMek objects. encode packs each text field so its embedded pipe separators survive, and
 * decode reverses that, checking only the GO and PE tags. The optional trailing fields are always
 * written and read in the order victory, rerolls, picker. The accessors re-tokenize the stored
 * strings on every call, so they all depend on the raw field layouts listed below.
 */
package common.campaign;

import common.AdvancedTerrain;
import common.PlanetEnvironment;
import common.campaign.clientutils.BattleSettings;

import java.awt.Dimension;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.StringTokenizer;
import java.util.Vector;

import megamek.common.loaders.MapSettings;
import megamek.common.options.IBasicOption;
import megamek.common.planetaryConditions.PlanetaryConditions;

/**
 * The battle parameters for one operation -- game options, terrain, environment, buildings,
 * and optionally the victory rule, map rerolls and edge picker.
 * <p>
 * Wire form:
 * {@code PL|OPS|<op id>|<game opts>|<advanced terrain>|<environment>|<buildings>}, optionally
 * followed by {@code |<victory>}, {@code |<rerolls>} and {@code |<edge picker>}. Each text field
 * is URL-safe Base64 without padding, and {@code -} for absent/empty -- none of those characters
 * is the tokenizer's delimiter.
 * <ul>
 * <li>gameOptions: starts with {@code GO|}</li>
 * <li>advancedTerrain: {@code AT|} + the advanced terrain, or null</li>
 * <li>environment: {@code PE|} + the planet environment and the map size {@code w|h|medium}</li>
 * <li>buildings: an optional {@code BL|} + buildings template</li>
 * <li>victory: an optional {@link VictoryRule} encoding -- null for the standard victory</li>
 * </ul>
 */
public class OpSettingsOrder {

    public static final String PREFIX = "PL|OPS|";

    public final int opID;
    public final String gameOptions;
    public final String advancedTerrain;
    public final String environment;
    public final String buildings;

    /** An optional {@link VictoryRule} encoding -- or null for the standard victory. */
    public final String victory;
    /** Map rerolls the order grants, or -1 when none was given ({@link #DEFAULT_REROLLS} applies). */
    public final int rerolls;
    /** The edge picker for the operation -- null when none was given. */
    public final String edgePicker;

    /** Map rerolls used when an order does not give a count. */
    public static final int DEFAULT_REROLLS = 1;

    /**
     * The shorter constructors fill the missing trailing fields with null or -1.
     */
    public OpSettingsOrder(int opID, String gameOptions, String advancedTerrain, String environment,
                           String buildings) {
        this(opID, gameOptions, advancedTerrain, environment, buildings, null);
    }

    public OpSettingsOrder(int opID, String gameOptions, String advancedTerrain, String environment,
                           String buildings, String victory) {
        this(opID, gameOptions, advancedTerrain, environment, buildings, victory, -1);
    }

    public OpSettingsOrder(int opID, String gameOptions, String advancedTerrain, String environment,
                           String buildings, String victory, int rerolls) {
        this(opID, gameOptions, advancedTerrain, environment, buildings, victory, rerolls, null);
    }

    public OpSettingsOrder(int opID, String gameOptions, String advancedTerrain, String environment,
                           String buildings, String victory, int rerolls, String edgePicker) {
        // A blank picker means none.
        this.edgePicker = (edgePicker == null) || edgePicker.trim().isEmpty() ? null : edgePicker.trim();
        this.opID = opID;
        this.gameOptions = gameOptions;
        this.advancedTerrain = advancedTerrain;
        this.environment = environment;
        this.buildings = buildings;
        this.victory = victory;
        // Any negative count is stored as -1, the marker for no count given.
        this.rerolls = (rerolls < 0) ? -1 : rerolls;
    }

    /**
     * There are three shapes. With a picker, all three trailing fields are written; with only a
     * count, victory and count are written; otherwise victory is written only if present. A
     * missing victory in the longer shapes is written as -, which decode reads back as null.
     */
    public String encode() {
        String s = PREFIX + opID
                + "|" + pack(gameOptions)
                + "|" + pack(advancedTerrain)
                + "|" + pack(environment)
                + "|" + pack(buildings);
        // With a picker, the reroll count is always written before it.
        if (edgePicker != null) {
            // Because mapRerolls() is written here, an order built with a picker but no count
            // decodes with an explicit 1, which mapRerolls() reports the same way.
            return s + "|" + pack(victory) + "|" + mapRerolls() + "|" + pack(edgePicker);
        }
        if (rerolls >= 0) {
            // Counts are written as plain integers, not packed.
            return s + "|" + pack(victory) + "|" + rerolls;
        }
        // The victory field is only written when there is one.
        return s + ((victory == null) ? "" : ("|" + pack(victory)));
    }

    /** The map rerolls this order grants, or {@link #DEFAULT_REROLLS} when none was given. */
    public int mapRerolls() {
        return (rerolls < 0) ? DEFAULT_REROLLS : rerolls;
    }

    /** The victory rule decoded from {@link #victory}. */
    public VictoryRule victoryRule() {
        return VictoryRule.decode(victory);
    }

    /** @return the order parsed from a tokenizer positioned just after the tag, or null when the
     * fields do not parse. */
    public static OpSettingsOrder decode(StringTokenizer st) {
        try {
            // A missing token, a bad integer or bad Base64 throws and ends in null. With only five
            // fields, victory and picker are null and rerolls is -1. The tag checks run after
            // every token is read, so a rejected order still consumes its tokens.
            int opID = Integer.parseInt(st.nextToken().trim());
            String go = unpack(st.nextToken());
            String at = unpack(st.nextToken());
            String pe = unpack(st.nextToken());
            String bl = unpack(st.nextToken());
            // Optional trailing fields: victory rule, reroll count, edge picker.
            String vic = st.hasMoreTokens() ? unpack(st.nextToken()) : null;
            int rerolls = st.hasMoreTokens() ? Integer.parseInt(st.nextToken().trim()) : -1;
            String picker = st.hasMoreTokens() ? unpack(st.nextToken()) : null;
            if ((go == null) || !go.startsWith("GO|") || (pe == null) || !pe.startsWith("PE|")) {
                return null;
            }
            return new OpSettingsOrder(opID, go, at, pe, bl, vic, rerolls, picker);
        } catch (Exception ex) {
            return null;
        }
    }

    /** @return the game options parsed back out of {@link #gameOptions}. */
    public Vector<IBasicOption> options() {
        return BattleSettings.parseGameOptions(gameOptions);
    }

    /** @return the planetary conditions built from the advanced terrain. */
    public PlanetaryConditions conditions() {
        return BattleSettings.planetaryConditions(advancedTerrain());
    }

    /** @return the map settings, with the buildings template when one was captured. */
    public MapSettings mapSettings() {
        // environment must have the form PE|env|width|height|medium; a missing or non-numeric part
        // throws here instead of returning null.
        StringTokenizer st = new StringTokenizer(environment, "|");
        st.nextToken(); // PE tag
        PlanetEnvironment pe = new PlanetEnvironment(st.nextToken());
        int width = Integer.parseInt(st.nextToken().trim());
        int height = Integer.parseInt(st.nextToken().trim());
        int medium = Integer.parseInt(st.nextToken().trim());
        Buildings template = null;
        if (buildings != null) {
            // Everything after the BL tag is handed to Buildings.fromString through this
            // tokenizer.
            StringTokenizer bt = new StringTokenizer(buildings, "|");
            bt.nextToken(); // BL tag
            template = new Buildings();
            template.fromString(bt);
        }
        return BattleSettings.mapSettings(pe, new Dimension(width, height), medium, template);
    }

    /** @return the planetary environment captured with the order. */
    public PlanetEnvironment planetEnvironment() {
        StringTokenizer st = new StringTokenizer(environment, "|");
        st.nextToken(); // PE tag
        return new PlanetEnvironment(st.nextToken());
    }

    /** @return the captured map size. */
    public Dimension mapSize() {
        StringTokenizer st = new StringTokenizer(environment, "|");
        st.nextToken(); // PE tag
        st.nextToken(); // environment string
        return new Dimension(Integer.parseInt(st.nextToken().trim()),
                Integer.parseInt(st.nextToken().trim()));
    }

    private AdvancedTerrain advancedTerrain() {
        if (advancedTerrain == null) {
            return null;
        }
        // An AT tag with nothing after it counts as no advanced terrain.
        StringTokenizer st = new StringTokenizer(advancedTerrain, "|");
        st.nextToken(); // AT tag
        return st.hasMoreTokens() ? new AdvancedTerrain(st.nextToken()) : null;
    }

    static String pack(String s) {
        // Null and empty strings both become -, so an empty string comes back from unpack as null.
        if ((s == null) || s.isEmpty()) {
            return "-";
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String unpack(String s) {
        // Surrounding whitespace is trimmed before both the check and the decode.
        if ((s == null) || s.trim().equals("-")) {
            return null;
        }
        return new String(Base64.getUrlDecoder().decode(s.trim()), StandardCharsets.UTF_8);
    }
}

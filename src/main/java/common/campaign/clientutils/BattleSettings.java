/*
 * Turns the battle settings an operation's order carries into MegaMek objects: the game options
 * from the GO text, planetary conditions rolled from a map type's climate chances, and the map
 * settings with the size, medium, terrain and buildings. The GO text is "GO|name=value|...": each
 * value stays text, which the game's own option parses into its type.
 */
package common.campaign.clientutils;

import common.AdvancedTerrain;
import common.PlanetEnvironment;
import common.campaign.Buildings;
import common.campaign.ClimateOdds;

import java.awt.Dimension;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import megamek.common.loaders.MapSettings;
import megamek.common.options.BasicOption;
import megamek.common.options.IBasicOption;
import megamek.common.planetaryConditions.PlanetaryConditions;

/**
 * Builds a battle's game options, planetary conditions and map settings.
 */
public final class BattleSettings {

    private static final Random RANDOM = new Random();

    private BattleSettings() {
    }

    /** @return the options of a {@code GO|name=value|...} text; a token with no '=' is skipped. */
    public static Vector<IBasicOption> parseGameOptions(final String gameOptions) {
        Vector<IBasicOption> options = new Vector<>();
        StringTokenizer st = new StringTokenizer(gameOptions, "|");
        st.nextToken(); // GO tag
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int eq = token.indexOf('=');
            if (eq > 0) {
                options.add(new BasicOption(token.substring(0, eq).trim(), token.substring(eq + 1).trim()));
            }
        }
        return options;
    }

    /**
     * @return conditions with each kind rolled on the terrain's chances; with no terrain, none of
     * them comes up.
     */
    public static PlanetaryConditions planetaryConditions(final AdvancedTerrain terrain) {
        PlanetaryConditions conditions = new PlanetaryConditions();
        if (terrain != null) {
            conditions.setLight(roll(ClimateOdds.LIGHTS, ClimateOdds.lightChances(terrain)));
            conditions.setWeather(roll(ClimateOdds.WEATHERS, ClimateOdds.weatherChances(terrain)));
            conditions.setWind(roll(ClimateOdds.WINDS, ClimateOdds.windChances(terrain)));
            conditions.setFog(roll(ClimateOdds.FOGS, ClimateOdds.fogChances(terrain)));
            conditions.setEMI(roll(new int[] { 1 }, new int[] { terrain.getEMIChance() }) == 1);
        }
        return conditions;
    }

    /**
     * One roll of a thousand against the chances in turn: the code whose share the roll falls in,
     * or 0 past the last share. So chances adding up to 1000 or more always give a code.
     */
    private static int roll(final int[] codes, final int[] chances) {
        int roll = RANDOM.nextInt(ClimateOdds.ALWAYS);
        for (int i = 0; i < codes.length; i++) {
            // Negative chances count as zero, as in ClimateOdds.possible.
            roll -= Math.max(0, chances[i]);
            if (roll < 0) {
                return codes[i];
            }
        }
        return 0;
    }

    /** @return the map settings, with the buildings template when one was captured. */
    public static MapSettings mapSettings(final PlanetEnvironment environment, final Dimension size,
            final int medium, final Buildings template) {
        MapSettings settings = new MapSettings();
        settings.setBoardSize(size.width, size.height);
        settings.setMedium(medium);
        settings.setHilliness(environment.getHilliness());
        settings.setWoodsPercent(environment.getWoods());
        settings.setWaterPercent(environment.getWater());
        if (template != null) {
            for (Buildings.Building b : template.getBuildings()) {
                settings.addBuilding(new MapSettings.BuildingSpec(b.x, b.y, b.cf, b.armor, b.floors));
            }
        }
        return settings;
    }
}

/*
 * The climate of one map type: the chance of each light, weather, wind and fog condition and of
 * EMI, in tenths of a percent (1000 means always). It travels as one token with no '|' in it: the
 * 24 chances separated by commas, in the order of the getters below, which is the order of
 * ClimateOdds' code tables.
 */
package common;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The chances of a map type's climate conditions. Each chance is for one condition code; a kind
 * whose chances add up to less than 1000 may also come up with none.
 */
public class AdvancedTerrain {

    private int duskChance, nightChance, moonLessNightChance, pitchBlackNightChance;
    private int lightRainfallChance, moderateRainFallChance, heavyRainfallChance, downPourChance;
    private int lightSnowfallChance, moderateSnowFallChance, heavySnowfallChance, sleetChance;
    private int iceStormChance, lightHailChance, heavyHailChance;
    private int lightWindsChance, moderateWindsChance, strongWindsChance, stormWindsChance;
    private int tornadoF13WindsChance, tornadoF4WindsChance;
    private int lightFogChance, heavyFogChance;
    private int emiChance;

    /** Only XStream uses this, when it reads the campaign data file; unlisted chances stay 0. */
    private AdvancedTerrain() {
    }

    /** Rebuilds the chances from their token; a malformed one throws. */
    public AdvancedTerrain(final String token) {
        int[] c = Arrays.stream(token.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
        duskChance = c[0]; nightChance = c[1]; moonLessNightChance = c[2]; pitchBlackNightChance = c[3];
        lightRainfallChance = c[4]; moderateRainFallChance = c[5]; heavyRainfallChance = c[6];
        downPourChance = c[7]; lightSnowfallChance = c[8]; moderateSnowFallChance = c[9];
        heavySnowfallChance = c[10]; sleetChance = c[11]; iceStormChance = c[12];
        lightHailChance = c[13]; heavyHailChance = c[14];
        lightWindsChance = c[15]; moderateWindsChance = c[16]; strongWindsChance = c[17];
        stormWindsChance = c[18]; tornadoF13WindsChance = c[19]; tornadoF4WindsChance = c[20];
        lightFogChance = c[21]; heavyFogChance = c[22];
        emiChance = c[23];
    }

    /** @return the token form that the constructor reads back. */
    @Override
    public String toString() {
        int[] c = { duskChance, nightChance, moonLessNightChance, pitchBlackNightChance,
                lightRainfallChance, moderateRainFallChance, heavyRainfallChance, downPourChance,
                lightSnowfallChance, moderateSnowFallChance, heavySnowfallChance, sleetChance,
                iceStormChance, lightHailChance, heavyHailChance,
                lightWindsChance, moderateWindsChance, strongWindsChance, stormWindsChance,
                tornadoF13WindsChance, tornadoF4WindsChance,
                lightFogChance, heavyFogChance, emiChance };
        return Arrays.stream(c).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    public int getDuskChance() { return duskChance; }
    public int getNightChance() { return nightChance; }
    public int getMoonLessNightChance() { return moonLessNightChance; }
    public int getPitchBlackNightChance() { return pitchBlackNightChance; }

    public int getLightRainfallChance() { return lightRainfallChance; }
    public int getModerateRainFallChance() { return moderateRainFallChance; }
    public int getHeavyRainfallChance() { return heavyRainfallChance; }
    public int getDownPourChance() { return downPourChance; }
    public int getLightSnowfallChance() { return lightSnowfallChance; }
    public int getModerateSnowFallChance() { return moderateSnowFallChance; }
    public int getHeavySnowfallChance() { return heavySnowfallChance; }
    public int getSleetChance() { return sleetChance; }
    public int getIceStormChance() { return iceStormChance; }
    public int getLightHailChance() { return lightHailChance; }
    public int getHeavyHailChance() { return heavyHailChance; }

    public int getLightWindsChance() { return lightWindsChance; }
    public int getModerateWindsChance() { return moderateWindsChance; }
    public int getStrongWindsChance() { return strongWindsChance; }
    public int getStormWindsChance() { return stormWindsChance; }
    public int getTornadoF13WindsChance() { return tornadoF13WindsChance; }
    public int getTornadoF4WindsChance() { return tornadoF4WindsChance; }

    public int getLightFogChance() { return lightFogChance; }
    public int getHeavyFogChance() { return heavyFogChance; }

    public int getEMIChance() { return emiChance; }
}

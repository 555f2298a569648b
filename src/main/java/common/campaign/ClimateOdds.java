/*
 * Turns a terrain's per-condition chances into the list of condition codes that can come up for
 * light, weather, wind, fog and EMI. Each chances method reads the terrain's getters into an array
 * whose positions line up with the matching code table. possible pairs the two arrays by index and
 * puts the nothing code first when the positive chances fall short of ALWAYS. The public
 * per-condition methods only wire a code table, its chances and nothing code 0 together.
 */
package common.campaign;

import common.AdvancedTerrain;

import java.util.ArrayList;
import java.util.List;

/**
 * The climate conditions that can come up for a battle, read off the chances of its
 * {@link AdvancedTerrain}.
 */
public final class ClimateOdds {

	private ClimateOdds() {
	}

	/** The chances of the four light conditions, in {@link #LIGHTS} order. */
	public static int[] lightChances(AdvancedTerrain terrain) {
		// Four chances, one per LIGHTS entry; possible pairs them by position, so this order must
		// follow the code table.
		return new int[] { terrain.getDuskChance(), terrain.getNightChance(),
				terrain.getMoonLessNightChance(), terrain.getPitchBlackNightChance() };
	}

	/** The chances of the weathers, in {@link #WEATHERS} order. */
	public static int[] weatherChances(AdvancedTerrain terrain) {
		// Eleven chances, one per WEATHERS code; the getter order must match the table, because a
		// swap would attach a chance to the wrong code.
		return new int[] {
				terrain.getLightRainfallChance(), terrain.getModerateRainFallChance(),
				terrain.getHeavyRainfallChance(), terrain.getDownPourChance(),
				terrain.getLightSnowfallChance(), terrain.getModerateSnowFallChance(),
				terrain.getHeavySnowfallChance(), terrain.getSleetChance(),
				terrain.getIceStormChance(), terrain.getLightHailChance(),
				terrain.getHeavyHailChance(),
		};
	}

	/** The chances of the winds, in {@link #WINDS} order. */
	public static int[] windChances(AdvancedTerrain terrain) {
		// Six chances lined up with WINDS, light winds first and the F4 tornado last.
		return new int[] {
				terrain.getLightWindsChance(), terrain.getModerateWindsChance(),
				terrain.getStrongWindsChance(), terrain.getStormWindsChance(),
				terrain.getTornadoF13WindsChance(), terrain.getTornadoF4WindsChance(),
		};
	}

	/** The chances of the fogs, in {@link #FOGS} order. */
	public static int[] fogChances(AdvancedTerrain terrain) {
		return new int[] {
				terrain.getLightFogChance(), terrain.getHeavyFogChance(),
		};
	}

	/** The light condition codes, dusk through pitch black night. */
	public static final int[] LIGHTS = {
			1, 2,
			3, 4,
	};

	/** The weather codes: rain, snow, sleet, ice storm, then hail. */
	public static final int[] WEATHERS = {
			1, 2, 3,
			5, 6, 7,
			9, 10, 11,
			12, 13,
	};

	/** The wind codes, light up to both tornadoes. */
	public static final int[] WINDS = {
			1, 2, 3,
			4, 5, 6,
	};

	/** The fog codes, light then heavy. */
	public static final int[] FOGS = {
			1, 2,
	};

	/**
	 * The values that can come up: {@code nothing} unless the positive chances add up to
	 * {@link #ALWAYS} or more, then each option whose chance is positive.
	 */
	public static List<Integer> possible(final int nothing, final int[] options, final int[] chances) {
		List<Integer> out = new ArrayList<>();
		int total = 0;
		// Negative chances count as zero, so they neither add to the total nor take from it.
		for (int c : chances) {
			total += Math.max(0, c);
		}
		// Below the full total there is room for none of the options to come up.
		if (total < ALWAYS) {
			// For example, light chances {300, 0, 200, 0} total 500, below 1000, so the result is
			// [0, 1, 3]; chances summing to 1000 or more leave 0 out.
			out.add(nothing);
		}
		// Options and chances are paired by index, so chances must be at least as long as options;
		// an option with a zero or negative chance is left out.
		for (int i = 0; i < options.length; i++) {
			if (chances[i] > 0) {
				out.add(options[i]);
			}
		}
		return out;
	}

	/** The chance total at which one of the options always comes up. */
	public static final int ALWAYS = 1000;

	/**
	 * Every condition uses 0 as its nothing code.
	 */
	public static List<Integer> lights(AdvancedTerrain terrain) {
		return possible(0, LIGHTS, lightChances(terrain));
	}

	public static List<Integer> weathers(AdvancedTerrain terrain) {
		return possible(0, WEATHERS, weatherChances(terrain));
	}

	public static List<Integer> winds(AdvancedTerrain terrain) {
		return possible(0, WINDS, windChances(terrain));
	}

	public static List<Integer> fogs(AdvancedTerrain terrain) {
		return possible(0, FOGS, fogChances(terrain));
	}

	/** The electro-magnetic-interference options – none, or on. */
	public static List<Integer> emis(AdvancedTerrain terrain) {
		// One option, 1, with the terrain's EMI chance: a chance of 1000 or more gives [1], and a
		// chance of zero or less gives [0].
		return possible(0, new int[] { 1 }, new int[] { terrain.getEMIChance() });
	}
}

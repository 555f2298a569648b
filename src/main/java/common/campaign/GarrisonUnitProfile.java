/*
 * Builds, once per defending unit, a damage model from its usable weapons, heat and arcs, then
 * answers range and facing questions from it. The constructor turns the weapon list into Weapon
 * records that index a shared arcs table. It fills typical by calling expected at every range with
 * the walking heat budget and all arcs, then derives the band from that array. expected picks
 * weapons greedily by damage per heat and memoizes its results, so bestAt can call it once per
 * candidate facing and stay cheap on repeated queries.
 */
package common.campaign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import megamek.client.bot.princess.ProbabilityCalculator;
import megamek.common.board.Coords;
import megamek.common.compute.ComputeArc;
import megamek.common.equipment.WeaponMounted;
import megamek.common.equipment.WeaponType;
import megamek.common.units.Entity;
import megamek.common.units.EntityMovementType;
import megamek.common.units.Mek;

/**
 * Sizes up a single defending unit: {@link #typical(int)} is the weapon-, heat- and arc-aware damage
 * the unit could put into a foe at a given distance in one turn, and {@link #band()} is the range
 * interval over which that damage stays close to its best. Construct it once per unit.
 */
public final class GarrisonUnitProfile {

	/** To-hit modifier assumed for the {@link #typical(int)} damage. */
	public static final int TYPICAL_MODIFIER = 2;
	/** Farthest range considered. */
	public static final int MAX_RANGE = 30;
	/** Heat a unit may build above its capacity before its budget is spent (see {@link #heatBudget}). */
	static final int HEAT_ALLOWANCE = 4;
	/** Share of the best typical damage a range must reach to belong to the band. */
	static final double BAND_SHARE = 0.75;
	/** Extra cost factor for a side with no armor compared with the front. */
	static final double THIN_SIDE_COST = 1.5;

	/**
	 * One usable weapon reduced to what the damage model needs: its damage as the constructor
	 * scaled it, range brackets with long range capped at MAX_RANGE, heat per shot and the shared
	 * arc it faces.
	 */
	static final class Weapon {
		final double damage;
		final int shortRange;
		final int mediumRange;
		final int longRange;
		final int minimumRange;
		final int heat;
		/** Index into {@link #arcs}. */
		final int arcIndex;

		Weapon(double damage, int shortRange, int mediumRange, int longRange, int minimumRange, int heat, int arcIndex) {
			this.damage = damage;
			this.shortRange = shortRange;
			this.mediumRange = mediumRange;
			this.longRange = longRange;
			this.minimumRange = minimumRange;
			this.heat = heat;
			this.arcIndex = arcIndex;
		}

		/** @return the range to-hit modifier at {@code distance}, or {@code Integer.MAX_VALUE} when the
		 * weapon cannot reach it. */
		int rangeModifier(int distance) {
			// Brackets add 0 up to short range, 2 up to medium range and 4 up to long range.
			// Example with short 3, medium 6, long 9 and minimum 3: distance 2 gives 0 + (3 - 2 +
			// 1) = 2, distance 5 gives 2, and distance 10 gives Integer.MAX_VALUE.
			if ((distance < 1) || (distance > longRange)) {
				return Integer.MAX_VALUE;
			}
			int bracket = (distance <= shortRange) ? 0 : ((distance <= mediumRange) ? 2 : 4);
			// Inside the minimum range each hex adds another +1.
			int minimum = ((minimumRange > 0) && (distance <= minimumRange))
					? (minimumRange - distance + 1) : 0;
			return bracket + minimum;
		}
	}

	final Entity unit;
	final int gunnery;
	final int piloting;
	final List<Weapon> weapons = new ArrayList<>();
	/** Distinct arcs the unit's weapons face; each {@code Weapon} indexes one of them. */
	final int[] arcs;
	final boolean canTwist;
	final boolean tracksHeat;
	final int heatCapacity;
	final int heatNow;
	/** Kick damage, or 0 if the unit cannot kick. */
	final double kickDamage;
	final int maxRange;

	/** Expected damage indexed by range 0..{@link #MAX_RANGE}, at {@link #TYPICAL_MODIFIER}. */
	final double[] typical = new double[MAX_RANGE + 1];
	final int bandFrom;
	final int bandTo;

	/** Armor cost factor for attacks from the front / rear / left / right (1.0 when not judged). */
	private final double[] sideCost = { 1d, 1d, 1d, 1d };

	/**
	 * Memo of expected results keyed by a packed long; every field it depends on is final, so
	 * entries reflect the unit state read at construction.
	 */
	private final Map<Long, Double> cache = new HashMap<>();

	public GarrisonUnitProfile(Entity unit) {
		this.unit = unit;
		gunnery = (unit.getCrew() == null) ? 4 : unit.getCrew().getGunnery();
		piloting = (unit.getCrew() == null) ? 5 : unit.getCrew().getPiloting();

		// A weapon is dropped when it is crippled, sits in a bad location, has no ammo per
		// GarrisonTactics.hasAmmo, is artillery or is worth no damage. Each remaining weapon gets
		// the index of its arc in arcList, and an arc is added the first time it is seen, so
		// identical arcs share one bit in later arc masks.
		List<Integer> arcList = new ArrayList<>();
		int reach = 0;
		for (WeaponMounted w : unit.getWeaponList()) {
			if (w.isCrippled() || unit.isLocationBad(w.getLocation()) || !GarrisonTactics.hasAmmo(unit, w)) {
				continue;
			}
			WeaponType type = w.getType();
			// Artillery is left out of this model.
			if (type.hasFlag(WeaponType.F_ARTILLERY)) {
				continue;
			}
			double damage = GarrisonTactics.damage(type);
			if (damage <= 0) {
				continue;
			}
			if (type.getDamage() == WeaponType.DAMAGE_BY_CLUSTERTABLE) {
				damage *= 0.58;
			}
			// An arc that cannot be read is taken as arc 1.
			int arc;
			try {
				arc = unit.getWeaponArc(unit.getEquipmentNum(w));
			} catch (Exception e) {
				arc = 1;
			}
			int index = arcList.indexOf(arc);
			if (index < 0) {
				arcList.add(arc);
				index = arcList.size() - 1;
			}
			// Negative heat counts as none.
			int heat = Math.max(0, w.getCurrentHeat());
			// Long range is capped here and in reach, so a weapon reaching 40 counts as reaching
			// 30 and maxRange never exceeds MAX_RANGE.
			weapons.add(new Weapon(damage, type.getShortRange(), type.getMediumRange(),
					Math.min(MAX_RANGE, type.getLongRange()), type.getMinimumRange(), heat, index));
			reach = Math.max(reach, Math.min(MAX_RANGE, type.getLongRange()));
		}
		arcs = new int[arcList.size()];
		for (int i = 0; i < arcs.length; i++) {
			arcs[i] = arcList.get(i);
		}
		maxRange = reach;

		// Twisting is taken as impossible when the query throws; bestAt then looks only along the
		// given facing.
		boolean twist;
		try {
			twist = unit.canChangeSecondaryFacing();
		} catch (Exception e) {
			twist = false;
		}
		canTwist = twist;

		// Only Meks track heat; other units get 0 capacity and 0 heat and an effectively unlimited
		// budget. A Mek's kick is worth weight / 5 rounded up, so 55 tons gives 11, and it is 0
		// while prone.
		tracksHeat = (unit instanceof Mek);
		heatCapacity = tracksHeat ? unit.getHeatCapacity() : 0;
		heatNow = tracksHeat ? Math.max(0, unit.getHeat()) : 0;
		kickDamage = ((unit instanceof Mek) && !unit.isProne()) ? Math.ceil(unit.getWeight() / 5d) : 0;

		// Typical damage assumes the unit walked this turn.
		int walkBudget = heatBudget(EntityMovementType.MOVE_WALK, unit.getWalkMP());
		// This runs after heat, arcs and maxRange are set because heatBudget and expected read
		// them; run earlier, it would see zeros and leave typical empty. Index 0 stays 0, and
		// these calls also seed the cache.
		double best = 0;
		for (int d = 1; d <= MAX_RANGE; d++) {
			typical[d] = expected(d, TYPICAL_MODIFIER, walkBudget, allArcs());
			best = Math.max(best, typical[d]);
		}
		// The band runs from the first to the last range that reaches BAND_SHARE of the best.
		int from = 0;
		int to = 0;
		// Example: with a best of 10 the threshold is 7.5, and if ranges 11 to 17 reach it the
		// band is 11-17. Ranges between those ends that dip below the threshold stay covered,
		// because only the first and last hits are kept. With no usable weapon the band stays 0-0,
		// which band() reports as none.
		if (best > 0) {
			for (int d = 1; d <= MAX_RANGE; d++) {
				if (typical[d] >= (BAND_SHARE * best)) {
					from = (from == 0) ? d : from;
					to = d;
				}
			}
		}
		bandFrom = from;
		bandTo = to;

		// Non-Mek units keep a cost of 1 on every side.
		if (unit instanceof Mek) {
			sideCosts((Mek) unit);
		}
	}

	/** @return the typical damage at {@code distance}, or 0 outside 0..{@link #MAX_RANGE}. */
	public double typical(int distance) {
		return ((distance < 0) || (distance > MAX_RANGE)) ? 0 : typical[distance];
	}

	/** An arc mask with every arc the unit has. */
	int allArcs() {
		// Bit i stands for arcs[i]. With three arcs the mask is 0b111; with none it is 0, which
		// expected treats as no damage.
		return (1 << arcs.length) - 1;
	}

	/** @return the range interval this unit fights best at, e.g. {@code "11-17"}, or "none". */
	public String band() {
		return (bandTo == 0) ? "none" : (bandFrom + "-" + bandTo);
	}

	/** @return the near end of {@link #band()}. */
	public int bandFrom() {
		return bandFrom;
	}

	/** @return the far end of {@link #band()}. */
	public int bandTo() {
		return bandTo;
	}

	/** @return how far this unit's guns reach, capped at {@link #MAX_RANGE}. */
	public int maxRange() {
		return maxRange;
	}

	/** @return the armor cost factor for an attack from {@code side} (0 front, 1 rear, 2 left, 3 right):
	 * 1 for armor as thick as the front, up to {@code 1 + THIN_SIDE_COST} for none; 1 for any other side. */
	public double sideCost(int side) {
		return ((side < 0) || (side >= sideCost.length)) ? 1d : sideCost[side];
	}

	/**
	 * Heat this unit can spend on firing, given how it moves. Units that do not track heat get a
	 * budget too large to matter.
	 */
	int heatBudget(EntityMovementType type, int hexesMoved) {
		// Example: capacity 10, current heat 3 and walk heat 1 give 10 + 4 - 3 - 1 = 10. The
		// budget can go negative, and then only weapons with no heat fire. A null or unlisted
		// movement type is priced as running, a jump as at least one hex, and a failing lookup as
		// 2 heat.
		if (!tracksHeat) {
			return 100000;
		}
		int moveHeat;
		try {
			if (type == null) {
				moveHeat = unit.getRunHeat();
			} else {
				switch (type) {
					case MOVE_NONE:
						moveHeat = unit.getStandingHeat();
						break;
					case MOVE_WALK:
					case MOVE_VTOL_WALK:
						moveHeat = unit.getWalkHeat();
						break;
					case MOVE_JUMP:
						moveHeat = unit.getJumpHeat(Math.max(1, hexesMoved));
						break;
					case MOVE_SPRINT:
					case MOVE_VTOL_SPRINT:
						moveHeat = unit.getSprintHeat();
						break;
					default:
						moveHeat = unit.getRunHeat();
						break;
				}
			}
		} catch (Exception e) {
			moveHeat = 2;
		}
		return heatCapacity + HEAT_ALLOWANCE - heatNow - moveHeat;
	}

	/**
	 * Damage this unit can expect to put into a foe {@code distance} hexes away, lying in one of the
	 * arcs in {@code arcMask}, within {@code heatBudget}.
	 * <p>
	 * Weapons are taken best damage-per-heat first and fire while the budget holds. Results are cached.
	 */
	double expected(int distance, int modifier, int heatBudget, int arcMask) {
		// When the foe is out of reach, the unit has no weapons or no arc is given, the result is
		// 0 and the cache is not touched.
		if ((distance < 1) || (distance > maxRange) || weapons.isEmpty() || (arcMask == 0)) {
			return 0;
		}
		// Cache key: distance, clamped modifier, clamped budget and the low 12 bits of the arc mask.
		long key = ((long) distance) << 40
				| ((long) (Math.max(-20, Math.min(40, modifier)) + 20)) << 32
				| ((long) (Math.max(-1000, Math.min(100000, heatBudget)) + 1000)) << 12
				| (arcMask & 0xFFFL);
		// The fields never overlap: the shifted modifier (0..60) fits in bits 32-39, and the
		// shifted budget (up to 101000) fits in bits 12-31.
		Double hit = cache.get(key);
		if (hit != null) {
			return hit;
		}
		// Candidates are compacted into the first n slots. value is damage times the hit chance
		// for gunnery + range bracket + modifier, heat is the per-shot heat, and order holds the
		// slot numbers to sort.
		double[] value = new double[weapons.size()];
		int[] heat = new int[weapons.size()];
		Integer[] order = new Integer[weapons.size()];
		int n = 0;
		for (Weapon w : weapons) {
			if ((arcMask & (1 << w.arcIndex)) == 0) {
				continue; // faces none of the arcs the foe can be in
			}
			int range = w.rangeModifier(distance);
			if (range == Integer.MAX_VALUE) {
				continue; // out of range
			}
			double v = w.damage * UnmovedEnemyCaution.hitChance(gunnery + range + modifier);
			if (v <= 0) {
				continue;
			}
			value[n] = v;
			heat[n] = w.heat;
			order[n] = n;
			n++;
		}
		double[] val = value;
		int[] ht = heat;
		Integer[] sorted = Arrays.copyOf(order, n);
		// Weapons are ranked by damage per heat, highest first, and weapons with no heat rank
		// ahead of all others.
		Arrays.sort(sorted, (a, b) -> {
			double ra = (ht[a] <= 0) ? Double.MAX_VALUE : (val[a] / ht[a]);
			double rb = (ht[b] <= 0) ? Double.MAX_VALUE : (val[b] / ht[b]);
			return Double.compare(rb, ra);
		});
		// Greedy fill: a weapon that does not fit is skipped, but cheaper weapons after it still
		// fire. Example with budget 10 and weapons A (5 damage, 8 heat), B (3, 3) and C (2, 3):
		// the ratios 0.63, 1 and 0.67 order them B, C, A. B and C fire and leave 4, A is skipped,
		// and the total is 5.
		double total = 0;
		int left = heatBudget;
		for (int i : sorted) {
			if ((ht[i] <= 0) || (ht[i] <= left)) {
				total += val[i];
				left -= Math.max(0, ht[i]);
			}
		}
		cache.put(key, total);
		return total;
	}

	/** @return this unit's expected damage against a foe at {@code to}, from {@code facing} or, if the
	 * unit can twist, the better of the two neighbouring facings. */
	double bestAt(Coords from, int facing, Coords to, int modifier, int heatBudget) {
		// With twisting, the facings one step to either side are also tried; (facing + 5) % 6
		// steps back without going negative, so facing 0 also tries 1 and 5.
		int distance = from.distance(to);
		if ((distance < 1) || (distance > maxRange)) {
			return 0;
		}
		double best = expected(distance, modifier, heatBudget, bearing(from, facing, to));
		if (canTwist) {
			best = Math.max(best, expected(distance, modifier, heatBudget,
					bearing(from, (facing + 1) % 6, to)));
			best = Math.max(best, expected(distance, modifier, heatBudget,
					bearing(from, (facing + 5) % 6, to)));
		}
		return best;
	}

	/** @return the bitmask of this unit's arcs that {@code to} lies within, one bit per entry in
	 * {@link #arcs}. */
	int bearing(Coords from, int facing, Coords to) {
		// An arc that throws leaves its bit clear, so weapons facing it add nothing.
		int mask = 0;
		for (int i = 0; i < arcs.length; i++) {
			try {
				if (ComputeArc.isInArc(from, facing, to, arcs[i])) {
					mask |= (1 << i);
				}
			} catch (Exception e) {
				// An arc ComputeArc cannot resolve counts as out of arc.
			}
		}
		return mask;
	}

	/** @return expected kick damage at the given to-hit modifier. */
	double kick(int modifier) {
		// The kick's to-hit number is piloting minus 2 plus the modifier, passed to the same hit
		// chance the weapons use.
		return (kickDamage <= 0) ? 0 : (kickDamage * UnmovedEnemyCaution.hitChance(piloting - 2 + modifier));
	}

	/** Front, rear, left, right: the sides priced by {@link #sideCosts}. */
	private static final int[] SIDES = { 0, 1, 2, 3 };

	/**
	 * Example: front 100 and left 60 give thinner = 0.4 and a left cost of 1 + 1.5 * 0.4 = 1.6. A
	 * side as thick as the front or thicker costs 1, the front always costs 1, and with no front
	 * armor every side costs 1.
	 */
	private void sideCosts(Mek mek) {
		double front = sideArmor(mek, ProbabilityCalculator.hitProbabilitiesFront, false);
		// The tables are indexed like sideCost; the rear reuses the front table and then reads
		// rear armor.
		double[][] tables = {
				ProbabilityCalculator.hitProbabilitiesFront,
				ProbabilityCalculator.hitProbabilitiesFront,
				ProbabilityCalculator.hitProbabilitiesLeftSide,
				ProbabilityCalculator.hitProbabilitiesRightSide };
		for (int side : SIDES) {
			if ((side < 0) || (side >= sideCost.length)) {
				continue;
			}
			// The rear uses the front table with rear armor.
			double armor = sideArmor(mek, tables[side], (side == 1));
			double thinner = (front <= 0) ? 0 : Math.max(0d, (front - armor) / front);
			sideCost[side] = 1d + (THIN_SIDE_COST * thinner);
		}
	}

	/** @return the hit-weighted armor a shot meets when it lands by this table. */
	private static double sideArmor(Mek mek, double[] table, boolean rear) {
		double sum = 0;
		for (int loc = 0; (loc < table.length) && (loc < mek.locations()); loc++) {
			if (table[loc] <= 0) {
				continue;
			}
			// A bad location counts as no armor. Rear armor is read only where the location has
			// it, and its regular armor otherwise. Locations the table gives no weight, and any
			// beyond the Mek's location count, are skipped.
			int armor = mek.isLocationBad(loc) ? 0
					: Math.max(0, mek.getArmor(loc, rear && mek.hasRearArmor(loc)));
			sum += (table[loc] * armor);
		}
		return sum;
	}
}

/*
 * Adjusts Princess's movement scoring and target choice for a garrison. startPass must run once
 * per movement pass: it fixes the mover, its on-board foes and the stranded enemies with their
 * threat shares. adjustment then scores each of that mover's paths against this state, subtracting
 * holdRangeCharge and adding strandedBonus, and keeps both values for lastHoldRange and
 * lastStranded. Damage profiles are cached by unit id until the round changes, and stranded
 * results are cached by end hex for one pass. The static helpers estimate firepower and expected
 * fire, price water entry for a bare leg and swap in GarrisonFireControl through a reflected
 * private map.
 */
package common.campaign;

import common.util.MWLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import megamek.client.bot.princess.FireControl;
import megamek.client.bot.princess.Princess;
import megamek.common.Hex;
import megamek.common.LosEffects;
import megamek.common.ToHitData;
import megamek.common.analysis.DamageProfile;
import megamek.common.board.Board;
import megamek.common.board.Coords;
import megamek.common.compute.Compute;
import megamek.common.equipment.AmmoType;
import megamek.common.equipment.MiscType;
import megamek.common.equipment.WeaponMounted;
import megamek.common.equipment.WeaponType;
import megamek.common.game.Game;
import megamek.common.moves.MovePath;
import megamek.common.moves.MoveStep;
import megamek.common.units.BipedMek;
import megamek.common.units.EjectedCrew;
import megamek.common.units.Entity;
import megamek.common.units.Mek;
import megamek.common.units.Targetable;

/**
 * Garrison additions to Princess's movement and fire choices: a unit that already holds its best
 * firing range is charged for closing in, stranded (immobile) enemies draw movement and fire,
 * and a Mek with a bare leg is kept out of water.
 */
public final class GarrisonTactics {

	/** Formula label for the charge on paths that close in on a unit that holds its range. */
	public static final String HOLD_RANGE_SCORE = "garrisonHoldRange";
	/** Formula label for the bonus on paths towards a stranded enemy. */
	public static final String STRANDED_SCORE = "garrisonStrandedTarget";

	/** Weight of the charge for closing inside the best firing range. */
	static final double HOLD_RANGE_WEIGHT = 2.0;
	/** Share of melee damage counted when deciding whether a unit holds its range. */
	static final double MELEE_SHARE = 0.50;
	/** Weight of the pull towards a stranded enemy. */
	static final double STRANDED_MOVE_WEIGHT = 0.5;
	/** Extra fire value, at full threat, for shooting at a stranded enemy. */
	static final double STRANDED_FIRE_BONUS = 1.0;
	/** Firepower at which an enemy counts as a full threat (see {@link #threatShare}). */
	static final double FULL_THREAT_DAMAGE = 15.0;
	/** Share of a cluster weapon's damage expected to land. */
	static final double CLUSTER_SHARE = 0.58;

	/**
	 * Formula label for the cost of entering water with a bare leg - see
	 * {@link #legBreachExtra(MovePath, Entity, Game)}.
	 */
	public static final String LEG_BREACH_SCORE = "garrisonLegBreach";

	/** Cost of entering water with a bare leg, before the per-leg reduction. */
	public static final double LEG_BREACH = 500.0;

	/** Reduction of {@link #LEG_BREACH} per bare leg. */
	public static final double STOCK_BREACH = 50.0;

	/** Princess's private fireControls map, or {@code null} when it can't be reached. */
	private static final Field FIRE_CONTROLS;
	static {
		// The field is looked up once, when the class loads, and is shared by every bot; when it
		// is null, both installFireControl and basicFireControl give up.
		Field field = null;
		try {
			// getDeclaredField finds only fields declared on Princess itself, not on its
			// superclasses.
			field = Princess.class.getDeclaredField("fireControls");
			field.setAccessible(true);
		} catch (Exception | LinkageError notThere) {
			// A MegaMek without the field disables the addition instead of failing.
			field = null;
		}
		FIRE_CONTROLS = field;
	}
	/**
	 * Shared by all instances: after the first failed install has been logged, later failures log
	 * nothing.
	 */
	private static volatile boolean warned = false;

	private final Princess owner;
	/**
	 * Multiplied with the bot's hyper aggression value to size holdRangeCharge.
	 */
	private final double turnOfAdvancePerAggression;
	/**
	 * A per-path multiplier on the stranded bonus, supplied by the caller.
	 */
	private final ToDoubleFunction<MovePath> movementDiscount;
	/**
	 * When this holds for the mover, strandedBonus returns zero, so a withdrawing unit is not
	 * drawn towards stranded enemies.
	 */
	private final Predicate<Entity> withdrawing;

	/** Damage profiles by unit id, cleared each round. */
	private final Map<Integer, DamageProfile> profiles = new HashMap<>();
	/**
	 * No real round equals MIN_VALUE, so the first call to profile always clears the cache and
	 * records the round.
	 */
	private int profilesRound = Integer.MIN_VALUE;

	/** The mover and its surroundings, fixed per pass. */
	private Entity mover = null;
	private Game game = null;
	private DamageProfile moverProfile = null;
	/**
	 * Computed once in startPass and reused for every path of the pass.
	 */
	private boolean moverHoldsRange = false;
	private final List<Entity> foes = new ArrayList<>();
	private final List<Entity> stranded = new ArrayList<>();
	/**
	 * Runs in parallel with stranded: index i holds the threat share of stranded.get(i).
	 */
	private final List<Double> strandedShares = new ArrayList<>();
	/** Per-hex result for {@link #strandedBonus}: many paths end in the same hex. */
	private final Map<Coords, Double> strandedByHex = new HashMap<>();

	/**
	 * Both are reset at the start of each adjustment call, so they describe only the last path
	 * scored.
	 */
	private double lastHoldRange = 0;
	private double lastStranded = 0;
	/**
	 * These counters only ever grow; summary reports them.
	 */
	private volatile long passes = 0;
	private volatile long passesHoldingRange = 0;
	private volatile long passesWithStranded = 0;
	private volatile long pathsRanked = 0;
	private volatile long pathsHeldBack = 0;
	private volatile long pathsDrawnToStranded = 0;

	GarrisonTactics(Princess owner, double turnOfAdvance,
			ToDoubleFunction<MovePath> movementDiscount,
			Predicate<Entity> withdrawing) {
		this.owner = owner;
		this.turnOfAdvancePerAggression = turnOfAdvance;
		this.movementDiscount = movementDiscount;
		this.withdrawing = withdrawing;
	}

	// -- Identifying the stranded -------------------------------------------------------------

	/** An enemy on the board that is still alive but can't move. */
	public static boolean isStranded(Entity e) {
		// Off-board units and units without a position are excluded because the path scoring
		// measures hex distances to them.
		if (e == null || e instanceof EjectedCrew || e.isDestroyed() || e.isDoomed()
				|| e.isOffBoard() || e.getPosition() == null) {
			return false;
		}
		return e.isImmobile() || e.isPermanentlyImmobilized(false);
	}

	/** A unit's firepower as a share of {@link #FULL_THREAT_DAMAGE}, in {@code [0, 1]}. */
	public static double threatShare(Entity e) {
		// Worked example: firepower 10 gives 10 / 15 = 0.67, and firepower 30 is clamped to 1.
		return Math.min(1.0, Math.max(0.0, firepower(e) / FULL_THREAT_DAMAGE));
	}

	/**
	 * Damage a unit's working weapons deal per turn. A prone Mek counts only the stronger of its
	 * arms and skips weapons that can't fire while prone.
	 */
	public static double firepower(Entity e) {
		if (e == null) {
			return 0;
		}
		final Game game = e.getGame();
		// Prone rules need the game for Compute.getProneMods, so they apply only to a prone Mek
		// that has one.
		final boolean proneRules = e.isProne() && e instanceof Mek && game != null;
		double total = 0.0;
		double leftArm = 0.0;
		double rightArm = 0.0;
		for (WeaponMounted w : e.getWeaponList()) {
			// Skips crippled weapons, weapons in a bad location and weapons out of ammunition.
			if (w.isCrippled() || e.isLocationBad(w.getLocation()) || !hasAmmo(e, w)) {
				continue;
			}
			final double damage = damage(w.getType());
			if (damage <= 0) {
				continue;
			}
			if (proneRules) {
				ToHitData mods = Compute.getProneMods(game, e, e.getEquipmentNum(w));
				// A to-hit value of Integer.MAX_VALUE means the weapon can't fire while prone, so
				// it adds nothing.
				if (mods != null && mods.getValue() == Integer.MAX_VALUE) {
					continue;
				}
				if (mods != null) {
					// Location 5: left arm.
					if (in(w, Mek.LOC_LARM)) {
						leftArm += damage;
						continue;
					}
					// Location 4: right arm.
					if (in(w, Mek.LOC_RARM)) {
						rightArm += damage;
						continue;
					}
				}
			}
			total += damage;
		}
		// Worked example: a prone Mek with 10 in the left arm, 5 in the right arm and 8 elsewhere
		// gives 8 + max(10, 5) = 18; standing, all 23 would count.
		return total + Math.max(leftArm, rightArm);
	}

	/** Does {@code w} mount in {@code location}, as its first or second location. */
	private static boolean in(WeaponMounted w, int location) {
		// A weapon split across two locations counts for the arm if either location matches.
		return w.getLocation() == location || w.getSecondLocation() == location;
	}

	/** Does it have at least one working, loaded weapon that deals damage. */
	public static boolean hasWorkingWeapon(Entity e) {
		if (e == null) {
			return false;
		}
		for (WeaponMounted w : e.getWeaponList()) {
			// The filter matches firepower's, but prone rules are not applied here.
			if (w.isCrippled() || e.isLocationBad(w.getLocation()) || !hasAmmo(e, w)) {
				continue;
			}
			if (damage(w.getType()) > 0) {
				return true;
			}
		}
		return false;
	}

	/** Weapons without ammunition and infantry weapons always fire; the rest need ammo. */
	static boolean hasAmmo(Entity e, WeaponMounted w) {
		AmmoType.AmmoTypeEnum ammo = w.getType().getAmmoType();
		// Any other ammunition type needs at least one entry in the entity's ammo list for this
		// weapon.
		return ammo == AmmoType.AmmoTypeEnum.NA
				|| ammo == AmmoType.AmmoTypeEnum.INFANTRY
				|| !e.getAmmo(w).isEmpty();
	}

	/**
	 * Expected damage if {@code shooter} fires at a target {@code distance} hexes away, with
	 * {@code extraModifier} added to the to-hit number. Artillery is left out.
	 */
	public static double expectedFireAt(Entity shooter, int distance, int extraModifier) {
		// A distance below 1 yields zero, so a target in the same hex is never credited.
		if (shooter == null || distance < 1 || shooter.getCrew() == null) {
			return 0;
		}
		final int gunnery = shooter.getCrew().getGunnery();
		double total = 0;
		for (WeaponMounted w : shooter.getWeaponList()) {
			if (w.isCrippled() || shooter.isLocationBad(w.getLocation())
					|| !hasAmmo(shooter, w)) {
				continue;
			}
			final WeaponType type = w.getType();
			// Weapons that can't reach the distance add nothing.
			if (type.hasFlag(WeaponType.F_ARTILLERY) || distance > type.getLongRange()) {
				continue;
			}
			double damage = damage(type);
			if (damage <= 0) {
				continue;
			}
			// Damage -2: rolled on the cluster table, so only part of the rack lands.
			if (type.getDamage() == WeaponType.DAMAGE_BY_CLUSTERTABLE) {
				damage *= CLUSTER_SHARE;
			}
			// Brackets add 0 at short, 2 at medium and 4 at long range. Worked example: gunnery 4,
			// extraModifier 1 and distance 7 with short 3 and medium 6 give 4 + 1 + 4 = 9.
			int toHit = gunnery + extraModifier
					+ (distance <= type.getShortRange() ? 0
							: distance <= type.getMediumRange() ? 2 : 4);
			// Minimum range penalty.
			if (type.getMinimumRange() > 0 && distance <= type.getMinimumRange()) {
				// Worked example: minimum range 3 at distance 1 adds 3; at distance 3 it adds 1.
				toHit += type.getMinimumRange() - distance + 1;
			}
			// Each weapon's damage is weighted by UnmovedEnemyCaution.hitChance of its final
			// to-hit number.
			total += damage * UnmovedEnemyCaution.hitChance(toHit);
		}
		return total;
	}

	/**
	 * Damage per shot: the rack size for cluster-table weapons (damage -2) and artillery,
	 * otherwise the weapon's damage, at range 1 when it has no fixed value.
	 */
	static double damage(WeaponType type) {
		// Worked example: a fixed damage of 5 returns 5; a value of 0 or less that isn't -2 asks
		// getDamage(1) instead, which can itself return -2 and so yield the rack size.
		int firing = type.getDamage();
		if (firing == WeaponType.DAMAGE_BY_CLUSTERTABLE || type.hasFlag(WeaponType.F_ARTILLERY)) {
			return type.getRackSize();
		}
		if (firing <= 0) {
			firing = type.getDamage(1);
		}
		if (firing == WeaponType.DAMAGE_BY_CLUSTERTABLE) {
			return type.getRackSize();
		}
		// Any negative value that is left is clamped to zero.
		return Math.max(0, firing);
	}

	/** Target preference for shooting: multiply an enemy's fire value by this. */
	public static double fireValueMultiplier(Targetable target) {
		if (!(target instanceof Entity)) {
			return 1;
		}
		final Entity e = (Entity) target;
		// Worked example: a stranded enemy with firepower 7.5 has share 0.5, so its fire value is
		// multiplied by 1.5; the multiplier never exceeds 2.
		return isStranded(e) ? 1 + STRANDED_FIRE_BONUS * threatShare(e) : 1;
	}

	/**
	 * Replaces the bot's basic fire control with {@link GarrisonFireControl}. Returns whether
	 * it could be installed.
	 */
	public static boolean installFireControl(Princess bot) {
		if (FIRE_CONTROLS != null) {
			try {
				// The map belongs to this bot, so the put replaces the Basic fire control for this
				// bot only.
				final Map<FireControl.FireControlType, FireControl> controls =
						(Map<FireControl.FireControlType, FireControl>) FIRE_CONTROLS.get(bot);
				if (controls != null) {
					controls.put(FireControl.FireControlType.Basic, new GarrisonFireControl(bot));
					return true;
				}
			} catch (Exception keepTheStockModel) {
				// Falls through to the warning below.
			}
		}
		if (!warned) {
			warned = true;
			MWLogger.errLog("Garrison: can't install the garrison fire control in this MegaMek "
					+ "(GarrisonTactics); stranded enemies get no extra fire");
		}
		return false;
	}

	/** The bot's basic fire control, or {@code null} when it can't be reached. */
	public static FireControl basicFireControl(Princess bot) {
		try {
			final Map<FireControl.FireControlType, FireControl> controls =
					(Map<FireControl.FireControlType, FireControl>) FIRE_CONTROLS.get(bot);
			// When FIRE_CONTROLS is null, the get throws, and the catch returns null.
			return controls.get(FireControl.FireControlType.Basic);
		} catch (Exception ex) {
			return null;
		}
	}

	/** The unit's damage profile, cached for the current round. */
	private DamageProfile profile(Entity e) {
		// Without a game the round counts as 0, so the cache still works but is never cleared by a
		// round change.
		int round = game == null ? 0 : game.getCurrentRound();
		if (round != profilesRound) {
			profiles.clear();
			profilesRound = round;
		}
		DamageProfile p = profiles.get(e.getId());
		if (p == null) {
			// A unit without a crew is profiled at gunnery 4.
			int gunnery = e.getCrew() != null ? e.getCrew().getGunnery() : 4;
			p = DamageProfile.of(e, false, gunnery);
			profiles.put(e.getId(), p);
		}
		return p;
	}

	/**
	 * Does {@code unit} deal more damage at its best range than at point-blank range, melee
	 * counted at {@link #MELEE_SHARE}? Such a unit gains nothing by closing in.
	 */
	boolean holdsRange(Entity unit) {
		DamageProfile p = profile(unit);
		if (!p.hasWeapons()) {
			return false;
		}
		// Worked example: point-blank damage 6 plus half of a 60-ton kick (12) gives 12; the unit
		// holds range only if its peak damage is above 12.
		return p.expectedDamage(1) + MELEE_SHARE * meleeDamage(unit) < p.peakExpectedDamage();
	}

	/** Kick damage of a standing Mek that can walk, otherwise zero. */
	static double meleeDamage(Entity unit) {
		if (unit instanceof Mek && !unit.isProne() && unit.getWalkMP() > 0) {
			// Worked example: 55 tons gives floor(55 / 5) = 11.
			return Math.floor(unit.getWeight() / 5.0);
		}
		return 0;
	}

	// -- Per-pass state ------------------------------------------------------------------------

	/** Collects the mover, its foes and the stranded enemies once per movement pass. */
	void startPass(List<MovePath> paths, Game g, List<Entity> enemies) {
		foes.clear();
		stranded.clear();
		strandedShares.clear();
		strandedByHex.clear();
		lastHoldRange = 0;
		lastStranded = 0;

		game = g;
		// The mover is taken from the first path; adjustment later ignores any path of a different
		// entity.
		mover = paths == null || paths.isEmpty() ? null : paths.get(0).getEntity();
		moverProfile = null;
		moverHoldsRange = false;
		// With mover set to null, every adjustment of this pass returns zero.
		if (mover == null || mover.getPosition() == null || g == null || enemies == null
				|| mover.isAirborneAeroOnGroundMap()) {
			mover = null;
			return;
		}
		try {
			moverProfile = profile(mover);
			moverHoldsRange = holdsRange(mover);

			// Units on the ignore list are still foes, but never stranded targets.
			final Set<Integer> ignored = owner.getBehaviorSettings().getIgnoredUnitTargets();
			for (Entity enemy : enemies) {
				if (enemy == null || enemy instanceof EjectedCrew || enemy.isOffBoard()
						|| enemy.getPosition() == null || !g.onTheSameBoard(mover, enemy)
						|| enemy.isAirborneAeroOnGroundMap() || enemy.isDestroyed()
						|| enemy.isDoomed()) {
					continue;
				}
				foes.add(enemy);
				// Only enemies with a positive threat share become stranded targets, so an
				// immobile enemy with no firepower is ignored.
				if (isStranded(enemy) && !ignored.contains(enemy.getId())) {
					double share = threatShare(enemy);
					if (share > 0) {
						stranded.add(enemy);
						strandedShares.add(share);
					}
				}
			}
		} catch (Exception ex) {
			MWLogger.errLog(ex);
			mover = null;
			return;
		}

		passes++;
		if (moverHoldsRange) {
			passesHoldingRange++;
		}
		if (!stranded.isEmpty()) {
			passesWithStranded++;
		}
	}

	// -- Selection adjustment ------------------------------------------------------------------

	/** Whether the unit should seek contact: only when it doesn't hold its range. */
	boolean wantsContact(Entity unit) {
		try {
			// On failure the unit seeks contact, which is the default.
			return !holdsRange(unit);
		} catch (Exception ex) {
			MWLogger.errLog(ex);
			return true;
		}
	}

	/**
	 * The garrison's adjustment to a path's score: the stranded-enemy bonus minus the charge
	 * for closing in. Appends both to {@code formula} when it is given.
	 */
	double adjustment(MovePath path, StringBuilder formula) {
		lastHoldRange = 0;
		lastStranded = 0;
		// Also catches paths scored while startPass has disabled the pass.
		if (mover == null || path == null || path.getEntity() != mover) {
			return 0;
		}
		pathsRanked++;
		try {
			// If either part throws, both are zeroed, so a failing path gets no adjustment at all.
			lastHoldRange = holdRangeCharge(path);
			lastStranded = strandedBonus(path);
		} catch (Exception ex) {
			MWLogger.errLog(ex);
			lastHoldRange = 0;
			lastStranded = 0;
		}
		if (lastHoldRange > 0) {
			pathsHeldBack++;
			if (formula != null) {
				// Locale.ROOT keeps the decimal separator a point whatever the default locale.
				formula.append(String.format(Locale.ROOT,
						" - %s [%.2f]", HOLD_RANGE_SCORE, lastHoldRange));
			}
		}
		if (lastStranded > 0) {
			pathsDrawnToStranded++;
			if (formula != null) {
				formula.append(String.format(Locale.ROOT,
						" + %s [%.2f]", STRANDED_SCORE, lastStranded));
			}
		}
		// A positive result favours the path; a negative one holds it back.
		return lastStranded - lastHoldRange;
	}

	/**
	 * Charge for a path that ends closer to the nearest foe than the mover's best range, in
	 * proportion to the damage lost there.
	 */
	private double holdRangeCharge(MovePath path) {
		if (!moverHoldsRange || foes.isEmpty()) {
			return 0;
		}
		Coords end = path.getFinalCoords();
		int nearest = Integer.MAX_VALUE;
		for (Entity foe : foes) {
			// The charge depends only on the foe nearest to the end hex.
			nearest = Math.min(nearest, end.distance(foe.getPosition()));
		}
		int peakRange = moverProfile.peakExpectedRange();
		// Ending at or beyond the peak range costs nothing.
		if (nearest >= peakRange) {
			return 0;
		}
		double peak = moverProfile.peakExpectedDamage();
		if (peak <= 0) {
			return 0;
		}
		// Distance 0 is read as range 1, so the profile is never asked for range 0.
		double here = moverProfile.expectedDamage(Math.max(1, nearest));
		if (here >= peak) {
			return 0;
		}
		double aggression = owner.getBehaviorSettings().getHyperAggressionValue();
		// Worked example: turnOfAdvance 1.0, aggression 5, peak 12 and 6 here give 2 × 1 × 5 × (12
		// - 6) / 12 = 5.
		return HOLD_RANGE_WEIGHT * turnOfAdvancePerAggression * aggression * (peak - here) / peak;
	}

	/**
	 * Bonus for a path that ends in range and sight of a stranded enemy: the best expected
	 * damage on one, weighted by its threat share.
	 */
	private double strandedBonus(MovePath path) {
		if (stranded.isEmpty() || !moverProfile.hasWeapons() || withdrawing.test(mover)) {
			return 0;
		}
		Coords end = path.getFinalCoords();
		// Many paths end in the same hex, so the best credit is computed once per hex for the
		// pass.
		Double cached = strandedByHex.get(end);
		final double best;
		if (cached != null) {
			best = cached;
		} else {
			double m = 0;
			for (int i = 0; i < stranded.size(); i++) {
				Entity e = stranded.get(i);
				int range = end.distance(e.getPosition());
				if (range > moverProfile.maxRange()) {
					// Range before line of sight: the LOS check is the dearer of the two.
					continue;
				}
				// The credit is the expected damage at that range, scaled by the enemy's threat
				// share.
				final double credit = moverProfile.expectedDamage(Math.max(1, range)) * strandedShares.get(i);
				// A credit that can't beat the current best skips the line-of-sight check.
				if (credit <= m) {
					continue;
				}
				// Line of sight is traced from the path's end hex, not from the mover's current
				// position.
				if (LosEffects.calculateLOS(game, mover, e, end, e.getPosition(), false).canSee()) {
					m = credit;
				}
			}
			// A zero is stored as well, so hexes with nothing in reach aren't computed again.
			strandedByHex.put(end, m);
			best = m;
		}
		if (best <= 0) {
			return 0;
		}
		// Worked example: bravery 5, best 8 and discount 1 give 5 × 0.5 × 8 × 1 = 20.
		return owner.getBehaviorSettings().getBraveryValue()
				* STRANDED_MOVE_WEIGHT * best * movementDiscount.applyAsDouble(path);
	}

	// -- Leg breach ----------------------------------------------------------------------------

	/**
	 * Cost of a move that takes a non-amphibious biped Mek with a bare but intact leg into water
	 * of depth 1 or more, or zero.
	 */
	static double legBreachExtra(MovePath path, Entity unit, Game game) {
		if (!(unit instanceof BipedMek) || path == null || game == null) {
			return 0;
		}
		if (unit.hasWorkingMisc(MiscType.F_FULLY_AMPHIBIOUS)
				|| unit.hasWorkingMisc(MiscType.F_AMPHIBIOUS)) {
			return 0;
		}
		// Locations 7 and 6: the legs.
		int legs = 0;
		for (int leg : new int[] {Mek.LOC_LLEG, Mek.LOC_RLEG}) {
			// A leg counts when its armour is gone but the location itself isn't bad.
			if (unit.getArmor(leg) <= 0 && !unit.isLocationBad(leg)) {
				legs++;
			}
		}
		if (legs == 0) {
			return 0;
		}
		// Hexes are read from the board the path ends on.
		Board board = game.getBoard(path.getFinalBoardId());
		if (board == null) {
			return 0;
		}
		// A jump only enters its landing hex; a ground move enters every hex it steps through.
		final List<Coords> entered = new ArrayList<>();
		if (path.isJumping()) {
			entered.add(path.getFinalCoords());
		} else {
			for (MoveStep step : path.getStepVector()) {
				// Each hex is checked only once, even if the path passes through it several times.
				if (step.getPosition() != null && !entered.contains(step.getPosition())) {
					entered.add(step.getPosition());
				}
			}
		}
		for (Coords c : entered) {
			Hex hex = board.getHex(c);
			// Hexes shallower than depth 1 are skipped, and so are hexes that contain terrain 30.
			if (hex == null || hex.depth() < 1 || hex.containsTerrain(30)) {
				continue;
			}
			// The first qualifying hex decides the result. Worked example: one bare leg costs 500
			// - 50 = 450 and two cost 400.
			return Math.max(0, LEG_BREACH - (STOCK_BREACH * legs));
		}
		return 0;
	}

	/** The charge on the last path scored. */
	double lastHoldRange() {
		return lastHoldRange;
	}

	/** The stranded bonus on the last path scored. */
	double lastStranded() {
		return lastStranded;
	}

	/** Counts of what this class did, for the log. */
	public String summary() {
		// The counters are read without locking, so the figures may lag slightly behind a running
		// pass.
		return passes + " moves (" + passesHoldingRange + " by units that hold their range, "
				+ passesWithStranded + " with a stranded enemy about), "
				+ pathsHeldBack + " of " + pathsRanked + " paths charged for closing in, "
				+ pathsDrawnToStranded + " drawn to a stranded enemy";
	}
}

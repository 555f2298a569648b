/*
 * Retargets the bot's declared weapon fire from enemy units onto the building those units stand
 * in, when the weighted worth of collapsing it beats the damage the shots give up. prepare must
 * run each turn before declared: it rebuilds the roof map and clears the per-round commitments
 * when the round number changes. For each roof, declared scores this shooter's shots together with
 * possible shots from the bot's other ready units, using a damage distribution capped at the
 * damage needed. It turns only the shooter's own shots from the best subset. Turned shots are
 * recorded as (chance, damage) pairs, so later shooters in the same round count them as already
 * fired.
 */
package common.campaign;

import common.util.MWLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.ToDoubleFunction;

import megamek.client.bot.princess.FireControl;
import megamek.client.bot.princess.Princess;
import megamek.common.Hex;
import megamek.common.Player;
import megamek.common.ToHitData;
import megamek.common.actions.EntityAction;
import megamek.common.actions.WeaponAttackAction;
import megamek.common.board.Board;
import megamek.common.board.Coords;
import megamek.common.compute.Compute;
import megamek.common.enums.GamePhase;
import megamek.common.equipment.WeaponMounted;
import megamek.common.equipment.WeaponType;
import megamek.common.game.Game;
import megamek.common.units.BuildingTarget;
import megamek.common.units.Entity;
import megamek.common.units.IBuilding;
import megamek.common.units.Targetable;

/**
 * Turns shots the bot declared at enemy units into shots at the building those enemies stand on, when
 * bringing the building down is worth more than the damage the shots would have done.
 *
 * <p>Each turn {@link #prepare} collects the hexes where only enemies stand inside a building and at least
 * one is above ground level. For each shooter, {@link #declared} weighs its shots at units, together with
 * what the bot's other units could add, against the chance of pushing the building's CF below the load on
 * it. The best set's shots from this shooter are retargeted at the building and remembered for the rest
 * of the round, so later shooters build on them.</p>
 *
 * <p>On only when the exchange variant contains {@link #SWITCH}.</p>
 */
public final class GarrisonDrop {

	/** Exchange-variant token that turns this on. */
	public static final String SWITCH = "drop";

	/** Weight of the expected progress toward a collapse that falls short of it. */
	static final double LINGER = doubleProperty("mekwars.garrison.dropLinger", 0.25);

	/** Weight on the expected damage a shot gives up by firing at the building instead of a unit. */
	static final double LOSS_FACTOR = doubleProperty("mekwars.garrison.dropLoss", 1.25);

	static final int SECONDARY = 1;

	/**
	 * Up to this many shots, {@link #bestSet} tries every subset; past it the shots are sorted by damage
	 * per loss and taken prefix-wise.
	 */
	static final int MAX_ENUMERATED = 12;

	/**
	 * The bot whose game, units and fire control all of this reads; its exchange variant also
	 * decides whether the feature is on.
	 */
	private final Princess bot;

	/** The round the commitments below belong to. */
	private int round = Integer.MIN_VALUE;

	/** The roofs worth shooting at this turn, keyed by building target id. */
	private final Map<Integer, Roof> roofs = new HashMap<>();

	/** The (chance, damage) of each shot already turned on a roof this round, keyed by building target id. */
	private final Map<Integer, List<double[]>> committed = new HashMap<>();

	/** Diagnostics: shots and volleys turned. */
	private volatile long shotsTurned = 0, volleysTurned = 0;
	/** Diagnostics: turns that had a roof, volleys weighed, the smallest damage needed and the best value seen. */
	private volatile long turnsWithRoofs = 0, volleysWeighed = 0;
	/**
	 * Smallest needed damage over all roofs ever found; MAX_VALUE means none yet, which seen()
	 * shows as "-".
	 */
	private volatile int leastNeeded = Integer.MAX_VALUE;
	/**
	 * Highest set value weighed in declared; an empty best set scores 0, so this is never negative
	 * once anything has been weighed.
	 */
	private volatile double bestSeen = Double.NEGATIVE_INFINITY;

	/**
	 * Holds only the bot; nothing is read until prepare runs.
	 */
	public GarrisonDrop(final Princess bot) {
		this.bot = bot;
	}

	/** Whether {@code variant} contains the {@link #SWITCH} token, with or without a prefix before a colon. */
	public static boolean on(final String variant) {
		// A null variant means off.
		if (variant == null) {
			return false;
		}
		// Tokens are split on "+" and compared in lower case, so "Foo+DROP" turns it on.
		for (final String s : variant.toLowerCase(Locale.ROOT).split("\\+")) {
			final String t = s.trim();
			final int colon = t.indexOf(':');
			// Only the part after the first colon is compared, so "x:drop" and "drop" match but
			// "dropx" does not.
			if ((colon >= 0 ? t.substring(colon + 1) : t).equals(SWITCH)) {
				return true;
			}
		}
		return false;
	}

	private boolean on() {
		// The bot's own variant wins; the system property is the fallback.
		final String own = bot instanceof GarrisonBot ? ((GarrisonBot) bot).exchangeVariant() : null;
		return on(own != null ? own : System.getProperty("mekwars.garrison.exchangeVariant"));
	}

	public long shotsTurned() { return shotsTurned; }
	public long volleysTurned() { return volleysTurned; }

	/** {@code turns/volleys/leastNeeded/bestSeen} — "-" where nothing was ever seen. */
	public String seen() {
		// Example: "3/10/12/45.2" after three turns with roofs and ten weighed volleys.
		return turnsWithRoofs + "/" + volleysWeighed + "/"
				+ (leastNeeded == Integer.MAX_VALUE ? "-" : String.valueOf(leastNeeded)) + "/"
				+ (Double.isInfinite(bestSeen) ? "-" : String.format(Locale.ROOT, "%.1f", bestSeen));
	}

	/**
	 * Rebuilds the roof map for this turn, and drops the commitments of an earlier round.
	 */
	public void prepare() {
		// Cleared before the switch check, so turning the variant off leaves declared with nothing
		// to act on.
		roofs.clear();
		try {
			if (!on()) {
				return;
			}
			final Game game = bot.getGame();
			// Commitments last one round; the first prepare of a new round discards them, so shots
			// turned earlier don't count toward this round's collapse chance.
			if (game.getCurrentRound() != round) {
				round = game.getCurrentRound();
				committed.clear();
			}
			// Each hex is checked once, even when several enemies share it.
			final Set<Coords> seen = new HashSet<>();
			for (final Entity e : bot.getEnemyEntities()) {
				final Coords at = e.getPosition();
				// Hexes are found only through enemies that are on the board, not airborne and at
				// elevation 1 or more; roof() then rejects the hex if any non-enemy is in it.
				if ((at == null) || e.isAirborne() || (e.getElevation() < 1) || !seen.add(at)) {
					continue;
				}
				final Roof r = roof(game, game.getBoard(e), at, bot.getLocalPlayer());
				if (r != null) {
					roofs.put(r.targetId, r);
					leastNeeded = Math.min(leastNeeded, r.needed);
				}
			}
			if (!roofs.isEmpty()) {
				turnsWithRoofs++;
			}
		} catch (final Exception ex) {
			roofs.clear(); // nothing half-built is shot at
			MWLogger.errLog(ex);
		}
	}

	/** A building hex worth shooting at, with what the collapse check and its worth need. */
	static final class Roof {
		/**
		 * Hex and board from which a BuildingTarget is rebuilt for to-hit checks.
		 */
		Coords at;
		Board board;
		/** The id the attack action has to carry to be a shot at this building. */
		int targetId;
		/** Damage the building has to take before the load brings it down. */
		int needed;
		/** The units in the hex, in {@link #cost} order. */
		List<Entity> enemies = new ArrayList<>();
		/** What the collapse is worth against each of them, before its point value. */
		List<Double> cost = new ArrayList<>();
	}

	/**
	 * The roof at {@code at}, or null when there is no building with CF there, when a unit that isn't an
	 * enemy stands in it, when no enemy is above ground level, or when the load alone already exceeds the
	 * building's CF.
	 */
	static Roof roof(final Game game, final Board board, final Coords at, final Player me) {
		// No board or no hex means no roof.
		final Hex h = (board == null) ? null : board.getHex(at);
		if ((h == null) || !h.containsTerrain(24)) {
			return null;
		}
		// The terrain level read here is taken as the number of floors; elevations 0 up to that
		// count are the levels whose load is tracked.
		final int floors = h.terrainLevel(24);
		final IBuilding bldg = board.getBuildingAt(at);
		if ((floors < 1) || (bldg == null) || !bldg.hasCFIn(at)) {
			return null;
		}
		// Tonnage on each level of the building.
		final double[] loads = new double[floors + 1];
		// All units in the hex on this board, the bot's own included. One non-enemy anywhere from
		// ground to the top floor cancels the roof, so the bot never plans to drop a building with
		// its own or neutral units inside.
		final List<Entity> here = game.getEntitiesVector(at, board.getBoardId());
		boolean enemyAbove = false;
		for (final Entity e : here) {
			// Airborne units and units below 0 or above the top floor neither add to the load nor
			// cancel the roof.
			if (e.isAirborne() || (e.getElevation() < 0) || (e.getElevation() > floors)) {
				continue;
			}
			if (!e.getOwner().isEnemyOf(me)) {
				return null;
			}
			// Ground-level tonnage goes into loads[0] but is ignored below, because only floors 1
			// and up are compared.
			loads[e.getElevation()] += e.getWeight();
			enemyAbove |= (e.getElevation() >= 1);
		}
		if (!enemyAbove) {
			return null;
		}
		// The heaviest floor above ground decides the collapse.
		double maxLoad = 0;
		for (int f = 1; f <= floors; f++) {
			maxLoad = Math.max(maxLoad, loads[f]);
		}
		// Example: CF 40, armor 5, scale 2 and a heaviest floor of 25.5 tons give needed = 5 +
		// ceil(15 / 2) = 13.
		final int cf = bldg.getCurrentCF(at);
		final int needed = needed(cf, bldg.getArmor(at), bldg.getDamageToScale(), maxLoad);
		// needed() is zero or less when the load already exceeds the CF, so there is nothing to
		// shoot for.
		if (needed <= 0) {
			return null;
		}
		final Roof r = new Roof();
		r.at = at;
		r.board = board;
		// declared writes this id into a turned attack action, so it must come from a
		// BuildingTarget for the same hex and board.
		r.targetId = new BuildingTarget(at, board, false).getId();
		r.needed = needed;
		// Collapse damage from the CF left when the building gives way.
		final int cfLeft = Math.max(0, cf - (int) Math.floor(cf - maxLoad) - 1);
		final double collapse = Math.ceil(cfLeft / 10.0);
		for (final Entity e : here) {
			if (e.isAirborne() || (e.getElevation() < 0) || (e.getElevation() > floors)) {
				continue;
			}
			double c = collapse;
			if (e.getElevation() >= 1) { // falling damage plus half the unit's best typical damage
				double peak = 0;
				try {
					final GarrisonUnitProfile p = new GarrisonUnitProfile(e);
					// Peak typical damage over ranges 1 to 30 from the unit's profile; a profile
					// failure counts as zero rather than dropping the unit.
					for (int d = 1; d <= 30; d++) {
						peak = Math.max(peak, p.typical(d));
					}
				} catch (final Exception ex) {
					peak = 0;
				}
				// Example: a 50-ton unit on floor 2 with a peak of 20 costs 3 + 5 * 3 + 10 = 28
				// before its point value.
				c += Math.round(e.getWeight() / 10.0) * (e.getElevation() + 1) + 0.5 * peak;
			}
			// Ground-level enemies stay in the list, with only the collapse damage as their cost.
			r.enemies.add(e);
			r.cost.add(c);
		}
		return r;
	}

	/**
	 * Damage the building has to take, armor first and then CF at its damage scale, before the load is
	 * more than the CF left. Zero or less when the load already is.
	 */
	public static int needed(final int cf, final int armor, final double scale, final double load) {
		// cfNeeded is the CF damage that takes the building below the load: CF 40 and load 25.5
		// give floor(14.5) + 1 = 15; a load of 60 gives -19, returned as it is.
		final int cfNeeded = (int) Math.floor(cf - load) + 1;
		if (cfNeeded <= 0) {
			return cfNeeded;
		}
		// A scale of zero or less is read as 1, so there is no division by zero. Armor is counted
		// whole before any CF damage, and negative armor counts as 0.
		final double s = (scale > 0) ? scale : 1.0;
		return Math.max(0, armor) + (int) Math.ceil(cfNeeded / s);
	}

	/** What bringing this roof down is worth: each unit's cost times its point value. */
	static double worth(final Roof r, final ToDoubleFunction<Entity> pointValue) {
		// Example: two units costing 28 and 3, with multipliers 1.5 and 1, are worth 42 + 3 = 45.
		double w = 0;
		for (int i = 0; i < r.enemies.size(); i++) {
			w += r.cost.get(i) * pointValue.applyAsDouble(r.enemies.get(i));
		}
		return w;
	}

	/**
	 * Called for each shooter with its declared attacks, and returns the same vector, possibly
	 * with some weapon attacks changed to target a roof's building. Does nothing unless prepare
	 * found roofs this turn. Any exception is logged, and the attacks are returned as they stand
	 * at that point.
	 */
	public Vector<EntityAction> declared(final int shooterId, final Vector<EntityAction> attacks) {
		if ((attacks == null) || roofs.isEmpty()) {
			return attacks;
		}
		try {
			final Game game = bot.getGame();
			final Entity shooter = game.getEntity(shooterId);
			// Nothing is turned outside the firing phase or when the shooter isn't on the board.
			if ((shooter == null) || (shooter.getPosition() == null)
					|| (game.getPhase() != GamePhase.FIRING)) {
				return attacks;
			}
			// Only weapon attacks at units can be turned on a building.
			final List<WeaponAttackAction> atUnits = new ArrayList<>();
			for (final EntityAction a : attacks) {
				// Non-weapon actions and attacks at buildings, hexes or other targets are left as
				// they are.
				if (a instanceof WeaponAttackAction w && (w.getTargetType() == Targetable.TYPE_ENTITY)) {
					atUnits.add(w);
				}
			}
			if (atUnits.isEmpty()) {
				return attacks;
			}
			final ToDoubleFunction<Entity> pointValue = pointValue();
			Roof bestRoof = null;
			List<Shot> bestSet = null;
			// best starts at 0, so a roof is chosen only when its set value is strictly positive.
			double best = 0;
			for (final Roof r : roofs.values()) {
				// This shooter's shots, plus what the bot's other units could still add.
				final List<Shot> mine = shots(game, shooter, r, atUnits, pointValue);
				if (mine.isEmpty()) {
					continue;
				}
				final List<Shot> all = new ArrayList<>(mine);
				all.addAll(help(game, shooter, r, pointValue));
				final double worth = worth(r, pointValue);
				// Shots other shooters already turned on this roof this round; gain measures only
				// what this set adds beyond them.
				final List<double[]> before = committedAt(r.targetId);
				// Only this shooter's part of the best set is declared now.
				final List<Shot> set = bestSet(all, worth, before, r.needed);
				final double value = value(set, worth, before, r.needed);
				final List<Shot> myPart = new ArrayList<>();
				for (final Shot sh : set) {
					// Helper shots carry no action. They can make a set worth firing, but they are
					// never declared and so never committed.
					if (sh.action != null) {
						myPart.add(sh);
					}
				}
				volleysWeighed++;
				bestSeen = Math.max(bestSeen, value);
				// A roof whose best set is made only of other units' shots is passed over for this
				// shooter.
				if (!myPart.isEmpty() && (value > best)) {
					best = value;
					bestRoof = r;
					bestSet = myPart;
				}
			}
			if (bestRoof == null) {
				return attacks;
			}
			// Each chosen action is changed in place to target the building and moved to the end
			// of the vector. Its (chance, damage) pair is added to the round's commitments for
			// that roof.
			for (final Shot s : bestSet) {
				attacks.remove(s.action);
				s.action.setTargetType(Targetable.TYPE_BUILDING);
				s.action.setTargetId(bestRoof.targetId);
				attacks.add(s.action);
				committed.computeIfAbsent(bestRoof.targetId, k -> new ArrayList<>())
						.add(new double[] { s.chance, s.damage });
				shotsTurned++;
			}
			volleysTurned++;
		} catch (final Exception ex) {
			MWLogger.errLog(ex);
		}
		return attacks;
	}

	/**
	 * One possible shot at a roof's building: its chance to hit, the damage it would do to the
	 * building, and the weighted damage it gives up.
	 */
	static final class Shot {
		/** The declared attack, or null for another unit's possible shot. */
		WeaponAttackAction action;
		double chance;
		int damage;
		/** What firing at the building gives up, in weighted points. */
		double loss;
	}

	/**
	 * Shots the bot's other units could still fire at the roof this turn, each with what it would give up
	 * against the best enemy it could hit instead.
	 */
	private List<Shot> help(final Game game,final Entity shooter, final Roof r,
			final ToDoubleFunction<Entity> pointValue) {
		// Each usable weapon of each other unit becomes one shot. Its loss is the best expected
		// damage against any deployed enemy, times that enemy's multiplier and LOSS_FACTOR.
		final List<Shot> help = new ArrayList<>();
		final BuildingTarget building = new BuildingTarget(r.at, r.board, false);
		final List<Entity> enemies = new ArrayList<>();
		for (final Entity e : bot.getEnemyEntities()) {
			if ((e.getPosition() != null) && e.isDeployed()) {
				enemies.add(e);
			}
		}
		// Skips the shooter itself, units that are done, undeployed, shut down or off board, and
		// units on a board other than the roof's.
		for (final Entity u : bot.getEntitiesOwned()) {
			if ((u.getId() == shooter.getId()) || (u.getPosition() == null) || u.isDone()
					|| !u.isDeployed() || u.isShutDown() || u.isOffBoard()
					|| (u.getBoardId() != r.board.getBoardId())) {
				continue;
			}
			// Straight hex distance to the building sets both the damage bracket and the adjacent
			// sure hit.
			final int range = u.getPosition().distance(r.at);
				for (final WeaponMounted m : u.getWeaponList()) {
					final int num = u.getEquipmentNum(m);
					final int tn = WeaponAttackAction.toHit(game, u.getId(), building, num,
							false).getValue();
					if (tn > 12) {
						continue;
					}
					final Shot s = new Shot();
					// Adjacent shots at a building always hit.
					s.chance = (range <= 1) ? 1.0 : UnmovedEnemyCaution.hitChance(tn + 1);
					s.damage = buildingDamage(m.getType(), range);
					double instead = 0;
					for (final Entity e : enemies) {
					final double onIt = Compute.getExpectedDamage(game,
								new WeaponAttackAction(u.getId(), Targetable.TYPE_ENTITY, e.getId(),
										num), false);
						// Negative expected damage counts as zero.
						instead = Math.max(instead, Math.max(0, onIt) * pointValue.applyAsDouble(e));
					}
					// Example: 4 expected damage on a target weighted 1.5 gives a loss of 1.25 * 6
					// = 7.5 with the default factor.
					s.loss = LOSS_FACTOR * instead;
					if ((s.chance > 0) && (s.damage > 0)) {
						help.add(s);
					}
				}
		}
		return help;
	}

	/** The fire control's target value multiplier, or 1 for every unit without a garrison fire control. */
	private ToDoubleFunction<Entity> pointValue() {
		// Without a GarrisonFireControl every unit weighs 1, so worth becomes raw cost and loss
		// becomes raw expected damage.
		final FireControl fc = GarrisonTactics.basicFireControl(bot);
		if (fc instanceof GarrisonFireControl g) {
			return e -> g.targetValueMultiplier(e);
		}
		return e -> 1.0;
	}

	/**
	 * This shooter's declared shots at units, as shots at the roof's building, each with what firing it
	 * there gives up against its current target.
	 */
	private static List<Shot> shots(final Game game, final Entity shooter, final Roof r,
			final List<WeaponAttackAction> atUnits, final ToDoubleFunction<Entity> pointValue) {
		final List<Shot> shots = new ArrayList<>();
		final BuildingTarget building = new BuildingTarget(r.at, r.board, false);
		// The same range serves every weapon of the shooter, since all its shots start from one
		// hex.
		final int range = shooter.getPosition().distance(r.at);
		for (final WeaponAttackAction w : atUnits) {
			if (!(shooter.getEquipment(w.getWeaponId()) instanceof WeaponMounted)) {
				continue;
			}
			final WeaponType type = ((WeaponMounted) shooter.getEquipment(w.getWeaponId())).getType();
			final ToHitData toHit = WeaponAttackAction.toHit(game, shooter.getId(), building,
					w.getWeaponId(), false);
			final int tn = toHit.getValue();
			if (tn > 12) {
				continue;
			}
			final Shot s = new Shot();
			s.action = w;
			s.chance = UnmovedEnemyCaution.hitChance(tn + 1);
			if (range <= 1) {
				s.chance = 1.0; // adjacent shots at a building always hit
			}
			s.damage = buildingDamage(type, range);
			final Entity target = game.getEntity(w.getTargetId());
			// Expected damage is computed on a copy of the declared action, so the loss is what
			// this weapon gives up against the unit it was aimed at.
			final double onTarget = Compute.getExpectedDamage(game,
					new WeaponAttackAction(w), false);
			// A target that can't be found weighs 1.
			s.loss = LOSS_FACTOR * Math.max(0, onTarget) * ((target == null) ? 1 : pointValue.applyAsDouble(target));
			if ((s.chance > 0) && (s.damage > 0)) {
				shots.add(s);
			}
		}
		return shots;
	}

	/** Damage a weapon does to a building; cluster weapons use the average cluster roll unless adjacent. */
	static int buildingDamage(final WeaponType type, final int range) {
		// Example: a 10-tube cluster weapon does 10 when adjacent; farther away it uses the
		// cluster table amount at roll 7.
		if (type.getDamage() == WeaponType.DAMAGE_BY_CLUSTERTABLE) {
			return (range <= 1) ? type.getRackSize()
					: Compute.calculateClusterHitTableAmount(7, type.getRackSize());
		}
		// Damage at this range when it is positive; otherwise the base damage, with a non-positive
		// base read as 0.
		final int d = type.getDamage(range);
		return (d > 0) ? d : Math.max(0, type.getDamage());
	}

	/**
	 * The subset of {@code shots} with the highest {@link #value}; empty when no subset is worth more than
	 * nothing.
	 */
	static List<Shot> bestSet(final List<Shot> shots, final double worth, final List<double[]> before,
			final int needed) {
		List<Shot> best = new ArrayList<>();
		double bestValue = 0;
		// Every subset for small volleys; sorted by damage per loss and swept prefix-wise past that.
		if (shots.size() <= MAX_ENUMERATED) {
			// Example: 12 shots give 4095 non-empty subsets, each scored by value(). Only a
			// strictly higher value replaces the best, so ties keep the first found.
			for (int mask = 1; mask < (1 << shots.size()); mask++) {
				final List<Shot> set = new ArrayList<>();
				for (int i = 0; i < shots.size(); i++) {
					if ((mask & (1 << i)) != 0) {
						set.add(shots.get(i));
					}
				}
				final double v = value(set, worth, before, needed);
				if (v > bestValue) {
					bestValue = v;
					best = set;
				}
			}
			return best;
		}
		final List<Shot> sorted = new ArrayList<>(shots);
		// Sorted by expected building damage per unit of loss, highest first; the + 1 keeps a
		// zero-loss shot finite.
		sorted.sort((a, b) -> Double.compare(b.chance * b.damage / (b.loss + 1),
				a.chance * a.damage / (a.loss + 1)));
		final List<Shot> set = new ArrayList<>();
		// Only prefixes of this order are scored; a copy is kept because set keeps growing.
		for (final Shot s : sorted) {
			set.add(s);
			final double v = value(set, worth, before, needed);
			if (v > bestValue) {
				bestValue = v;
				best = new ArrayList<>(set);
			}
		}
		return best;
	}

	/** The roof's worth times the set's {@link #gain}, less what its shots give up. */
	static double value(final List<Shot> set, final double worth, final List<double[]> before, final int needed) {
		if ((set == null) || set.isEmpty()) {
			return 0;
		}
		final List<double[]> mine = new ArrayList<>();
		double loss = 0;
		for (final Shot s : set) {
			mine.add(new double[] { s.chance, s.damage });
			loss += s.loss;
		}
		// Example: worth 45, gain 0.4 and a total loss of 7.5 give 45 * 0.4 - 7.5 = 10.5.
		return worth * gain(before, mine, needed) - loss;
	}

	/**
	 * What {@code mine} adds on top of the shots already committed: the extra chance of reaching
	 * {@code needed}, plus {@link #LINGER} times the extra expected damage as a fraction of {@code needed}.
	 */
	static double gain(final List<double[]> before, final List<double[]> mine, final int needed) {
		// When no damage is needed there is no gain.
		if (needed <= 0) {
			return 0;
		}
		final double[] b = distribution(before, needed);
		final List<double[]> all = new ArrayList<>(before);
		all.addAll(mine);
		final double[] a = distribution(all, needed);
		// Both distributions are capped at needed, so index needed holds the chance of reaching
		// it.
		final double breakIt = a[needed] - b[needed];
		double progress = 0;
		// progress is the rise in expected capped damage.
		for (int k = 0; k <= needed; k++) {
			progress += k * (a[k] - b[k]);
		}
		// Example with the default LINGER of 0.25, needed 6, nothing committed before and two
		// shots of (0.5, 4): a[6] = 0.25, progress = 4 * 0.5 + 6 * 0.25 = 3.5, gain = 0.25 + 0.25
		// * 3.5 / 6 ≈ 0.396.
		return breakIt + LINGER * progress / needed;
	}

	/**
	 * The probability of each total damage from {@code shots}, each a (chance, damage) pair, with all
	 * totals at or past {@code cap} gathered at {@code cap}.
	 */
	static double[] distribution(final List<double[]> shots, final int cap) {
		double[] p = new double[cap + 1];
		p[0] = 1.0;
		for (final double[] s : shots) {
			// Damage is rounded to whole points and the chance is clipped to 1. A shot with no
			// damage or no chance leaves the distribution unchanged.
			final int d = (int) Math.round(s[1]);
			final double hit = Math.min(1.0, s[0]);
			if ((d <= 0) || (hit <= 0)) {
				continue;
			}
			final double[] q = new double[cap + 1];
			for (int k = 0; k <= cap; k++) {
				if (p[k] == 0) {
					continue;
				}
				q[k] += p[k] * (1.0 - hit);
				// On a miss each total stays put; on a hit it moves up by d, capped. Example: cap
				// 6 and one shot (0.5, 4) turn [1, 0, ...] into 0.5 at 0 and 0.5 at 4.
				q[Math.min(cap, k + d)] += p[k] * hit;
			}
			p = q;
		}
		return p;
	}

	/**
	 * Returns the stored list when there is one; otherwise a fresh empty list that isn't stored,
	 * so only declared adds commitments.
	 */
	private List<double[]> committedAt(final int targetId) {
		final List<double[]> c = committed.get(targetId);
		return (c == null) ? new ArrayList<>() : c;
	}

	// ---------------------------------------------------------------------------------------------
	//  Support
	// ---------------------------------------------------------------------------------------------

	private static double doubleProperty(final String key, final double fallback) {
		// A missing property yields the fallback's text, and an unparsable value also yields the
		// fallback; the constants using this are read once, at class load.
		try {
			return Double.parseDouble(System.getProperty(key, String.valueOf(fallback)).trim());
		} catch (final NumberFormatException ex) {
			return fallback;
		}
	}
}

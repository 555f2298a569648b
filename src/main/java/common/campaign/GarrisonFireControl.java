/*
 * Extends Princess's fire control so that firing plans against Meks get extra utility from a finer
 * volley estimate, and so that target value includes the garrison modifiers. Both of Princess's
 * plan hooks, the heat incentive pass and the best plan under heat, send the plan to
 * addVolleyWorth. It asks VolleyValue for the criticals and kill chance of the plan's shots in
 * firing order and adds the difference from Princess's own figures. Those figures are read through
 * reflection handles resolved once at class load; when they can't be read, plans keep their stock
 * utility and a single warning is logged.
 */
package common.campaign;

import common.util.MWLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import megamek.client.bot.princess.EntityState;
import megamek.client.bot.princess.FireControl;
import megamek.client.bot.princess.FiringPlan;
import megamek.client.bot.princess.Princess;
import megamek.client.bot.princess.WeaponFireInfo;
import megamek.common.ToHitData;
import megamek.common.board.Coords;
import megamek.common.game.Game;
import megamek.common.units.Entity;
import megamek.common.units.Mek;
import megamek.common.units.Targetable;

/**
 * A {@link FireControl} that adds to the utility of each firing plan against a Mek the difference between
 * the criticals and kill chance {@link VolleyValue} reads off the plan's shots in firing order and
 * Princess's own estimate of them.
 *
 * <p>The target value multiplier also takes in {@link GarrisonTactics#fireValueMultiplier} and the
 * bot's {@link GarrisonPlan}.</p>
 */
public class GarrisonFireControl extends FireControl {

	/** On unless {@code mekwars.garrison.volley} is "false". */
	public static final boolean VOLLEY =
			!"false".equalsIgnoreCase(System.getProperty("mekwars.garrison.volley", "true"));

	// FiringPlan's criticals and kill chance aren't public; they are read by reflection and are null
	// when this MegaMek doesn't have them.
	private static final Method PLAN_CRITICALS;
	private static final Method PLAN_KILL;
	static {
		// Both handles are set together or both left null.
		Method crit = null, kill = null;
		try {
			crit = FiringPlan.class.getDeclaredMethod("getExpectedCriticals");
			crit.setAccessible(true);
			kill = FiringPlan.class.getDeclaredMethod("getKillProbability");
			kill.setAccessible(true);
		} catch (final Exception | LinkageError ex) {
			// Any lookup or access failure, a linkage error included, disables both handles.
			crit = kill = null;
		}
		PLAN_CRITICALS = crit;
		PLAN_KILL = kill;
	}
	/**
	 * Shared by every instance, so only one warning is logged per process, whatever its cause.
	 */
	private static volatile boolean warned = false;

	public GarrisonFireControl(final Princess owner) {
		super(owner);
	}

	/**
	 * Princess's multiplier, times the garrison fire value and the multiplier of the bot's plan, if it
	 * has one.
	 */
	@Override
	protected double calcTargetPotentialDamageMultiplier(final Targetable target) {
		// Without a GarrisonBot owner, or when it has no plan, the plan factor is 1.
		final GarrisonPlan plan = (owner instanceof GarrisonBot g) ? g.plan() : null;
		return super.calcTargetPotentialDamageMultiplier(target)
				* common.campaign.GarrisonTactics.fireValueMultiplier(target)
				* ((plan == null) ? 1.0 : plan.multiplier(target));
	}

	/** Public access to {@link #calcTargetPotentialDamageMultiplier}. */
	public double targetValueMultiplier(Targetable target) {
		// GarrisonDrop weighs units with this multiplier, the same one Princess's planning here
		// uses.
		return calcTargetPotentialDamageMultiplier(target);
	}

	/** Princess's heat incentive, then the volley credit. */
	@Override
	protected void applyTsmHeatIncentive(final Entity shooter, final FiringPlan firingPlan) {
		// The volley credit is added on top of whatever utility the stock pass left on the plan.
		super.applyTsmHeatIncentive(shooter, firingPlan);
		if ((shooter != null) && (firingPlan != null)) {
			final Targetable t = firingPlan.getTarget();
			final Coords targetAt = (t == null) ? null : t.getPosition();
			// Non-entity targets use facing 0; addVolleyWorth ignores them anyway, since they
			// aren't Meks.
			final int facing = (t instanceof Entity te) ? te.getFacing() : 0;
			addVolleyWorth(firingPlan, shooter.getPosition(), targetAt, facing);
		}
	}

	/** Princess's plan under heat, with the volley credit for the positions of the given states. */
	@Override
	protected FiringPlan guessBestFiringPlanUnderHeat(final Entity shooter, final EntityState shooterState,
			final Targetable target, final EntityState targetState, final int maxHeat, final Game game) {
		final FiringPlan plan = super.guessBestFiringPlanUnderHeat(shooter, shooterState, target, targetState,
				maxHeat, game);
		if ((plan != null) && (shooter != null)) {
			// Uses the positions and facing held in the given states, and falls back to the
			// current ones, so a plan weighed for a possible move is credited from there.
			final Coords from = (shooterState != null) ? shooterState.getPosition() : shooter.getPosition();
			final Coords at = (targetState != null) ? targetState.getPosition()
					: (target == null) ? null : target.getPosition();
			final int facing = (targetState != null) ? targetState.getFacing()
					: (target instanceof Entity te) ? te.getFacing() : 0;
			addVolleyWorth(plan, from, at, facing);
		}
		return plan;
	}

	/**
	 * Adds the volley credit to a non-empty plan against a Mek. A failure is logged and leaves the plan
	 * as it was.
	 */
	private void addVolleyWorth(final FiringPlan plan, final Coords from, final Coords targetAt, final int targetFacing) {
		// Skipped when VOLLEY is off, the plan is empty, the target isn't a Mek or a position is
		// unknown; an extra of zero leaves the utility untouched.
		if (VOLLEY && !plan.isEmpty() && (plan.getTarget() instanceof Mek) && (from != null) && (targetAt != null)) {
			try {
				final double extra = volleyExtra(plan, from, targetAt, targetFacing);
				if (extra != 0.0) {
					plan.setUtility(plan.getUtility() + extra);
				}
			} catch (final Exception ex) {
				MWLogger.errLog(ex);
			}
		}
	}

	/**
	 * The utility to add to {@code plan}: the extra criticals weighted 10 and the extra kill chance weighted
	 * 50 over Princess's own figures, times the target's value. Zero when Princess's figures can't be read.
	 */
	public double volleyExtra(final FiringPlan plan, final Coords from, final Coords targetAt, final int targetFacing) {
		// Example: VolleyValue gives 0.6 criticals and 0.10 kill chance against Princess's 0.4 and
		// 0.05, with a multiplier of 2: (0.2 * 10 + 0.05 * 50) * 2 = 9. A negative difference
		// lowers the utility.
		if ((PLAN_CRITICALS != null) && (PLAN_KILL != null)) {
			final Mek target = (Mek) plan.getTarget();
			final VolleyValue.Result worth = worth(plan, from, targetAt, targetFacing);
			final double stockCriticals, stockKill; try {
				stockCriticals = (double) PLAN_CRITICALS.invoke(plan);
				stockKill = (double) PLAN_KILL.invoke(plan);
			} catch (final Exception ex) {
				warnOnce("Garrison: reading Princess's criticals failed (" + ex
						+ "); volleys valued as stock");
				return 0; // the plan as Princess wrote it
			}
			// The target's value multiplier, scaled up by its command and priority-unit utility.
			final double multiplier = calcTargetPotentialDamageMultiplier(target)
					* (1.0 + calcCommandUtility(target) + calcPriorityUnitTargetUtility(target));
			return ((worth.criticals - stockCriticals) * 10.0
					+ (worth.kill - stockKill) * 50.0) * multiplier;
		}
		else {
			warnOnce("Garrison: can't read Princess's criticals and kill chance in this MegaMek (GarrisonFireControl); volleys valued as stock");
		}
		return 0.0;
	}

	/**
	 * The criticals and kill chance of the plan's shots, in firing order, from {@code from} at a target at
	 * {@code targetAt} facing {@code targetFacing}. {@link VolleyValue#NOTHING} for anything but a Mek.
	 */
	public static VolleyValue.Result worth(final FiringPlan plan, final Coords from, final Coords targetAt, final int targetFacing) {
		if ((plan != null) && (plan.getTarget() instanceof Mek) && (from != null) && (targetAt != null)) {
			final List<VolleyValue.Hit> hits = new ArrayList<>();
			for (final WeaponFireInfo w : plan) {
				final ToHitData toHit = w.getToHit();
				// Shots with no weapon or no to-hit data, and shots with no chance or no expected
				// damage, add nothing.
				if ((w.getWeapon() == null) || (toHit == null)) {
					continue;
				}
				final double chance = UnmovedEnemyCaution.hitChance(toHit.getValue());
				final double expected = w.getExpectedDamage();
				if ((chance <= 0) || (expected <= 0)) {
					continue;
				} // expected damage over hit chance is the damage per hit
				VolleyValue.addHits(hits, w.getWeapon(), w.getAmmo(), chance, expected / chance);
			}
			// The side of the target the shots come in on.
			final int direction = (targetAt.direction(from) - targetFacing + 6) % 6;
			return VolleyValue.of((Mek) plan.getTarget(), direction, VolleyValue.inFiringOrder(hits));
		}
		return VolleyValue.NOTHING;
	}

	/**
	 * Princess's own criticals and kill chance for {@code plan}, or null when they can't be read.
	 */
	public static double[] stockWorth(final FiringPlan plan) {
		// Returns {criticals, kill chance} in that order; also null when the call itself fails.
		if ((PLAN_CRITICALS != null) && (PLAN_KILL != null) && (plan != null)) {
			try {
				return new double[] { (double) PLAN_CRITICALS.invoke(plan), (double) PLAN_KILL.invoke(plan) };
			} catch (final Exception ex) {
				return null;
			}
		}
		return null;
	}

	/** Logs only the first message of the process. */
	private static void warnOnce(final String message) {
		if (!warned) {
			warned = true;
			MWLogger.errLog(message);
		}
	}
}

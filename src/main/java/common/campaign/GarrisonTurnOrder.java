/*
 * Static hooks around Princess's turn: unitToMove picks which unit moves next, keepFighting
 * replaces an ejection, orderShooters fills an empty firing order, and fireWhileWithdrawing wraps
 * the firing turn so that crippled units may shoot. Each hook is switched by a system property
 * that is read once, when the class loads; any value other than "false" (in any case) leaves it
 * on. Withdrawal fire depends on a reflected private set in BotMemory; when that set can't be
 * reached, the stock behaviour stays and a warning is logged once.
 */
package common.campaign;

import common.util.MWLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import megamek.client.bot.princess.BotMemory;
import megamek.client.bot.princess.FireControl;
import megamek.client.bot.princess.FireControlState;
import megamek.client.bot.princess.Princess;
import megamek.common.enums.MoveStepType;
import megamek.common.game.Game;
import megamek.common.game.GameTurn;
import megamek.common.moves.MovePath;
import megamek.common.units.EjectedCrew;
import megamek.common.units.Entity;

/**
 * Sequencing for the garrison: which unit moves next, the order units fire in, firing while
 * withdrawing and staying in the fight instead of ejecting.
 */
public final class GarrisonTurnOrder {

	/** Whether {@link #unitToMove} changes the move order. */
	public static final boolean MOVE_ORDER = !"false".equalsIgnoreCase(
			System.getProperty("mekwars.garrison.moveOrder", "true"));
	/** Whether {@link #orderShooters} sets the firing order. */
	public static final boolean FIRE_ORDER = !"false".equalsIgnoreCase(
			System.getProperty("mekwars.garrison.fireOrder", "true"));

	/**
	 * Whether crippled units under forced withdrawal may fire, by adding them for the firing
	 * turn to the set in {@code BotMemory} that is read back through one reflected field.
	 */
	public static final boolean WITHDRAW_FIRE = !"false".equalsIgnoreCase(
			System.getProperty("mekwars.garrison.withdrawFire", "true"));
	/**
	 * Resolved once, when the class loads; null disables withdrawal fire for every bot.
	 */
	private static final Field ATTACKED_WHILE_FLEEING;
	static {
		Field f = null;
		try {
			f = BotMemory.class.getDeclaredField("attackedWhileFleeingIds");
			f.setAccessible(true);
		} catch (Exception | LinkageError notThere) {
			f = null;
		}
		ATTACKED_WHILE_FLEEING = f;
	}
	/**
	 * This flag is separate from GarrisonTactics's own, so each class warns once.
	 */
	private static volatile boolean warned = false;

	/**
	 * This class is never instantiated; all of its members are static.
	 */
	private GarrisonTurnOrder() {
	}

	/** The bot's set of units allowed to fire while fleeing, or {@code null} when it can't be reached. */
	public static Set<Integer> mayFireWhileWithdrawing(Princess bot) {
		if (ATTACKED_WHILE_FLEEING == null) {
			return null;
		}
		try {
			final BotMemory memory = bot.getMemory();
			// The returned set is the bot's own object, so adding or removing ids changes the
			// bot's memory directly.
			return memory == null ? null
					: (Set<Integer>) ATTACKED_WHILE_FLEEING.get(memory);
		} catch (Exception keepTheStockBehavior) {
			return null;
		}
	}

	/**
	 * Runs {@code firingTurn} with the bot's crippled units allowed to fire under forced
	 * withdrawal, and takes the permission away again afterwards.
	 */
    public static void fireWhileWithdrawing(Princess bot, Runnable firingTurn) {
        // With WITHDRAW_FIRE off, mayFire stays null, so nothing is added and no warning is
        // logged.
        final Set<Integer> mayFire = WITHDRAW_FIRE ? mayFireWhileWithdrawing(bot) : null;
        if (WITHDRAW_FIRE && mayFire == null && !warned) {
            warned = true;
            MWLogger.errLog("Garrison: can't let withdrawing units fire in this MegaMek "
                    + "(GarrisonTurnOrder); they hold fire as stock");
        }
        final List<Integer> added = new ArrayList<>();
        if (mayFire != null && bot.getBehaviorSettings().isForcedWithdrawal()) {
            for (Entity e : bot.getEntitiesOwned()) {
                // add returns false for ids that were already in the set; those are not recorded,
                // so they stay in the set after the turn.
                if (e != null && e.isCrippled(true) && mayFire.add(e.getId())) {
                    added.add(e.getId());
                }
            }
        }
        try {
            // finally removes the permission even when the firing turn throws.
            firingTurn.run();
        } finally {
            // Only the ids added here are taken back out.
            if (mayFire != null) {
                mayFire.removeAll(added);
            }
        }
    }

	/**
	 * The unit to move next, given that {@code picked} is Princess's choice: first any unit that
	 * won't fight, then, when the exchange orders moves, the unit with the lowest
	 * {@link #moveOrderKey}.
	 */
	public static Entity unitToMove(Princess bot, Entity picked) {
		// A picked unit that won't fight is kept as it is.
		if (!MOVE_ORDER || picked == null || picked instanceof EjectedCrew
				|| wontFight(bot, picked)) {
			return picked;
		}
        // An immobile pick, or a bot that is falling back, also keeps Princess's choice.
        if (picked.isImmobile() || bot.getFallBack()) {
            return picked;
        }
        final Game game = bot.getGame();
        final GameTurn turn = game == null ? null : game.getTurn();
        if (turn == null) {
            return picked;
        }

        // Units that won't fight move first.
        for (Entity e : bot.getEntitiesOwned()) {
            // Only units that can still move this turn are considered: not done, on board, not
            // unloaded this turn and valid for the current turn.
            if (e == picked || e.isDone() || e.isOffBoard() || e.getPosition() == null
                    || e.isUnloadedThisTurn() || !turn.isValidEntity(e, game)) {
                continue;
            }
            // The first such unit in owned-entity order wins.
            if (wontFight(bot, e)) {
                return e;
            }
        }

        // Then, if the exchange orders moves, the unit with the lowest key.
        final GarrisonExchange exchange = GarrisonExchange.of(bot);
        if (exchange != null && exchange.ordersMoves()) {
			Entity first = picked;
			// The comparison is strict, so on equal keys the picked unit, or the earlier
			// candidate, stays first.
			int key = moveOrderKey(bot, picked);
            for (Entity e : bot.getEntitiesOwned()) {
                if (e == picked || e.isDone() || e.isOffBoard() || e.getPosition() == null
                        || e.isUnloadedThisTurn() || !turn.isValidEntity(e, game)
                        || e instanceof EjectedCrew) {
                    continue;
                }
                int k = moveOrderKey(bot, e);
                if (k < key) {
                    first = e;
                    key = k;
                }
            }
            return first;
        }
        return picked;
    }

	/**
	 * Move order key: slower units first, and at equal speed the one with the longer weapon
	 * range.
	 */
    public static int moveOrderKey(Princess bot, Entity e) {
        final int reach;
        try {
            reach = bot.getMaxWeaponRange(e);
        } catch (Exception ex) {
            // If the range lookup throws, weapon reach is ignored and only speed counts.
            return Math.max(e.getRunMP(), e.getAnyTypeMaxJumpMP()) * 100;
        }
        // Reach is clamped to 0..99, so speed always decides first. Worked example: run 5 and
        // reach 21 give 479, while run 4 and reach 6 give 394, so the second unit moves first.
        return Math.max(e.getRunMP(), e.getAnyTypeMaxJumpMP()) * 100 - Math.min(99, Math.max(0, reach));
    }

	/** Whether {@link #keepFighting} replaces an ejection by an armed unit. */
	public static final boolean NO_EJECT = !"false".equalsIgnoreCase(
			System.getProperty("mekwars.garrison.noEject", "true"));

	/**
	 * Replaces Princess's ejection path for a unit that still has a working weapon: a prone unit
	 * tries to stand, any other stays where it is.
	 */
	public static MovePath keepFighting(Princess bot, Entity unit, MovePath princessPath) {
		// Any path that doesn't end in EJECT, or any unit without a working weapon, keeps
		// Princess's path.
		if (!NO_EJECT || princessPath == null || unit == null || princessPath.getLastStep() == null
				|| princessPath.getLastStep().getType() != MoveStepType.EJECT
				|| !GarrisonTactics.hasWorkingWeapon(unit)) {
			return princessPath;
		}

		// A path with no steps leaves the unit where it is.
		final MovePath stay = new MovePath(bot.getGame(), unit);
		if (unit.isProne() && !unit.isImmobile()) {
			try {
				final MovePath up = new MovePath(bot.getGame(), unit);
				up.addStep(MoveStepType.GET_UP);
				// The get-up path is used only when it is legal; otherwise the unit stays put.
				if (up.isMoveLegal()) {
					MWLogger.infoLog("Garrison: " + unit.getDisplayName()
							+ " is down but still armed: it tries to stand instead of abandoning");
					return up;
				}
			} catch (RuntimeException ignore) {
				// No legal way back up: the stay below answers the question.
			}
		}
		MWLogger.infoLog("Garrison: " + unit.getDisplayName()
				+ " can't get away but is still armed: it stays and fights");
		return stay;
	}

	/**
	 * Fills the fire control state's firing order when it is empty: direct-fire units first,
	 * largest single hit first, then units that can fire missiles indirectly.
	 */
	public static void orderShooters(Princess bot) {
		if (!FIRE_ORDER) {
			return;
		}
		final FireControlState state = bot.getFireControlState();
		final Game game = bot.getGame();
		final GameTurn turn = game == null ? null : game.getTurn();
        if (state == null || turn == null) {
			return;
		}

		// This is the state's own list, so filling it here sets the order Princess uses.
		final LinkedList<Entity> ordered = state.getOrderedFiringEntities();
		// An order already set is kept.
        if (!ordered.isEmpty()) {
			return;
		}

		final FireControl fc = GarrisonTactics.basicFireControl(bot);
		final List<Entity> direct = new ArrayList<>();
		final List<Entity> indirect = new ArrayList<>();
        for (Entity e : game.getPlayerEntities(bot.getLocalPlayer(), true)) {
            if (!turn.isValidEntity(e, game)) {
                continue;
            }
            boolean idf = false;
            try {
                // A check that throws counts the unit as direct-fire.
                idf = fc != null && fc.entityCanIndirectFireMissile(state, e);
            } catch (Exception ex) {
                idf = false;
            }
            (idf ? indirect : direct).add(e);
        }
        if (direct.size() + indirect.size() == 0) {
			return;
		}
		// Sorted by largest single hit, biggest first; Collections.sort is stable, so equal units
		// keep the game's order.
		Collections.sort(direct, (a, b) -> Integer.compare(
				VolleyValue.largestHit(b), VolleyValue.largestHit(a)));
        ordered.addAll(direct);
        // Indirect-fire units follow the direct-fire ones, unsorted and in game order.
        ordered.addAll(indirect);
    }

	/**
	 * A unit that won't fight: crippled under forced withdrawal, or without firepower.
	 */
	public static boolean wontFight(Princess bot, Entity unit) {
		if (unit == null || unit instanceof EjectedCrew) {
			return false;
		}
		// Crippled counts only while the bot is under forced withdrawal.
		final boolean withdrawing = bot.getBehaviorSettings().isForcedWithdrawal()
				&& unit.isCrippled(true);
		// Firepower applies prone rules, so a prone Mek whose weapons all need it upright also
		// counts as not fighting.
		return withdrawing || GarrisonTactics.firepower(unit) <= 0;
	}
}

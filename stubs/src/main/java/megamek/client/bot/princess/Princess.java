/*
 * Plain stand-in for MegaMek's Princess bot: a client that plays its units by itself. It keeps its
 * fire controls and path rankers by type, ranks each unit's candidate moves with the Basic ranker,
 * plans fire with the Basic fire control in the live shooting order, picks kicks, and hands chat
 * to processChat. The game server stand-in calls the turn steps.
 */
package megamek.client.bot.princess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import megamek.client.Client;
import megamek.client.bot.PhysicalOption;
import megamek.common.ToHitData;
import megamek.common.actions.EntityAction;
import megamek.common.actions.KickAttackAction;
import megamek.common.actions.WeaponAttackAction;
import megamek.common.compute.Compute;
import megamek.common.event.GameListenerAdapter;
import megamek.common.event.player.GamePlayerChatEvent;
import megamek.common.game.GameTurn;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;
import megamek.common.units.Mek;

/**
 * The Princess bot.
 */
public class Princess extends Client {

    private final Map<FireControl.FireControlType, FireControl> fireControls = new HashMap<>();
    private final Map<PathRanker.PathRankerType, PathRanker> pathRankers = new HashMap<>();
    private final PathEnumerator pathEnumerator = new PathEnumerator();
    private final BotMemory memory = new BotMemory();
    private final FireControlState fireControlState = new FireControlState();
    private final UnitBehavior unitBehaviorTracker = new UnitBehavior();
    private final IHonorUtil honorUtil = new HonorUtil();
    private BehaviorSettings behaviorSettings = new BehaviorSettings();

    public Princess(String name, String host, int port) {
        super(name, host, port);
        game.addGameListener(new GameListenerAdapter() {
            @Override
            public void gamePlayerChat(GamePlayerChatEvent e) {
                processChat(e);
            }
        });
    }

    public BehaviorSettings getBehaviorSettings() {
        return behaviorSettings;
    }

    public void setBehaviorSettings(BehaviorSettings behaviorSettings) {
        this.behaviorSettings = behaviorSettings;
    }

    /** Works out every unit's candidate moves ahead of the movement phase. */
    public void startPrecognition() {
        for (Entity e : game.getEntitiesVector()) {
            pathEnumerator.recalculateMovesFor(game, e);
        }
    }

    public void initializeFireControls() {
        fireControls.put(FireControl.FireControlType.Basic, new FireControl(this));
    }

    public void initializePathRankers() {
        registerPathRanker(PathRanker.PathRankerType.Basic, new BasicPathRanker(this));
    }

    public void registerPathRanker(PathRanker.PathRankerType type, PathRanker ranker) {
        pathRankers.put(type, ranker);
    }

    public PathRanker getPathRanker(PathRanker.PathRankerType type) {
        return pathRankers.get(type);
    }

    public FireControl getFireControl(FireControl.FireControlType type) {
        return fireControls.get(type);
    }

    PathEnumerator getPathEnumerator() {
        return pathEnumerator;
    }

    public BotMemory getMemory() {
        return memory;
    }

    public FireControlState getFireControlState() {
        return fireControlState;
    }

    public UnitBehavior getUnitBehaviorTracker() {
        return unitBehaviorTracker;
    }

    public IHonorUtil getHonorUtil() {
        return honorUtil;
    }

    /** Units of players this bot's player is an enemy of. */
    public List<Entity> getEnemyEntities() {
        return game.getEntitiesVector().stream().filter(e -> e.getOwnerId() != getLocalPlayerNumber()
                && (getLocalPlayer() == null || getLocalPlayer().isEnemyOf(e.getOwner()))).toList();
    }

    public List<Entity> getEntitiesOwned() {
        return game.getEntitiesVector().stream().filter(e -> e.getOwnerId() == getLocalPlayerNumber()).toList();
    }

    /** Whether all this bot's units are withdrawing. */
    public boolean getFallBack() {
        return behaviorSettings.isForcedWithdrawal() && !getEntitiesOwned().isEmpty()
                && getEntitiesOwned().stream().allMatch(e -> e.isCrippled(true));
    }

    public int getMaxWeaponRange(Entity entity) {
        return getMaxWeaponRange(entity, false);
    }

    /** Longest long range of the unit's weapons that can fire. */
    public int getMaxWeaponRange(Entity entity, boolean airborneTarget) {
        return entity.getWeaponList().stream().filter(entity::canFire).mapToInt(w -> w.getType().getLongRange())
                .max().orElse(0);
    }

    /** The unit's best ranked candidate move, or standing still. */
    protected MovePath continueMovementFor(Entity entity) {
        pathEnumerator.recalculateMovesFor(game, entity);
        PathRanker ranker = pathRankers.get(PathRanker.PathRankerType.Basic);
        List<MovePath> paths = pathEnumerator.getUnitPaths().get(entity.getId());
        if (ranker == null || paths == null || paths.isEmpty()) {
            return new MovePath(game, entity);
        }
        TreeSet<RankedPath> ranked = ranker.rankPaths(paths, game, getMaxWeaponRange(entity), 0.5,
                getEnemyEntities(), getEntitiesOwned());
        return ranked.isEmpty() ? new MovePath(game, entity) : ranked.first().getPath();
    }

    /** Fires the first unit of the shooting order that may act now at the target its best plan picks. */
    protected void calculateFiringTurn() {
        GameTurn turn = getMyTurn();
        Entity shooter = fireControlState.getOrderedFiringEntities().stream()
                .filter(e -> turn != null && turn.isValidEntity(e, game)).findFirst()
                .orElse(game.getFirstEntity(turn));
        if (shooter == null) {
            return;
        }
        FireControl fc = fireControls.get(FireControl.FireControlType.Basic);
        FiringPlan best = null;
        boolean holdFire = behaviorSettings.isForcedWithdrawal() && shooter.isCrippled(true)
                && !memory.isAttackedWhileFleeing(shooter.getId());
        int maxHeat = shooter instanceof Mek ? shooter.getHeatCapacity() - shooter.getHeat() : Integer.MAX_VALUE;
        for (Entity enemy : getEnemyEntities()) {
            if (fc == null || holdFire || enemy.getPosition() == null || enemy.isDestroyed()) {
                continue;
            }
            FiringPlan plan = fc.guessBestFiringPlanUnderHeat(shooter, null, enemy, null, maxHeat, game);
            fc.applyTsmHeatIncentive(shooter, plan);
            best = (best == null || plan.getUtility() > best.getUtility()) ? plan : best;
        }
        Vector<EntityAction> attacks = new Vector<>();
        for (WeaponFireInfo shot : best == null ? new FiringPlan(null) : best) {
            attacks.add(new WeaponAttackAction(shooter.getId(), best.getTarget().getTargetType(),
                    best.getTarget().getId(), shooter.getEquipmentNum(shot.getWeapon())));
        }
        sendAttackData(shooter.getId(), attacks);
    }

    /** The acting unit's likeliest kick at an adjacent enemy, or an option of type NONE. */
    protected PhysicalOption calculatePhysicalTurn() {
        Entity attacker = game.getFirstEntity(getMyTurn());
        if (attacker == null) {
            return null;
        }
        PhysicalOption best = new PhysicalOption(attacker, null, 0, PhysicalOption.NONE, null);
        for (Entity enemy : getEnemyEntities()) {
            for (int leg = KickAttackAction.LEFT; leg <= KickAttackAction.RIGHT; leg++) {
                ToHitData toHit = KickAttackAction.toHit(game, attacker.getId(), enemy, leg);
                double expected = Compute.oddsAbove(toHit.getValue())
                        * KickAttackAction.getDamageFor(attacker, leg, enemy.isConventionalInfantry());
                if (expected > best.expectedDmg) {
                    best = new PhysicalOption(attacker, enemy, expected,
                            leg == KickAttackAction.LEFT ? PhysicalOption.KICK_LEFT : PhysicalOption.KICK_RIGHT, null);
                }
            }
        }
        return best;
    }

    /** Declares the unit's attacks to the game server; none is connected in this stand-in yet. */
    public void sendAttackData(int attackerId, Vector<EntityAction> attacks) {
    }

    /** Reacts to a chat line; the plain bot ignores chat. */
    protected void processChat(GamePlayerChatEvent ge) {
    }
}

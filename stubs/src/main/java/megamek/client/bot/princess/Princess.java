/*
 * Plain stand-in for MegaMek's Princess bot: a client that plays its units by itself. It keeps its
 * fire controls and path rankers by type and sets them up when the game starts; in its turns it
 * ranks the moving unit's candidate paths with the Basic ranker, plans fire with the Basic fire
 * control at the visible enemies in the live shooting order, and picks kicks. It greets on joining
 * and hands the game's chat to processChat.
 */
package megamek.client.bot.princess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import megamek.client.Client;
import megamek.client.bot.AIType;
import megamek.client.bot.Messages;
import megamek.client.bot.PhysicalOption;
import megamek.common.LosEffects;
import megamek.common.ToHitData;
import megamek.common.actions.EntityAction;
import megamek.common.actions.KickAttackAction;
import megamek.common.actions.WeaponAttackAction;
import megamek.common.compute.Compute;
import megamek.common.enums.GamePhase;
import megamek.common.event.GameListenerAdapter;
import megamek.common.event.GamePhaseChangeEvent;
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
    private BehaviorSettings behaviorSettings = BehaviorSettings.named(BehaviorSettings.DEFAULT);

    public Princess(String name, String host, int port) {
        super(name, host, port);
        game.addGameListener(new GameListenerAdapter() {
            @Override
            public void gamePlayerChat(GamePlayerChatEvent e) {
                processChat(e);
            }

            @Override
            public void gamePhaseChange(GamePhaseChangeEvent e) {
                // Set up at the game's start, after the subclasses' own fields; each firing phase
                // builds a new shooting order.
                if (e.getNewPhase() == GamePhase.DEPLOYMENT) {
                    initializeFireControls();
                    initializePathRankers();
                } else if (e.getNewPhase() == GamePhase.MOVEMENT) {
                    startPrecognition();
                } else if (e.getNewPhase() == GamePhase.FIRING) {
                    fireControlState.getOrderedFiringEntities().clear();
                }
            }
        });
    }

    /** Joins the hosted game and greets it. */
    @Override
    public boolean connect() {
        boolean joined = super.connect();
        if (joined) {
            sendChat(Messages.getString("BotClient.Hi",
                    new Object[] { Messages.getString("BotClient.aiType." + aiType().name()) }));
        }
        return joined;
    }

    /** The kind of bot this is. */
    protected AIType aiType() {
        return AIType.PRINCESS;
    }

    public BehaviorSettings getBehaviorSettings() {
        return behaviorSettings;
    }

    public void setBehaviorSettings(BehaviorSettings behaviorSettings) {
        this.behaviorSettings = behaviorSettings;
    }

    /** Works out the enemies' candidate moves ahead of the bot's moves; its own unit's are worked out as it moves. */
    public void startPrecognition() {
        for (Entity e : getEnemyEntities()) {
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
        return !getEntitiesOwned().isEmpty() && getEntitiesOwned().stream().allMatch(this::isWithdrawing);
    }

    /** Whether the unit is pulling out: crippled under forced withdrawal. */
    boolean isWithdrawing(Entity entity) {
        return behaviorSettings.isForcedWithdrawal() && entity.isCrippled(true);
    }

    public int getMaxWeaponRange(Entity entity) {
        return getMaxWeaponRange(entity, false);
    }

    /** Longest long range of the unit's weapons that can fire. */
    public int getMaxWeaponRange(Entity entity, boolean airborneTarget) {
        return entity.getWeaponList().stream().filter(entity::canFire).mapToInt(w -> w.getType().getLongRange())
                .max().orElse(0);
    }

    /** Plays the turn the game server gives: a move, the fire of one unit, or one unit's physical attack. */
    @Override
    public void takeTurn() {
        GamePhase phase = game.getPhase();
        if (phase == GamePhase.MOVEMENT) {
            sendMovementData(continueMovementFor(game.getFirstEntity(getMyTurn())));
        } else if (phase == GamePhase.FIRING) {
            calculateFiringTurn();
        } else if (phase == GamePhase.PHYSICAL) {
            PhysicalOption option = calculatePhysicalTurn();
            Vector<EntityAction> kick = new Vector<>();
            if (option != null && option.target != null
                    && (option.type == PhysicalOption.KICK_LEFT || option.type == PhysicalOption.KICK_RIGHT)) {
                kick.add(new KickAttackAction(option.attacker.getId(), option.target.getId(),
                        option.type == PhysicalOption.KICK_LEFT ? KickAttackAction.LEFT : KickAttackAction.RIGHT));
            }
            Entity attacker = option != null ? option.attacker : game.getFirstEntity(getMyTurn());
            if (attacker != null) {
                sendAttackData(attacker.getId(), kick);
            }
        }
    }

    /** The unit's best ranked candidate move, or standing still. */
    protected MovePath continueMovementFor(Entity entity) {
        if (entity == null) {
            return null;
        }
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

    /**
     * Fires the first unit of the shooting order that may act now at the visible enemy its best plan
     * picks; a crippled unit under forced withdrawal holds fire unless it is remembered as attacked
     * while fleeing.
     */
    protected void calculateFiringTurn() {
        GameTurn turn = getMyTurn();
        Entity shooter = fireControlState.getOrderedFiringEntities().stream()
                .filter(e -> turn != null && turn.isValidEntity(e, game)).findFirst()
                .orElse(game.getFirstEntity(turn));
        if (shooter == null) {
            return;
        }
        fireControlState.getOrderedFiringEntities().remove(shooter);
        FireControl fc = fireControls.get(FireControl.FireControlType.Basic);
        boolean holdFire = isWithdrawing(shooter) && !memory.isAttackedWhileFleeing(shooter.getId());
        int maxHeat = shooter instanceof Mek ? shooter.getHeatCapacity() - shooter.getHeat() : Integer.MAX_VALUE;
        FiringPlan best = null;
        for (Entity enemy : fc == null || holdFire ? List.<Entity>of() : getEnemyEntities()) {
            if (enemy.getPosition() == null || enemy.isDestroyed()
                    || !LosEffects.calculateLOS(game, shooter, enemy, shooter.getPosition(), enemy.getPosition(),
                            false).canSee()) {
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

    /** The acting unit's likeliest kick at an adjacent enemy, or null when it has none. */
    protected PhysicalOption calculatePhysicalTurn() {
        Entity attacker = game.getFirstEntity(getMyTurn());
        PhysicalOption best = null;
        for (Entity enemy : attacker == null ? List.<Entity>of() : getEnemyEntities()) {
            for (int leg = KickAttackAction.LEFT; leg <= KickAttackAction.RIGHT; leg++) {
                ToHitData toHit = KickAttackAction.toHit(game, attacker.getId(), enemy, leg);
                double expected = Compute.oddsAbove(toHit.getValue())
                        * KickAttackAction.getDamageFor(attacker, leg, enemy.isConventionalInfantry());
                if (expected > (best == null ? 0 : best.expectedDmg)) {
                    best = new PhysicalOption(attacker, enemy, expected,
                            leg == KickAttackAction.LEFT ? PhysicalOption.KICK_LEFT : PhysicalOption.KICK_RIGHT, null);
                }
            }
        }
        return best;
    }

    /** Reacts to a chat line; the plain bot ignores chat. */
    protected void processChat(GamePlayerChatEvent ge) {
    }
}

/*
 * A Princess bot for garrison games that keeps the garrison's settings and helpers and hooks them
 * into Princess's turn steps. Setters keep chat concession rules, caution percentages, move
 * scoring, exchange variant and greeting in volatile fields, so other threads can change them. The
 * ground path ranker installed at start-up is kept; the caution, tactics and exchange are reached
 * through it and read null until it exists. Movement, firing, physical attacks, declared attacks
 * and outgoing chat each pass through garrison helpers before or after Princess's own logic.
 */
package common.campaign;

import java.util.Vector;
import java.util.function.Predicate;

import megamek.client.bot.PhysicalOption;
import megamek.client.bot.princess.BasicPathRanker;
import megamek.client.bot.princess.BehaviorSettings;
import megamek.client.bot.princess.IHonorUtil;
import megamek.client.bot.princess.PathRanker;
import megamek.client.bot.princess.Princess;
import megamek.common.actions.EntityAction;
import megamek.common.event.player.GamePlayerChatEvent;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;

import org.apache.logging.log4j.Level;

/**
 * Garrison-mode subclass of {@link Princess}. The garrison's behavioral overrides live here: chat
 * handling, move scoring, path ranking, fire control, turn order, physical attacks and the round's plan.
 */
public class GarrisonPrincess extends Princess implements GarrisonBot {

    /**
     * Read afresh by processChat for every chat message.
     */
    private volatile Predicate<String> concedesTo = GarrisonChat.NOBODY;

    private volatile int unmovedEnemyCaution = DEFAULT_UNMOVED_ENEMY_CAUTION;

    private volatile int unmovedEnemyFrontFire = DEFAULT_UNMOVED_ENEMY_FRONT_FIRE;

    /**
     * Setting null selects PRINCESS scoring, not this starting value.
     */
    private volatile GarrisonMoveScoring moveScoring = GarrisonMoveScoring.DEFAULT;

    /** The exchange variant to use, or null for the default. */
    private volatile String exchangeVariant = null;

    /** The greeting this bot may send to chat, or null when none is configured. */
    private volatile String greeting = null;

    /** the ground path ranker, once installed: the caution, tactics and exchange are read from it */
    private volatile GarrisonPathRanker ground = null;

    // the garrison's honor rules, used in place of Princess's own
    private final IHonorUtil honor = new GarrisonHonor();

    /** the round's plan: focus target and posture */
    private final GarrisonPlan plan = new GarrisonPlan(this);

    /** the per-round target sharing between this bot's shooters */
    private final GarrisonDrop drop = new GarrisonDrop(this);

    public GarrisonPrincess(final String name, final String host, final int port,
            final BehaviorSettings behavior) {
        // GarrisonChat set-up runs once Princess's constructor is done and gets the behavior
        // settings, which are not handed to super.
        super(name, host, port);
        GarrisonChat.setUp(this, behavior);
    }

    @Override
    public void setConcedesTo(final Predicate<String> concedesTo) {
        this.concedesTo = GarrisonChat.orNobody(concedesTo);
    }

    @Override
    public void setUnmovedEnemyCaution(final int percent) {
        // Stored only after GarrisonBot.cautionPercent has processed the value; the front-fire
        // setter does the same.
        unmovedEnemyCaution = GarrisonBot.cautionPercent(percent);
    }

    @Override
    public int getUnmovedEnemyCaution() {
        return unmovedEnemyCaution;
    }

    @Override
    public void setMoveScoring(final GarrisonMoveScoring scoring) {
        moveScoring = (scoring == null) ? GarrisonMoveScoring.PRINCESS : scoring;
    }

    @Override
    public void setExchangeVariant(final String variant) {
        // Blank or whitespace-only names mean the default; others are kept trimmed, so " x "
        // becomes "x".
        exchangeVariant = ((variant == null) || variant.trim().isEmpty()) ? null : variant.trim();
    }

    @Override
    public String exchangeVariant() {
        return exchangeVariant;
    }

    @Override
    public GarrisonMoveScoring getMoveScoring() {
        return moveScoring;
    }

    @Override
    public void setUnmovedEnemyFrontFire(final int percent) {
        unmovedEnemyFrontFire = GarrisonBot.cautionPercent(percent);
    }

    @Override
    public int getUnmovedEnemyFrontFire() {
        return unmovedEnemyFrontFire;
    }

    @Override
    public UnmovedEnemyCaution unmovedEnemyCaution() {
        // Read once into a local so a concurrent install cannot change it between the null check
        // and the call.
        final GarrisonPathRanker r = ground;
        return (r == null) ? null : r.caution();
    }

    @Override
    public BasicPathRanker groundPathRanker() {
        return ground;
    }

    @Override
    public GarrisonTactics tactics() {
        final GarrisonPathRanker r = ground;
        return (r == null) ? null : r.tactics();
    }

    @Override
    public GarrisonPlan plan() {
        return plan;
    }

    @Override
    public GarrisonDrop drop() {
        return drop;
    }

    @Override
    public void sendAttackData(final int aen, final Vector<EntityAction> attacks) {
        // Declared attacks are first passed through the round's target sharing; drop can be null
        // only while Princess's constructor runs, because this class's fields are assigned after
        // it returns.
        super.sendAttackData(aen, (drop != null) ? drop.declared(aen, attacks) : attacks);
    }

    @Override
    public IHonorUtil getHonorUtil() {
        return (honor != null) ? honor : super.getHonorUtil();
    }

    /** Installs the garrison fire control after Princess's own. */
    @Override
    public void initializeFireControls() {
        // Princess's set-up runs first, and the garrison fire control is installed after it.
        super.initializeFireControls();
        GarrisonTactics.installFireControl(this);
    }

    /** Registers the garrison ground path ranker as the basic ranker and keeps it for later lookups. */
    @Override
    public void initializePathRankers() {
        super.initializePathRankers();
        // Caution is passed as a getter, so later setUnmovedEnemyCaution calls reach the ranker
        // without reinstalling it.
        GarrisonPathRanker ranker = new GarrisonPathRanker(this,
                this::getUnmovedEnemyCaution);
        // Takes the Basic slot Princess has just filled; until then unmovedEnemyCaution(),
        // tactics() and groundPathRanker() return null.
        registerPathRanker(PathRanker.PathRankerType.Basic, ranker);
        ground = ranker;
    }

    /**
     * Moves the unit the garrison's turn order picks in place of the one offered, and passes
     * Princess's path for it through the turn order's keep-fighting check.
     */
    @Override
    protected MovePath continueMovementFor(final Entity entity) {
        // The unit moved can differ from the one offered, and Princess's path is computed for the
        // chosen unit.
        final Entity mover = GarrisonTurnOrder.unitToMove(this, entity);
        return GarrisonTurnOrder.keepFighting(this, mover, super.continueMovementFor(mover));
    }

    /**
     * Princess's physical attack, replaced by the exchange's better kick when it offers one; any
     * failure falls back to Princess's choice.
     */
    @Override
    protected PhysicalOption calculatePhysicalTurn() {
        final PhysicalOption stock = super.calculatePhysicalTurn();
        // Without a stock option there is nothing to improve, so no kick is looked for.
        if (stock == null) {
            return null;
        }
        try {
            // Before the ranker is installed there is no exchange and the stock option is used.
            final GarrisonExchange x = (ground == null) ? null : ground.exchange();
            final PhysicalOption kick = (x == null) ? null : x.betterKick(
                    game.getFirstEntity(getMyTurn()), game, stock);
            return (kick != null) ? kick : stock;
        } catch (final Exception e) {
            // Any exception from the exchange keeps Princess's option instead of losing the
            // physical attack.
            return stock;
        }
    }

    @Override
    protected void calculateFiringTurn() {
        // the round's target sharing, prepared before any shooter chooses
        drop.prepare();
        // the order this side's units shoot in
        GarrisonTurnOrder.orderShooters(this);
        // Princess's own firing turn, run through the turn order's withdrawal handling
        GarrisonTurnOrder.fireWhileWithdrawing(this, () -> super.calculateFiringTurn());
    }

    /** name of the side whose message claims the victory, or null if none does */
    public static String victoryDeclaredBy(final String chat) {
        return GarrisonChat.victoryDeclaredBy(chat);
    }

    /** what of {@code chat} may be said given the configured greeting, or null */
    public static String saidInChat(final String chat, final String sentence) {
        return GarrisonChat.said(chat, sentence);
    }

    /** name of the side whose message offers surrender, or null if none does */
    public static String surrenderOfferedBy(final String chat) {
        return GarrisonChat.surrenderOfferedBy(chat);
    }

    /** hands every chat message to the garrison's chat handling */
    protected void processChat(final GamePlayerChatEvent ge) {
        // Handed on with the concession rule read at the moment the message arrives.
        GarrisonChat.onChat(this, ge.getMessage(), concedesTo);
    }

    @Override
    public void setGreeting(final String greeting) {
        this.greeting = greeting;
    }

    @Override
    public String greeting() {
        return greeting;
    }

    /** Sends only what the garrison's chat filter lets through for the configured greeting. */
    @Override
    public void sendChat(final String message) {
        // When the filter returns null nothing is sent; the greeting is passed as it is, null
        // included.
        final String said = GarrisonChat.said(message, greeting);
        if (said != null) {
            super.sendChat(said);
        }
    }

    public void sendChat(final String message, final Level lvl) {
        // chat sent with a log level is dropped
    }
}

/*
 * Runs the Caspar bot with the garrison's changes. Its settings sit in volatile fields, so a
 * change made on one thread is seen on another. Its ranker and tactics are created when the base
 * class initializes path rankers, and each turn phase passes through the garrison helpers.
 * Movement goes through GarrisonTurnOrder. Firing first prepares the drop and orders the shooters,
 * a physical attack may be swapped for a better kick from the exchange, and the drop filters
 * declared attacks before they are sent. Chat in both directions passes through GarrisonChat.
 */
package common.campaign;

import java.util.Vector;
import java.util.function.Predicate;

import megamek.client.bot.PhysicalOption;
import megamek.client.bot.caspar.Caspar;
import megamek.client.bot.princess.BasicPathRanker;
import megamek.client.bot.princess.BehaviorSettings;
import megamek.client.bot.princess.IHonorUtil;
import megamek.client.bot.princess.PathRanker;
import megamek.common.actions.EntityAction;
import megamek.common.event.player.GamePlayerChatEvent;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;

import org.apache.logging.log4j.Level;

/**
 * {@linkplain Caspar Caspar} playing an operation's garrison; see {@link GarrisonBot}.
 */
public class GarrisonCaspar extends Caspar implements GarrisonBot {

	/** who the bot concedes to; nobody by default. */
	private volatile Predicate<String> concedesTo = GarrisonChat.NOBODY;

	/** how much an unmoved enemy is feared, in percent. */
	private volatile int unmovedEnemyCaution = DEFAULT_UNMOVED_ENEMY_CAUTION;

	/** how much of an unmoved enemy's fire is assumed on our front, in percent. */
	private volatile int unmovedEnemyFrontFire = DEFAULT_UNMOVED_ENEMY_FRONT_FIRE;

	/** how moves are scored. */
	private volatile GarrisonMoveScoring moveScoring = GarrisonMoveScoring.DEFAULT;

	/** the exchange variant in force, or {@code null}. */
	private volatile String exchangeVariant = null;

	/** our own words to open with, or {@code null} for MegaMek's. */
	private volatile String greeting = null;

	/** the ground path ranker, once set up. */
	private volatile GarrisonMutualSupportPathRanker ground = null;

	/**
	 * Field initializers run only after the superclass constructor returns, so honor, plan and
	 * drop are still null during any call the base constructor makes.
	 */
	private final IHonorUtil honor = new GarrisonHonor();

	/**
	 * plan and drop are each given this bot once and then kept for the bot's lifetime.
	 */
	private final GarrisonPlan plan = new GarrisonPlan(this);

	private final GarrisonDrop drop = new GarrisonDrop(this);

	public GarrisonCaspar(String name, String host, int port,
			BehaviorSettings behavior) {
		super(name, host, port);
		// Applies the behaviour settings and starts precognition only after the base client has
		// been built.
		GarrisonChat.setUp(this, behavior);
	}

	@Override
	public void setConcedesTo(Predicate<String> concedesTo) {
		// Null is stored as nobody, so processChat can always call test.
		this.concedesTo = GarrisonChat.orNobody(concedesTo);
	}

	@Override
	public void setUnmovedEnemyCaution(int percent) {
		// Stored clamped to 0..1000.
		unmovedEnemyCaution = GarrisonBot.cautionPercent(percent);
	}

	@Override
	public int getUnmovedEnemyCaution() {
		return unmovedEnemyCaution;
	}

	/**
	 * A null here falls back to PRINCESS scoring, while a new bot starts at DEFAULT.
	 */
	@Override
	public void setMoveScoring(GarrisonMoveScoring scoring) {
		// Never null past the setter.
		moveScoring = (scoring != null) ? scoring : GarrisonMoveScoring.PRINCESS;
	}

	@Override
	public void setExchangeVariant(String variant) {
		// Null and blank both mean no variant, and any other value is stored trimmed, so " x " is
		// kept as "x".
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
	public void setUnmovedEnemyFrontFire(int percent) {
		unmovedEnemyFrontFire = GarrisonBot.cautionPercent(percent);
	}

	@Override
	public int getUnmovedEnemyFrontFire() {
		return unmovedEnemyFrontFire;
	}

	@Override
	public UnmovedEnemyCaution unmovedEnemyCaution() {
		// The ranker is absent until the path rankers are initialised.
		GarrisonMutualSupportPathRanker r = ground;
		// Reads the field once into r, so the null check and the call use the same ranker even if
		// it is replaced in between.
		return (r != null) ? r.caution() : null;
	}

	@Override
	public BasicPathRanker groundPathRanker() {
		return ground;
	}

	@Override
	public GarrisonTactics tactics() {
		// Same single read of the field as in unmovedEnemyCaution.
		GarrisonMutualSupportPathRanker r = ground;
		return (r != null) ? r.tactics() : null;
	}

	@Override
	public GarrisonPlan plan() {
		return plan;
	}

	@Override
	public GarrisonDrop drop() {
		return drop;
	}

	/**
	 * Sends the attacks as filtered by the drop.
	 */
	@Override
	public void sendAttackData(int aen, Vector<EntityAction> attacks) {
		// The null check covers calls made before field initialization; such attacks pass through
		// unfiltered.
		super.sendAttackData(aen, (drop != null) ? drop.declared(aen, attacks) : attacks);
	}

	@Override
	public IHonorUtil getHonorUtil() {
		// honor is null while the superclass constructor runs, so the base class's honor util is
		// used until the field is set.
		return (honor != null) ? honor : super.getHonorUtil();
	}

	@Override
	public void initializeFireControls() {
		super.initializeFireControls();
		// Runs after the base set-up, so the garrison fire control is installed on top of it.
		GarrisonTactics.installFireControl(this);
	}

	@Override
	public void initializePathRankers() {
		// The base rankers must exist first. The garrison ranker then takes the Basic slot, and
		// because it reads caution through the getUnmovedEnemyCaution supplier it sees later
		// changes.
		super.initializePathRankers();
		// Replaces the basic ranker with the garrison's own.
		final GarrisonMutualSupportPathRanker ranker = new GarrisonMutualSupportPathRanker(this,
				this::getUnmovedEnemyCaution);
		registerPathRanker(PathRanker.PathRankerType.Basic, ranker);
		// ground is assigned last, so the ranker, caution and tactics getters return null until a
		// ranker is registered.
		ground = ranker;
	}

	@Override
	protected MovePath continueMovementFor(Entity entity) {
		// The turn order may pick a different unit from the one offered. The base move is computed
		// for that unit, and keepFighting then gets the chance to replace it.
		final Entity mover = GarrisonTurnOrder.unitToMove(this, entity);
		return GarrisonTurnOrder.keepFighting(this, mover, super.continueMovementFor(mover));
	}

	@Override
	protected PhysicalOption calculatePhysicalTurn() {
		final PhysicalOption stock = super.calculatePhysicalTurn();
		// With no stock option there is nothing to improve, so null goes back unchanged.
		if (stock == null) {
			return null;
		}
		try {
			final GarrisonExchange x = (ground != null) ? ground.exchange() : null;
			// A better kick, if the exchange finds one, replaces the stock choice.
			final PhysicalOption kick = (x != null)
					? x.betterKick(game.getFirstEntity(getMyTurn()), game, stock) : null;
			return (kick != null) ? kick : stock;
		} catch (Exception ex) {
			// Any failure falls back to the stock choice.
			return stock;
		}
	}

	@Override
	protected void calculateFiringTurn() {
		// The drop must be prepared before the base firing calculation, because the attacks it
		// produces reach sendAttackData and are filtered there.
		drop.prepare();
		GarrisonTurnOrder.orderShooters(this);
		// The base firing turn runs inside fireWhileWithdrawing, which wraps it rather than
		// replacing it.
		GarrisonTurnOrder.fireWhileWithdrawing(this, () -> super.calculateFiringTurn());
	}

	/** Hands incoming chat to {@link GarrisonChat}. */
	protected void processChat(GamePlayerChatEvent ge) {
		// Each chat event is tested against whichever concession predicate is current at that
		// moment.
		GarrisonChat.onChat(this, ge.getMessage(), concedesTo);
	}

	@Override
	public void setGreeting(String greeting) {
		// Stored as given; GarrisonChat.said skips a blank or command greeting when the time comes
		// to send.
		this.greeting = greeting;
	}

	@Override
	public String greeting() {
		return greeting;
	}

	@Override
	public void sendChat(String message) {
		// Only commands and the greeting get through.
		final String said = GarrisonChat.said(message, greeting);
		// A null from said means the message is dropped, so nothing reaches the server.
		if (said != null) {
			super.sendChat(said);
		}
	}

	// Chat with a log level is never sent.
	public void sendChat(String message, Level level) {
	}
}

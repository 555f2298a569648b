/*
 * Plain stand-in for MegaMek's BehaviorSettings: how a Princess bot behaves - forced withdrawal,
 * bravery, hyper-aggression and the units it must not shoot at - and the named behaviours a bot
 * can be given: DEFAULT, BERSERK, COWARDLY, ESCAPE and HOLD.
 */
package megamek.client.bot.princess;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A bot's behaviour.
 */
public class BehaviorSettings {

    public static final String DEFAULT = "DEFAULT";
    public static final String BERSERK = "BERSERK";
    public static final String COWARDLY = "COWARDLY";
    public static final String ESCAPE = "ESCAPE";
    public static final String HOLD = "HOLD";

    private final String name;
    private boolean forcedWithdrawal;
    private double braveryValue;
    private double hyperAggressionValue;
    private final Set<Integer> ignoredUnitTargets = new HashSet<>();

    public BehaviorSettings(String name, boolean forcedWithdrawal, double bravery, double hyperAggression) {
        this.name = name;
        this.forcedWithdrawal = forcedWithdrawal;
        braveryValue = bravery;
        hyperAggressionValue = hyperAggression;
    }

    /** A fresh copy of the named behaviour (any case), or null for an unknown name. */
    public static BehaviorSettings named(String name) {
        return switch (name == null ? "" : name.trim().toUpperCase(Locale.ROOT)) {
            case DEFAULT -> new BehaviorSettings(DEFAULT, true, 1.5, 1.0);
            case BERSERK -> new BehaviorSettings(BERSERK, false, 3.0, 2.5);
            case COWARDLY -> new BehaviorSettings(COWARDLY, true, 0.5, 0.3);
            case ESCAPE -> new BehaviorSettings(ESCAPE, true, 0.2, 0.0);
            case HOLD -> new BehaviorSettings(HOLD, true, 1.5, 0.2);
            default -> null;
        };
    }

    public String getName() {
        return name;
    }

    public boolean isForcedWithdrawal() {
        return forcedWithdrawal;
    }

    public void setForcedWithdrawal(boolean forcedWithdrawal) {
        this.forcedWithdrawal = forcedWithdrawal;
    }

    /** Weight of damage dealt against damage taken. */
    public double getBraveryValue() {
        return braveryValue;
    }

    /** Weight of closing in on the enemy. */
    public double getHyperAggressionValue() {
        return hyperAggressionValue;
    }

    /** Ids of units never to be targeted (mutable). */
    public Set<Integer> getIgnoredUnitTargets() {
        return ignoredUnitTargets;
    }
}

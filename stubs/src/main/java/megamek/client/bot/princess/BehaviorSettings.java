/*
 * Plain stand-in for MegaMek's BehaviorSettings: how a Princess bot behaves - forced withdrawal,
 * bravery, hyper-aggression and the units it must not shoot at.
 */
package megamek.client.bot.princess;

import java.util.HashSet;
import java.util.Set;

/**
 * A bot's behaviour.
 */
public class BehaviorSettings {

    private boolean forcedWithdrawal = true;
    private double braveryValue = 1.5;
    private double hyperAggressionValue = 1.0;
    private final Set<Integer> ignoredUnitTargets = new HashSet<>();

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

    public void setBraveryValue(double braveryValue) {
        this.braveryValue = braveryValue;
    }

    /** Weight of closing in on the enemy. */
    public double getHyperAggressionValue() {
        return hyperAggressionValue;
    }

    public void setHyperAggressionValue(double hyperAggressionValue) {
        this.hyperAggressionValue = hyperAggressionValue;
    }

    /** Ids of units never to be targeted (mutable). */
    public Set<Integer> getIgnoredUnitTargets() {
        return ignoredUnitTargets;
    }
}

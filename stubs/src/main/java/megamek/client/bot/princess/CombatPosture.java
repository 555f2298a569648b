/*
 * Plain stand-in for MegaMek's CombatPosture: a bot unit's stance this round.
 */
package megamek.client.bot.princess;

/**
 * A combat stance.
 */
public enum CombatPosture {
    DEFEND, ENGAGE, ATTACK
}

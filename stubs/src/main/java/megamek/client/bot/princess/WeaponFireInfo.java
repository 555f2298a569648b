/*
 * Plain stand-in for MegaMek's WeaponFireInfo: one weapon's shot in a firing plan, with its ammo,
 * to-hit number and expected damage.
 */
package megamek.client.bot.princess;

import megamek.common.ToHitData;
import megamek.common.equipment.AmmoMounted;
import megamek.common.equipment.WeaponMounted;

/**
 * A planned shot.
 */
public class WeaponFireInfo {

    private final WeaponMounted weapon;
    private final AmmoMounted ammo;
    private final ToHitData toHit;
    private final double expectedDamage;

    public WeaponFireInfo(WeaponMounted weapon, AmmoMounted ammo, ToHitData toHit, double expectedDamage) {
        this.weapon = weapon;
        this.ammo = ammo;
        this.toHit = toHit;
        this.expectedDamage = expectedDamage;
    }

    public WeaponMounted getWeapon() {
        return weapon;
    }

    public AmmoMounted getAmmo() {
        return ammo;
    }

    public ToHitData getToHit() {
        return toHit;
    }

    public double getExpectedDamage() {
        return expectedDamage;
    }
}

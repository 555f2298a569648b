/*
 * Plain stand-in for MegaMek's UnitToolTip: HTML rows about a unit - owner and id, weight,
 * movement, armour and structure, heat and weapons.
 */
package megamek.client.ui.clientGUI.tooltip;

import megamek.common.Player;
import megamek.common.equipment.WeaponMounted;
import megamek.common.units.Entity;
import megamek.common.units.Mek;

/**
 * Unit tooltips.
 */
public final class UnitToolTip {

    private UnitToolTip() {
    }

    /** Table rows about the unit, the owner row first. */
    public static StringBuilder getEntityTipUnitDisplay(Entity entity, Player viewer) {
        // This stub never reads the viewer, so every player gets the same rows; MegaMek's tooltip
        // uses the viewing player to decide what it shows about the unit.
        StringBuilder sb = new StringBuilder();
        Player owner = entity.getOwner();
        sb.append("<TR><TD><FONT color='#8080ff'>").append(owner == null ? "" : owner.getName())
                .append("<FONT color='#a0a0a0'> [ID: ").append(entity.getId()).append("]</FONT></FONT></TD></TR>");
        row(sb, (int) entity.getWeight() + " tons, MP " + entity.getWalkMP() + "/" + entity.getRunMP() + "/"
                + entity.getJumpMP());
        row(sb, "Armor " + entity.getTotalArmor() + "/" + entity.getTotalOArmor() + ", structure "
                + entity.getTotalInternal() + "/" + entity.getTotalOInternal());
        if (entity instanceof Mek) {
            row(sb, "Heat " + entity.getHeat() + " (sinks " + entity.getHeatCapacity() + ")");
        }
        for (WeaponMounted w : entity.getWeaponList()) {
            row(sb, w.getName() + " [" + entity.getLocationAbbr(w.getLocation()) + "]"
                    + (entity.canFire(w) ? "" : " (out of action)"));
        }
        return sb;
    }

    private static void row(StringBuilder sb, String text) {
        sb.append("<TR><TD>").append(text).append("</TD></TR>");
    }

    public static String wrapWithHTML(String text) {
        return "<HTML>" + text + "</HTML>";
    }
}

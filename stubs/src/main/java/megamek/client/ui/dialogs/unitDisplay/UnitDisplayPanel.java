/*
 * Plain stand-in for MegaMek's UnitDisplayPanel: shows one unit under a title, in tabs - summary,
 * pilot, armour, weapons, systems and extras - each filled by its displayMek.
 */
package megamek.client.ui.dialogs.unitDisplay;

import java.awt.BorderLayout;
import java.util.function.Function;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import megamek.client.ui.clientGUI.ClientGUI;
import megamek.client.ui.clientGUI.tooltip.PilotToolTip;
import megamek.client.ui.clientGUI.tooltip.UnitToolTip;
import megamek.client.ui.util.MegaMekController;
import megamek.common.CriticalSlot;
import megamek.common.equipment.AmmoMounted;
import megamek.common.equipment.WeaponMounted;
import megamek.common.equipment.WeaponType;
import megamek.common.units.Entity;
import megamek.common.units.Mek;

/**
 * A unit display.
 */
public class UnitDisplayPanel extends JPanel {

    /** A tab showing the unit as HTML. */
    public static class TextTab extends JPanel {
        private final JLabel text = new JLabel();
        private final Function<Entity, String> render;

        TextTab(Function<Entity, String> render) {
            super(new BorderLayout());
            this.render = render;
            text.setVerticalAlignment(SwingConstants.TOP);
            add(new JScrollPane(text), BorderLayout.CENTER);
        }

        public void displayMek(Entity entity) {
            text.setText(UnitToolTip.wrapWithHTML(render.apply(entity)));
        }
    }

    /** The summary tab: the unit's tooltip rows. */
    public static class SummaryTab extends JPanel {
        private final JLabel unitInfo = new JLabel();
        private final JPanel contentPanel = new JPanel(new BorderLayout());

        SummaryTab() {
            super(new BorderLayout());
            unitInfo.setVerticalAlignment(SwingConstants.TOP);
            contentPanel.add(unitInfo, BorderLayout.NORTH);
            add(new JScrollPane(contentPanel), BorderLayout.CENTER);
        }

        public void displayMek(Entity entity) {
            unitInfo.setText(UnitToolTip.wrapWithHTML("<TABLE>" + UnitToolTip.getEntityTipUnitDisplay(entity,
                    entity.getOwner()) + "</TABLE>"));
        }
    }

    private final ClientGUI clientgui;
    private final JLabel labTitle = new JLabel();
    private final SummaryTab mPan = new SummaryTab();
    private final TextTab pPan = new TextTab(e -> PilotToolTip.getPilotTipDetailed(e, false) + "<BR>"
            + PilotToolTip.getCrewAdvantages(e, true));
    private final TextTab aPan = new TextTab(UnitDisplayPanel::armor);
    private final TextTab wPan = new TextTab(UnitDisplayPanel::weapons);
    private final TextTab sPan = new TextTab(UnitDisplayPanel::systems);
    private final TextTab ePan = new TextTab(e -> "Walk/run/jump MP " + e.getWalkMP() + "/" + e.getRunMP() + "/"
            + e.getJumpMP() + "<BR>Heat " + e.getHeat() + ", sinks " + e.getHeatCapacity() + "<BR>BV "
            + e.calculateBattleValue(false, false));
    private Entity currentEntity;

    public UnitDisplayPanel(ClientGUI clientgui) {
        this(clientgui, null);
    }

    public UnitDisplayPanel(ClientGUI clientgui, MegaMekController controller) {
        // This stub ignores the controller, so no keyboard command switches tabs or units;
        // MegaMek's panel registers its keyboard commands with the controller when one is given.
        super(new BorderLayout());
        this.clientgui = clientgui;
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Summary", mPan);
        tabs.addTab("Pilot", pPan);
        tabs.addTab("Armor", aPan);
        tabs.addTab("Weapons", wPan);
        tabs.addTab("Systems", sPan);
        tabs.addTab("Extras", ePan);
        add(labTitle, BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
    }

    protected ClientGUI getClientGUI() {
        return clientgui;
    }

    protected Entity getCurrentEntity() {
        return currentEntity;
    }

    /** Shows that unit. */
    public void displayEntity(Entity entity) {
        currentEntity = entity;
        updateDisplay();
    }

    protected void updateDisplay() {
        if (currentEntity == null) {
            return;
        }
        labTitle.setText(currentEntity.getShortName());
        mPan.displayMek(currentEntity);
        for (TextTab tab : new TextTab[] { pPan, aPan, wPan, sPan, ePan }) {
            tab.displayMek(currentEntity);
        }
    }

    private static String armor(Entity e) {
        StringBuilder sb = new StringBuilder("<TABLE><TR><TH>Loc</TH><TH>Armor</TH><TH>Rear</TH><TH>Structure</TH></TR>");
        for (int loc = 0; loc < e.locations(); loc++) {
            sb.append("<TR><TD>").append(e.getLocationAbbr(loc)).append("</TD><TD>").append(e.getArmor(loc))
                    .append('/').append(e.getOArmor(loc)).append("</TD><TD>")
                    .append(e.hasRearArmor(loc) ? e.getArmor(loc, true) + "/" + e.getOArmor(loc, true) : "")
                    .append("</TD><TD>").append(e.getInternal(loc)).append('/').append(e.getOInternal(loc))
                    .append("</TD></TR>");
        }
        return sb.append("</TABLE>").toString();
    }

    private static String weapons(Entity e) {
        StringBuilder sb = new StringBuilder("<TABLE><TR><TH>Weapon</TH><TH>Loc</TH><TH>Heat</TH><TH>Dmg</TH>"
                + "<TH>Range</TH><TH>Ammo</TH></TR>");
        for (WeaponMounted w : e.getWeaponList()) {
            WeaponType t = w.getType();
            AmmoMounted ammo = w.getLinkedAmmo();
            sb.append("<TR><TD>").append(w.getName()).append(w.isCrippled() ? " (x)" : "").append("</TD><TD>")
                    .append(e.getLocationAbbr(w.getLocation())).append(w.isRearMounted() ? " (R)" : "")
                    .append("</TD><TD>").append(t.getHeat()).append("</TD><TD>")
                    .append(t.getDamage() == WeaponType.DAMAGE_BY_CLUSTERTABLE ? "cluster" : t.getDamage())
                    .append("</TD><TD>").append(t.getShortRange()).append('/').append(t.getMediumRange()).append('/')
                    .append(t.getLongRange()).append("</TD><TD>")
                    .append(ammo == null ? "" : ammo.getUsableShotsLeft()).append("</TD></TR>");
        }
        return sb.append("</TABLE>").toString();
    }

    private static String systems(Entity e) {
        StringBuilder sb = new StringBuilder();
        for (int loc = 0; loc < e.locations(); loc++) {
            sb.append("<B>").append(e.getLocationAbbr(loc)).append("</B>: ");
            for (int slot = 0; slot < e.getNumberOfCriticalSlots(loc); slot++) {
                CriticalSlot cs = e.getCritical(loc, slot);
                String name = cs == null ? "-" : cs.getMount() != null ? cs.getMount().getName()
                        : Mek.getSystemName(cs.getIndex());
                sb.append(slot == 0 ? "" : ", ").append(cs != null && cs.isDestroyed() ? "<S>" + name + "</S>" : name);
            }
            sb.append("<BR>");
        }
        return sb.toString();
    }
}

/*
 * Shows a modal dialog that lets a player spend one recon point on an attack, and returns the
 * resulting order. ask turns away planets with no orderable map types, reads the DisableWeather
 * server setting, then blocks on setVisible until Use or Cancel hides the dialog, and reads the
 * order field. Picks owns the two combo boxes. The map box lists each entry with its share of the
 * planet. Changing it rebuilds the conditions box for that entry's terrain and then calls the
 * refilled hook, which the dialog points at pack.
 */
package client.gui.dialog;

import client.MWClient;

import common.AdvancedTerrain;
import common.Continent;
import common.Planet;
import common.campaign.ClimateOdds;
import common.campaign.ReconOrder;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks how to spend a recon point on an attack: the planet's map types
 * are listed with their share, and the player may order one condition
 * (when weather is enabled) or the starting edge.
 */
public class ReconDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * What one conditions-box line orders: one condition, the starting
     * edge, or nothing.
     */
    private static final class Choice {
        final ReconOrder.Kind kind;
        /**
         * Both the None and the starting-edge lines carry value -1 and a null kind, so the edge
         * flag is the only thing that tells them apart.
         */
        final int value;
        final String label;
        /** The "choose your starting edge" line, which orders no condition. */
        final boolean edge;

        Choice(ReconOrder.Kind kind, int value, String label) {
            this(kind, value, label, false);
        }

        Choice(ReconOrder.Kind kind, int value, String label, boolean edge) {
            this.kind = kind;
            this.value = value;
            this.label = label;
            this.edge = edge;
        }

        /** Whether {@code o} orders the same thing as this line. */
        boolean same(Choice o) {
            // The label is not compared, so a line rebuilt for another map type, with a different
            // chance in its text, still matches the earlier pick.
            return o != null && o.kind == kind && o.value == value
                    && o.edge == edge;
        }

        @Override
        public String toString() {
            // JComboBox renders this text as the line.
            return label;
        }
    }

    /**
     * The two boxes of a recon order: the map type, and the condition or
     * the starting edge. The conditions box refills itself when the map
     * type changes; {@link #refilled} lets the dialog re-pack when the
     * new lines no longer fit.
     */
    public static final class Picks {
        private final Planet planet;
        /**
         * When false, only the None and starting-edge lines are ever offered, and order() ignores
         * any condition.
         */
        private final boolean conditions;
        /** The planet's map-type entries that get a recon order. */
        private final List<Integer> entries;
        private final JComboBox<String> mapBox = new JComboBox<>();
        private final JComboBox<Choice> conditionBox = new JComboBox<>();
        /** Called after the conditions box has been refilled. */
        private Runnable refilled = () -> {
        };

        public Picks(Planet planet, boolean conditions) {
            this.planet = planet;
            this.conditions = conditions;
            entries = ReconOrder.entries(planet);
            // Math.max guards against dividing by zero when the total is 0. With a size of 30 out
            // of 120, the line reads "25% ...". Integer division truncates, so the shares may not
            // add up to 100.
            int total = Math.max(1, planet.getEnvironments()
                    .getTotalEnivronmentPropabilities());
            Continent[] all = planet.getEnvironments().toArray();
            // The map box index i always matches entries.get(i), and selectedEntry relies on that.
            for (int entry : entries) {
                mapBox.addItem(all[entry].getSize() * 100 / total + "% "
                        + ReconOrder.entryName(all[entry]));
            }
            // The listener is added only after the box is filled, so the first fill happens once,
            // in the explicit call below.
            mapBox.addActionListener(e -> fillConditions());
            fillConditions();
        }

        public JComboBox<String> mapBox() {
            return mapBox;
        }

        public JComboBox<?> conditionBox() {
            return conditionBox;
        }

        /** The order the boxes currently say. */
        public ReconOrder order() {
            // The box may have no selection, in which case pick stays null.
            Object o = conditionBox.getSelectedItem();
            Choice pick = o instanceof Choice ? (Choice) o : null;
            // The edge line wins over everything else and orders no condition.
            if (pick != null && pick.edge) {
                return ReconOrder.ofEdge(planet,
                        selectedEntry());
            }
            if (!conditions) {
                pick = null;
            }
            // Both the None line (null kind) and a missing selection produce an order with a null
            // kind and -1.
            return pick == null || pick.kind == null ? ReconOrder.of(planet,
                    selectedEntry(), null, -1) : ReconOrder.of(planet,
                    selectedEntry(), pick.kind, pick.value);
        }

        /**
         * Rebuilds the conditions box for the selected map type; only
         * conditions the selected map type can have are offered. The
         * previous selection is kept when it is still listed.
         */
        private void fillConditions() {
            // Read before removeAllItems, because clearing the box drops its selection.
            Object was = conditionBox.getSelectedItem();
            AdvancedTerrain t = ReconOrder.entry(planet, selectedEntry())
                    .getAdvancedTerrain();
            conditionBox.removeAllItems();
            // None is always at index 0, which is the fallback selection below.
            conditionBox.addItem(new Choice(null, -1, conditions
                    ? "None: every condition rolled as usual" : "None"));
            // the starting edge orders no condition
            conditionBox.addItem(new Choice(null, -1,
                    "Starting edge: you pick your side in the lobby, "
                            + "after seeing the map; your opponents start "
                            + "opposite", true));
            // a clear line, shown with the chance that no kind rolls any condition
            if (conditions && ReconOrder.possible(ReconOrder.Kind.WEATHER, t)
                    .contains(0)) {
                // Chances are in tenths of a percent, so 1000 means 100%. For each kind, the share
                // with no condition is (1000 - sum)/1000, and the shares are multiplied together.
                // For example, sums of 200 and 100 give 0.8 * 0.9 = 0.72, shown as "72%". A kind
                // whose sum reaches 1000 leaves the product unchanged.
                double normal = 1;
                for (ReconOrder.Kind kind : ReconOrder.Kind.values()) {
                    int left = 1000 - sum(chances(kind, t));
                    if (left > 0) {
                        normal *= left / 1000.0;
                    }
                }
                conditionBox.addItem(new Choice(ReconOrder.Kind.WEATHER,
                        0, "Clear: normal conditions, "
                                + "daylight with no weather, wind, fog or "
                                + "EMI (usually "
                                + percent((int) Math.round(normal * 1000))
                                + ")"));
            }
            // An empty array skips every condition line when weather is off.
            for (ReconOrder.Kind kind : conditions ? ReconOrder.Kind.values()
                    : new ReconOrder.Kind[0]) {
                int[] values = values(kind);
                int[] chances = chances(kind, t);
                for (int i = 0; i < values.length; i++) {
                    // values and chances are parallel, so i indexes both. A line appears only if
                    // the terrain allows that value and its chance is above zero.
                    if (ReconOrder.possible(kind, t).contains(values[i])
                            && chances[i] > 0) {
                        conditionBox.addItem(new Choice(kind, values[i],
                                kind.label
                                        + ": " + ReconOrder.name(kind, values[i])
                                        + " (usually " + percent(chances[i])
                                        + ")"));
                    }
                }
            }
            // Keeps the last matching index. If the old pick is no longer listed, the selection
            // falls back to None.
            int keep = 0;
            if (was instanceof Choice) {
                for (int i = 0; i < conditionBox.getItemCount(); i++) {
                    if (conditionBox.getItemAt(i).same((Choice) was)) {
                        keep = i;
                    }
                }
            }
            conditionBox.setSelectedIndex(keep);
            // Runs after the selection is set, so pack sees the final contents.
            refilled.run();
        }

        /** The map-type entry the map dropdown currently shows. */
        private int selectedEntry() {
            int i = mapBox.getSelectedIndex();
            // An index of -1 means nothing is selected and maps to the first entry. ask refuses
            // planets with no entries, so get(0) exists there.
            return entries.get(Math.max(0, i));
        }
    }

    private final Picks picks;
    /**
     * Only the Use button sets this, so Cancel or closing the window leaves it null.
     */
    private ReconOrder order = null;

    /**
     * Asks the player to use one of their recon points.
     *
     * @return the picked order, or null if the planet has no map types to
     * order or the dialog was cancelled
     */
    public static ReconOrder ask(MWClient mwclient, Planet planet, int points) {
        if (planet == null || ReconOrder.entries(planet).isEmpty()) {
            return null;
        }
        // Conditions stay enabled unless the setting parses as true, ignoring case. A missing or
        // other value leaves them on.
        boolean conditions = !Boolean.parseBoolean(mwclient
                .getserverConfigs("DisableWeather"));
        ReconDialog d = new ReconDialog(mwclient.getMainFrame(), planet,
                points, conditions);
        // The dialog is modal, so this call blocks until Use or Cancel hides it.
        d.setVisible(true);
        ReconOrder picked = d.order;
        d.dispose();
        return picked;
    }

    private ReconDialog(Frame owner, Planet planet, int points,
            boolean conditions) {
        super(owner, "Recon: " + planet.getName(), true);

        picks = new Picks(planet, conditions);

        JPanel rows = new JPanel(new GridBagLayout());
        rows.setBorder(BorderFactory.createEmptyBorder(8, 10, 4, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;

        // The wording drops the condition sentences when weather is off, and pluralises "point"
        // for any count except 1.
        String intro = "<html>Your House has " + points + " recon point"
                + (points == 1 ? "" : "s") + " on " + planet.getName()
                + ". This attack spends one: pick the battle's map type "
                + "and, if you like, " + (conditions
                        ? "one condition or " : "")
                + "the starting edge.<br>"
                + (conditions
                        ? "Every other condition is rolled as usual. " : "")
                + "The map itself is still made at random"
                + (conditions ? ", and the temperature rolled in the "
                        + "climate's range" : "")
                + ".<br>With the starting edge, you pick your side in "
                + "the battle's lobby, after seeing the map: a side, a "
                + "corner,<br>any edge or the center. Your opponents "
                + "start opposite.<br>If the battle is called off before "
                + "it's fought, your House gets the point back.</html>";
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        rows.add(new JLabel(intro), c);
        // Reset so each later row cell spans one column.
        c.gridwidth = 1;

        // The boxes were filled under the no-op hook, so the pack at the end sizes the dialog for
        // that first content. Only later refills repack.
        int y = row(rows, c, 1, "Map type:", picks.mapBox());
        row(rows, c, y, conditions ? "Condition or edge:" : "Starting edge:",
                picks.conditionBox());
        // repack whenever the conditions box is refilled
        picks.refilled = this::pack;

        JButton use = new JButton("Use recon point");
        JButton cancel = new JButton("Cancel");
        // The order is built from the boxes as they stand at the moment of the click.
        use.addActionListener(e -> {
            order = picks.order();
            setVisible(false);
        });
        cancel.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel();
        buttons.add(use);
        buttons.add(cancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(rows, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter triggers Use.
        getRootPane().setDefaultButton(use);

        pack();
        // The size comes only from pack, here and after each refill.
        setResizable(false);
        setLocationRelativeTo(owner);
    }

    /** Adds one label-and-combo row; returns the next row index. */
    private static int row(JPanel rows, GridBagConstraints c, int y, String label,
            JComboBox<?> box) {
        // c is shared and mutated across rows, so the caller must have reset gridwidth to 1 first.
        c.gridy = y;
        c.gridx = 0;
        c.fill = GridBagConstraints.NONE;
        rows.add(new JLabel(label), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        rows.add(box, c);
        return y + 1;
    }

    /** Sum of a row of chances, counting negatives as zero. */
    private static int sum(int[] chances) {
        int sum = 0;
        for (int ch : chances) {
            sum += Math.max(0, ch);
        }
        return sum;
    }

    /*
     * The values and their chances form one parallel list: values[i]
     * goes with chances[i].
     */

    private static int[] values(ReconOrder.Kind kind) {
        // Any other kind is a single on/off value, 1, whose chance comes from the terrain's EMI
        // chance in chances().
        switch (kind) {
            case LIGHT: return ClimateOdds.LIGHTS;
            case WEATHER: return ClimateOdds.WEATHERS;
            case WIND: return ClimateOdds.WINDS;
            case FOG: return ClimateOdds.FOGS;
            default: return new int[]{1};
        }
    }

    private static int[] chances(ReconOrder.Kind kind, AdvancedTerrain t) {
        switch (kind) {
            case LIGHT: return ClimateOdds.lightChances(t);
            case WEATHER: return ClimateOdds.weatherChances(t);
            case WIND: return ClimateOdds.windChances(t);
            case FOG: return ClimateOdds.fogChances(t);
            default: return new int[]{t.getEMIChance()};
        }
    }

    /** "45%" for 450 tenths, "2.5%" for 25. */
    static String percent(int tenths) {
        // One decimal digit, left out when it is zero. For example, 1234 gives "123.4%".
        return tenths % 10 == 0 ? (tenths / 10) + "%"
                : (tenths / 10) + "." + (tenths % 10) + "%";
    }

}

/*
 * Builds the logo listing from the folders under the images directory, shows it in a picker and
 * returns the player's choice from a modal dialog. categories scans the logo folders and the pilot
 * portraits into Category objects, each holding Sections of relative logo paths. Picker turns the
 * chosen category into a grid of toggle buttons, fills their thumbnails on a SwingWorker and
 * previews the selected path. choose wires a Picker into a dialog and reads the result only after
 * the modal dialog has closed, stopping any thumbnail loading still running.
 */
package client.gui;

import common.campaign.PlayerLogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;

/**
 * Lets a player pick a logo from the installation's logo folders or from the
 * pilot portraits.
 */
public final class LogoChooser {

    /** Edge of a logo thumbnail in the grid. */
    public static final int THUMB = 100;

    /**
     * Thumbnails per grid row; GridLayout with zero rows adds as many rows as the section needs.
     */
    private static final int COLUMNS = 6;

    /**
     * Only static members and nested types are used, so no instance is ever made.
     */
    private LogoChooser() {
    }

    /** A heading group of one category's logo listing, with its credit when it has one. */
    public static final class Section {
        /**
         * Null for logo-folder sections, which show no heading; portrait sections carry their
         * folder name.
         */
        public final String title;
        public final String credit;
        public final List<String> logos;

        Section(String title, String credit, List<String> logos) {
            this.title = title;
            this.credit = credit;
            this.logos = logos;
        }
    }

    /** One installation category as offered in the listing. */
    public static final class Category {
        public final String name;
        public final List<Section> sections;

        Category(String name, List<Section> sections) {
            this.name = name;
            this.sections = sections;
        }

        /**
         * Total logo count over all sections, shown in the category list by toString.
         */
        public int size() {
            int size = 0;
            for (Section section : sections) {
                size += section.logos.size();
            }
            return size;
        }

        /**
         * Linear search through every section; the Picker uses it to open on the category that
         * holds the current logo.
         */
        public boolean has(String logo) {
            for (Section section : sections) {
                if (section.logos.contains(logo)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return name + " (" + size() + ")";
        }
    }

    /**
     * Three empty pixels on each side match the selected border's 2 px black plus 1 px white line,
     * so a button keeps its size when it is toggled.
     */
    private static final Border UNSELECTED = BorderFactory.createEmptyBorder(3, 3, 3, 3);
    private static final Border SELECTED = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.BLACK, 2),
            BorderFactory.createLineBorder(Color.WHITE, 1));

    /** Logo category listed after the other logo folders. */
    static final String CUSTOM = "Custom";

    /** Category holding all pilot portraits, one section per portrait folder. */
    public static final String PORTRAITS = "Pilot portraits";

    /** File in a logo folder whose credit line replaces the folder name. */
    public static final String LABEL = "name.txt";

    /**
     * A relative path, which java.io.File resolves against the process's working directory.
     */
    static File images() {
        return new File("data/images/");
    }

    /**
     * Categories this installation offers: the logo folders by name with Custom last
     * among them, followed by the pilot portraits.
     */
    public static List<Category> categories(File images) {
        List<Category> out = new ArrayList<>();
        // listFiles returns null when the folder is missing or cannot be read, and then no logo
        // categories are built.
        File[] directories = new File(images, "logos/").listFiles(File::isDirectory);
        if (directories != null) {
            for (File directory : directories) {
                // Only plain files count as logos; subfolders of a logo folder are ignored.
                File[] files = directory.listFiles(File::isFile);
                if (files == null) {
                    continue;
                }
                // Natural order puts "logo2" before "logo10", which plain string order would
                // reverse.
                Arrays.sort(files, (a, b) -> naturalOrder(a.getName(), b.getName()));
                List<String> logos = new ArrayList<>();
                for (File file : files) {
                    String logo = "logos/" + directory.getName() + "/" + file.getName();
                    // Only paths for which PlayerLogo.problem returns null are offered, the same
                    // check load applies before reading.
                    if (PlayerLogo.problem(logo) == null) {
                        logos.add(logo);
                    }
                }
                // A folder with no usable logo gets no category at all.
                if (logos.isEmpty()) {
                    continue;
                }
                // When creditLine yields null, the category is named after the folder.
                String credited = PortraitChooser.creditLine(new File(directory, LABEL));
                out.add(new Category(credited == null ? directory.getName() : credited,
                        List.of(new Section(null, null, logos))));
            }
            // Sorting runs only over logo folders, before the portraits category is appended, so
            // portraits always come last.
            out.sort((a, b) -> {
                boolean aCustom = a.name.equals(CUSTOM);
                boolean bCustom = b.name.equals(CUSTOM);
                // Custom sorts after everything else: with a = Custom and b = Alpha, aCustom !=
                // bCustom and aCustom gives 1, so Custom goes after; two non-Custom names fall
                // back to natural order.
                return aCustom != bCustom ? aCustom ? 1 : -1 : naturalOrder(a.name, b.name);
            });
        }
        List<Section> portraits = new ArrayList<>();
        // Each portrait folder becomes one headed section within a single category.
        for (PortraitChooser.Folder folder : PortraitChooser.folders(new File(images, "portraits/"))) {
            List<String> logos = new ArrayList<>();
            for (String portrait : folder.portraits) {
                // The "portraits/" prefix makes the path relative to the images directory, like
                // the logo paths.
                if (PlayerLogo.problem("portraits/" + portrait) == null) {
                    logos.add("portraits/" + portrait);
                }
            }
            if (!logos.isEmpty()) {
                portraits.add(new Section(folder.name, folder.credit, logos));
            }
        }
        // The portraits category is left out entirely when no portrait passes the check.
        if (!portraits.isEmpty()) {
            out.add(new Category(PORTRAITS, portraits));
        }
        return out;
    }

    /** Orders names the way people count: digit runs by value, not by character. */
    public static int naturalOrder(String a, String b) {
        // Separate indexes are needed because digit runs of different lengths advance the two
        // strings by different amounts.
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            // A digit run is compared only when both strings have one at the same point; a digit
            // against a letter falls to the character comparison.
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int si = i;
                int sj = j;
                while (i < a.length() && Character.isDigit(a.charAt(i))) {
                    i++;
                }
                while (j < b.length() && Character.isDigit(b.charAt(j))) {
                    j++;
                }
                // At most 18 digits are parsed, which always fits in a long; longer runs compare
                // by their first 18 digits. Leading zeros do not count, so "07" equals "7".
                long na = Long.parseLong(a.substring(si, Math.min(i, si + 18)));
                long nb = Long.parseLong(b.substring(sj, Math.min(j, sj + 18)));
                if (na != nb) {
                    return Long.compare(na, nb);
                }
            } else {
                // Case is ignored, so "alpha" and "Alpha" compare equal here.
                int cmp = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
                if (cmp != 0) {
                    return cmp;
                }
                i++;
                j++;
            }
        }
        // When one string runs out, the one with less left sorts first: "a" against "ab" ends with
        // 0 and 1 characters left, giving -1.
        return Integer.compare(a.length() - i, b.length() - j);
    }

    /** File name without extension: the label of an unnamed logo. */
    public static String name(String logo) {
        // When there is no slash, lastIndexOf gives -1 and the whole path is used.
        String file = logo.substring(logo.lastIndexOf('/') + 1);
        int dot = file.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole, so ".png" stays ".png" while
        // "wolf.png" gives "wolf".
        return dot > 0 ? file.substring(0, dot) : file;
    }

    /** Reads a logo from an installation, or null when this client does not have it. */
    public static BufferedImage load(File images, String logo) {
        // Rejects any path that categories would also have left out, before touching the file
        // system.
        if (PlayerLogo.problem(logo) != null) {
            return null;
        }
        File file = new File(images, logo);
        try {
            // ImageIO.read returns null for a file it cannot decode, so null covers missing,
            // unreadable and unknown-format files alike.
            return file.isFile() ? ImageIO.read(file) : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /** The renderer's fallback silhouette, previewing what an empty logo becomes. */
    public static BufferedImage loadDefault(File images) {
        File file = new File(images, "logos/default.png");
        try {
            return file.isFile() ? ImageIO.read(file) : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Category list, logo grid of the chosen category and a preview of the selected logo. */
    public static final class Picker {

        /**
         * Root component that choose places in its dialog.
         */
        final JPanel panel = new JPanel(new BorderLayout(8, 0));

        private final File images;
        final JList<Category> list;
        private final JScrollPane scroll = new JScrollPane();
        private final JLabel preview = new JLabel("", SwingConstants.CENTER);
        private final JLabel previewName = new JLabel(" ", SwingConstants.CENTER);
        private final Consumer<String> onDoubleClick;
        /**
         * Relative path of the current choice; the empty string stands for no logo and makes the
         * preview show the default silhouette.
         */
        private String selected;
        /**
         * Button of the logo that was current when the category was built, scrolled into view by
         * showSelected.
         */
        private JToggleButton initial;
        /**
         * Thumbnail worker of the shown category; each show cancels the previous one through stop.
         */
        private SwingWorker<Void, Object[]> loader;

        /**
         * Insertion order matches grid order, so start loads thumbnails top to bottom.
         */
        final Map<JToggleButton, String> buttons = new LinkedHashMap<>();

        public Picker(File images, List<Category> categories, String current,
                      Consumer<String> onDoubleClick) {
            this.images = images;
            this.onDoubleClick = onDoubleClick;
            // Null is turned into the empty string so later equals and isEmpty calls never see
            // null.
            selected = current == null ? "" : current;
            list = new JList<>(categories.toArray(Category[]::new));
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setCellRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList<?> l, Object value,
                                                              int index, boolean isSelected,
                                                              boolean hasFocus) {
                    super.getListCellRendererComponent(l, value, index, isSelected, hasFocus);
                    setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
                    return this;
                }
            });
            // Ignoring adjusting events rebuilds the grid once per selection rather than on every
            // step of a drag.
            list.addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    show(list.getSelectedValue());
                }
            });

            preview.setPreferredSize(new Dimension(160, 160));
            preview.setBorder(BorderFactory.createEtchedBorder());
            JPanel previewPanel = new JPanel(new BorderLayout(0, 4));
            previewPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
            previewPanel.add(preview, BorderLayout.CENTER);
            previewPanel.add(previewName, BorderLayout.SOUTH);

            JPanel west = new JPanel(new BorderLayout());
            west.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 0));
            JScrollPane listScroll = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            listScroll.setPreferredSize(new Dimension(300, 200));
            west.add(listScroll, BorderLayout.CENTER);
            west.add(previewPanel, BorderLayout.SOUTH);

            panel.add(west, BorderLayout.WEST);
            panel.add(scroll, BorderLayout.CENTER);
            scroll.getVerticalScrollBar().setUnitIncrement(33);

            // Defaults to the first category when no category holds the current logo, including
            // when no logo is set.
            int start = 0;
            for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i).has(selected)) {
                    start = i;
                    break;
                }
            }
            // With no categories nothing is selected, so show never runs and the message takes the
            // grid's place.
            if (categories.isEmpty()) {
                scroll.setViewportView(new JLabel("  No logos in " + images.getPath()
                        + ": this client's files may be incomplete."));
            } else {
                // Selecting fires the listener, which builds the grid through show.
                list.setSelectedIndex(start);
            }
            // Runs even with no categories, so the preview always reflects the initial selection.
            showPreview();
        }

        /**
         * Replaces the grid with one for the given category; null only clears the state and leaves
         * the old view in place.
         */
        void show(Category category) {
            // Cancelling first keeps the old worker from setting icons on buttons that are about
            // to be discarded.
            stop();
            buttons.clear();
            initial = null;
            if (category == null) {
                return;
            }
            JPanel content = new JPanel();
            content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
            content.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));

            // One group across all sections, so only one logo in the category can be selected.
            ButtonGroup group = new ButtonGroup();
            for (Section section : category.sections) {
                if (section.title != null) {
                    JLabel heading = new JLabel(section.title);
                    heading.setFont(heading.getFont().deriveFont(Font.BOLD,
                            heading.getFont().getSize2D() + 2));
                    heading.setBorder(BorderFactory.createEmptyBorder(
                            content.getComponentCount() == 0 ? 0 : 10, 0, 2, 0));
                    content.add(left(heading));
                }
                if (section.credit != null) {
                    content.add(left(new JLabel(section.credit)));
                }
                JPanel grid = new JPanel(new GridLayout(0, COLUMNS, 4, 4));
                for (String logo : section.logos) {
                    grid.add(button(logo, group));
                }
                // FlowLayout lets the grid keep its preferred size instead of being stretched to
                // the panel's width.
                JPanel holder = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 4));
                holder.add(grid);
                content.add(left(holder));
            }
            scroll.setViewportView(content);
            // Buttons are all in the map at this point, so the worker gets the whole category.
            start();
            // Deferred until after layout, since scrollRectToVisible needs the button's real size
            // and position.
            SwingUtilities.invokeLater(this::showSelected);
        }

        private JToggleButton button(String logo, ButtonGroup group) {
            // A blank transparent icon sizes the button to THUMB until the worker sets the real
            // thumbnail.
            JToggleButton b = new JToggleButton(new ImageIcon(new BufferedImage(THUMB, THUMB,
                    BufferedImage.TYPE_INT_ARGB)));
            b.setToolTipText(name(logo));
            b.setFocusPainted(false);
            b.setContentAreaFilled(false);
            b.setBorder(UNSELECTED);
            b.addItemListener(e -> {
                // Only the selected button becomes the current choice; the deselect event only
                // resets the border.
                b.setBorder(b.isSelected() ? SELECTED : UNSELECTED);
                if (b.isSelected()) {
                    selected = logo;
                    showPreview();
                }
            });
            b.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                        // A double click hands the logo straight to the callback; in choose that
                        // picks it and closes the dialog.
                        onDoubleClick.accept(logo);
                    }
                }
            });
            group.add(b);
            buttons.put(b, logo);
            // Selecting here fires the item listener above, which sets the border and refreshes
            // the preview.
            if (logo.equals(selected)) {
                b.setSelected(true);
                initial = b;
            }
            return b;
        }

        private void showPreview() {
            // The empty selection previews the default silhouette rather than a logo file.
            BufferedImage image = selected.isEmpty() ? loadDefault(images) : load(images, selected);
            preview.setText(image == null ? "Not in this client" : "");
            preview.setIcon(image == null ? null
                    : new ImageIcon(image.getWidth() > 150 ? PortraitChooser.scale(image, 150) : image));
            previewName.setText(selected.isEmpty() ? "No logo" : name(selected));
        }

        private static JComponent left(JComponent c) {
            c.setAlignmentX(Component.LEFT_ALIGNMENT);
            return c;
        }

        public String selected() {
            return selected;
        }

        public Category category() {
            return list.getSelectedValue();
        }

        /**
         * Called after layout, both from show and from choose, so the initial logo and its
         * category are in view.
         */
        void showSelected() {
            if (initial != null) {
                initial.scrollRectToVisible(new Rectangle(0, 0, initial.getWidth(), initial.getHeight()));
            }
            list.ensureIndexIsVisible(list.getSelectedIndex());
        }

        /** Loads the thumbnails of the shown buttons in the background. */
        void start() {
            // A snapshot is taken so the background thread never iterates the map that show clears
            // on the event thread.
            List<Map.Entry<JToggleButton, String>> all = new ArrayList<>(buttons.entrySet());
            loader = new SwingWorker<>() {
                @Override
                protected Void doInBackground() {
                    for (Map.Entry<JToggleButton, String> entry : all) {
                        // Checked between images, so cancellation takes effect before the next
                        // file is read.
                        if (isCancelled()) {
                            break;
                        }
                        BufferedImage image = load(images, entry.getValue());
                        // Logos the client cannot read keep their blank icon.
                        if (image != null) {
                            // Scaling happens off the event thread; only setting the icon is
                            // handed over through publish.
                            publish(new Object[] { entry.getKey(),
                                    new ImageIcon(PortraitChooser.scale(image, THUMB)) });
                        }
                    }
                    return null;
                }

                @Override
                protected void process(List<Object[]> chunks) {
                    // process runs on the event thread, where changing the buttons is allowed.
                    for (Object[] chunk : chunks) {
                        ((JToggleButton) chunk[0]).setIcon((ImageIcon) chunk[1]);
                    }
                }
            };
            loader.execute();
        }

        void stop() {
            if (loader != null) {
                loader.cancel(true);
                loader = null;
            }
        }
    }

    /**
     * Modal logo picker.
     *
     * @param current the logo already chosen, empty when there is none
     * @return the chosen logo relative to the images directory; empty meaning "No Logo";
     *         null when cancelled
     */
    static String choose(Component parent, String current) {
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(parent), "Change Logo",
                Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // A one-element array lets the listener lambdas store the result; it stays null when the
        // dialog is closed or cancelled.
        String[] chosen = { null };
        File images = images();
        // A double-clicked logo becomes the result at once and closes the dialog.
        Picker picker = new Picker(images, categories(images), current, logo -> {
            chosen[0] = logo;
            dialog.dispose();
        });
        JButton none = new JButton("No Logo");
        none.setToolTipText("No logo of your own: the default silhouette, as for a pilot without a portrait");
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        none.addActionListener(e -> {
            // The empty string is the result for "No Logo", as distinct from null for cancel.
            chosen[0] = "";
            dialog.dispose();
        });
        ok.addActionListener(e -> {
            chosen[0] = picker.selected();
            dialog.dispose();
        });
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new BorderLayout());
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT));
        left.add(none);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        right.add(new JLabel("Double-click a logo to choose it."));
        right.add(ok);
        right.add(cancel);
        buttons.add(left, BorderLayout.WEST);
        buttons.add(right, BorderLayout.EAST);
        dialog.getContentPane().add(picker.panel, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter confirms the current selection through OK.
        dialog.getRootPane().setDefaultButton(ok);
        dialog.setSize(1040, 660);
        PortraitChooser.placeOnScreen(dialog, parent);
        // Runs once the dialog is laid out, which happens only inside setVisible.
        SwingUtilities.invokeLater(picker::showSelected);
        // The dialog is modal, so this call blocks until the dialog is disposed.
        dialog.setVisible(true);
        // The worker may still be loading thumbnails for the closed dialog; cancelling it stops
        // that work.
        picker.stop();
        return chosen[0];
    }
}

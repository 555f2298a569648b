/*
 * Builds a modal dialog for picking a pilot portrait. folders() walks the portraits directory
 * depth first into sorted sections, and Picker turns each section into a grid of toggle buttons
 * that share one ButtonGroup. A SwingWorker then loads and scales each picture, preferring the
 * tall copy at the same relative path, and sets it on its button. choose() routes OK, Cancel and
 * double-click into one shared result slot, and must call stop() after the modal dialog returns so
 * the worker ends. placeOnScreen and fit keep the dialog inside the usable area of its screen.
 */
package client.gui;

import common.campaign.pilot.Pilot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;

import megamek.common.Configuration;

/**
 * Chooses a pilot portrait from the portraits directory, with the small and the tall variant of each.
 *
 * <p>The catalogue is read straight from the disk, so adding folders needs no code change. Only files that
 * {@link Pilot#portraitProblem} accepts are listed.
 *
 * <p>The two sources are the same catalogue at two sizes, paired by their place in the tree. A portrait without a tall
 * version is used small.
 */
public final class PortraitChooser {

    /** MegaMek's default portrait, in the portraits directory. */
    static final String DEFAULT = "default.gif";

    /** The directory of the tall versions, kept beside the portraits directory. */
    static final String TALL = "portraits-tall";

    /** The credits file a folder may carry. */
    static final String CREDITS = "CREDITS.txt";

    /**
     * Everything here is static, so no instance is ever made.
     */
    private PortraitChooser() {
    }

    /** The portraits directory. */
    static File root() {
        return Configuration.portraitImagesDir();
    }

    /**
     * A folder of portraits, as one section of the chooser.
     */
    public static final class Folder {
        /** The path relative to the root, with the slashes. */
        public final String name;
        /** The folder's credit line, or null where the folder carries none. */
        public final String credit;
        /** The portraits of this folder, relative to the root. */
        public final List<String> portraits;

        /**
         * The list is stored as given, not copied, so the caller must not change it afterwards.
         */
        Folder(String name, String credit, List<String> portraits) {
            this.name = name;
            this.credit = credit;
            this.portraits = portraits;
        }
    }

    /**
     * Reads the folders, every level of them.
     *
     * <p>The whole subtree is walked; a folder becomes a section when it holds accepted portraits itself. Files lying
     * directly in the root are not listed.
     */
    public static List<Folder> folders(File root) {
        List<Folder> out = new ArrayList<>();
        // The empty relative path marks the root, which collect uses to leave the root's own files
        // out.
        collect(root, "", out);
        return out;
    }

    /**
     * Fills out with the folder's portraits and then its sub-folders, sorted by name.
     *
     * @param relative the folder's path ending in a slash, or empty for the root
     */
    private static void collect(File dir, String relative, List<Folder> out) {
        // listFiles answers null for something that is not a readable directory; such a branch
        // then adds nothing, and neither does anything below it.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Names are compared in lower case under Locale.ROOT, so the order does not depend on the
        // user's locale: "b.png" comes before "C.png". Both the portraits and the sub-folders
        // follow this order.
        Arrays.sort(files, Comparator.comparing(file -> file.getName().toLowerCase(Locale.ROOT)));
        List<String> portraits = new ArrayList<String>();
        for (File f : files) {
            // At the root, relative is empty, so the root's own files, default.gif among them,
            // never form a section; the default gets its own section in Picker instead.
            if (f.isFile() && !relative.isEmpty()
                    && Pilot.portraitProblem(relative + f.getName()) == null) {
                // The stored and checked name is the relative path, e.g. "mech/pilot.png", since a
                // null answer from portraitProblem counts as accepted.
                portraits.add(relative + f.getName());
            }
        }
        if (!portraits.isEmpty()) {
            // relative always ends in a slash here, because the root never collects portraits, so
            // the cut never reaches -1: "mech/heavy/" becomes the section name "mech/heavy".
            out.add(new Folder(relative.substring(0, relative.length() - 1),
                creditLine(new File(dir, CREDITS)), portraits));
        }
        // Sub-folders are visited only after the folder's own section is added, so a parent always
        // comes before its children.
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, relative + f.getName() + '/', out);
            }
        }
    }

    /**
     * The first non-blank line of a folder's credits, trimmed, or null when there is none or the file cannot be read.
     */
    static String creditLine(File credits) {
        try {
            // A missing file, a read error or bytes that are not valid UTF-8 all throw here, and
            // all end in the same null as a file with no text.
            for (String line : Files.readAllLines(credits.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    return line.trim();
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The tall versions, a sibling of the portraits directory. */
    public static File tallRoot(File root) {
        // getAbsoluteFile comes first so that a bare relative root such as "portraits" still has a
        // parent. For example, "data/images/portraits" becomes "data/images/portraits-tall".
        return new File(root.getAbsoluteFile().getParentFile(), TALL);
    }

    /**
     * Loads a portrait, tall version when one exists, small otherwise. Null or empty loads MegaMek's default portrait;
     * a name that {@link Pilot#portraitProblem} rejects loads nothing.
     *
     * @return the picture, or null where there is none
     */
    public static BufferedImage load(File root, String portrait) {
        File file;
        // The default is always read small; no tall copy is looked for.
        if ((portrait == null) || portrait.isEmpty()) {
            file = new File(root, DEFAULT);
        } else {
            // A rejected name returns before any File is built, so it never reaches the file
            // system.
            if (Pilot.portraitProblem(portrait) != null) {
                return null;
            }
            file = new File(root, portrait);
            File tall = new File(tallRoot(root), portrait);
            // The tall copy wins only when the small one exists too. A tall file with no small
            // file is ignored, and a small file with no tall copy is used as it is.
            if (file.isFile() && tall.isFile()) {
                file = tall;
            }
        }
        try {
            // ImageIO.read answers null when no reader understands the file, and that null is
            // passed through.
            return file.isFile() ? ImageIO.read(file) : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Scales to the given width, keeping the aspect ratio: with area averaging when shrinking, with a plain bicubic
     * when enlarging. The alpha channel is kept.
     */
    public static BufferedImage scale(BufferedImage src, int width) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        // The height follows the aspect ratio, with at least one row. For example, 160x218 scaled
        // to width 80 gives round(218*80/160) = 109.
        int height = Math.max(1, Math.round((float) sh * width / sw));
        // An equal width also takes this path, which makes a one-to-one copy.
        if (width >= sw) {
            BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = out.createGraphics();
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                    java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(src, 0, 0, width, height, null);
            g.dispose();
            return out;
        }
        // sx and sy are the source pixels covered by one output pixel: 160x218 to 80x109 gives 2.0
        // by 2.0.
        double sx = (double) sw / width;
        double sy = (double) sh / height;
        // The pixels come back as packed ARGB ints, row by row with scanline sw, so pixel (x, y)
        // sits at y*sw + x.
        int[] px = src.getRGB(0, 0, sw, sh, null, 0, sw);
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int oy = 0; oy < height; oy++) {
            double y0 = oy * sy;
            double y1 = y0 + sy;
            for (int ox = 0; ox < width; ox++) {
                double x0 = ox * sx;
                double x1 = x0 + sx;
                // One sum per 8-bit channel of the ARGB pixel, weighted by the covered area.
                double[] sum = new double[4];
                double total = 0;
                // The rows run from floor(y0) up to ceil(y1), capped at sh so that rounding in y1
                // never reads past the last row.
                for (int y = (int) y0; y < Math.min(sh, Math.ceil(y1)); y++) {
                    // wy is how much of row y lies inside [y0, y1]. With y0 = 1.5 and y1 = 3.0,
                    // row 1 weighs 0.5 and row 2 weighs 1.0.
                    double wy = Math.min(y + 1, y1) - Math.max(y, y0);
                    for (int x = (int) x0; x < Math.min(sw, Math.ceil(x1)); x++) {
                        // A source pixel's weight is its overlapping area, and total collects
                        // these, so the sums below become a weighted mean.
                        double w = wy * (Math.min(x + 1, x1) - Math.max(x, x0));
                        int p = px[(y * sw) + x];
                        for (int c = 0; c < 4; c++) {
                            // c = 0 to 3 picks blue, green, red and alpha, 8 bits each from the
                            // low end.
                            sum[c] += w * ((p >>> (c * 8)) & 0xff);
                        }
                        total += w;
                    }
                }
                int argb = 0;
                for (int c = 0; c < 4; c++) {
                    // Each mean is rounded, clamped to 0..255 and shifted back to its channel's
                    // place.
                    argb |= (int) Math.max(0, Math.min(255, Math.round(sum[c] / total))) << (c * 8);
                }
                out.setRGB(ox, oy, argb);
            }
        }
        return out;
    }

    /**
     * A portrait scaled to the given width as an icon, or null when it cannot be loaded.
     */
    static ImageIcon icon(String portrait, int width) {
        BufferedImage image = load(root(), portrait);
        return (image == null) ? null : new ImageIcon(scale(image, width));
    }

    /** Shows the chooser and answers the filename to store, or null where the dialog was cancelled. */
    static String choose(Component parent, String pilotName, String current) {
        // Application modality makes setVisible(true) below block until dispose() is called. The
        // owner is the parent's window, or null.
        final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(parent),
                "Portrait for " + pilotName, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // A one-slot array lets the listeners write the answer. It stays null when the dialog is
        // cancelled or closed from its frame.
        final String[] chosen = {null};
        File root = root();
        // A double-click stores its path and closes at once, without going through OK.
        final Picker picker = new Picker(root, folders(root), current, path -> {
            chosen[0] = path;
            dialog.dispose();
        });
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> {
            chosen[0] = picker.selected();
            dialog.dispose();
        });
        cancel.addActionListener(e -> dialog.dispose());
        // This is set only after the Picker is built, so selecting the current portrait during
        // construction runs the no-op. The next line sets OK's starting state by hand instead.
        picker.onSelect = () -> ok.setEnabled(picker.selected() != null);
        ok.setEnabled(picker.selected() != null);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(new JLabel("Double-click a portrait to choose it."));
        buttons.add(ok);
        buttons.add(cancel);

        dialog.getContentPane().add(picker.scroll, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter presses OK.
        dialog.getRootPane().setDefaultButton(ok);
        dialog.setSize(820, 660);
        // This comes after setSize, because fit works from the bounds the window already has.
        placeOnScreen(dialog, parent);
        // The thumbnails are read off the thread that paints: the dialog appears at once, blank,
        // and fills in as they are done.
        picker.start();
        // Queued on the event queue so that it runs once the modal dialog is showing and laid out,
        // when the buttons have real sizes.
        SwingUtilities.invokeLater(picker::showSelected);
        dialog.setVisible(true);
        // This is reached only after the dialog is closed; it stops any thumbnails still being
        // read.
        picker.stop();
        return chosen[0];
    }

    /**
     * Centres the window on its parent, on the screen the parent is on, and brings it fully inside that screen's usable
     * area, all four edges included.
     */
    static void placeOnScreen(Window window, Component parent) {
        // The parent may itself be a window, or sit inside one.
        Window owner = (parent == null) ? null
                : ((parent instanceof Window) ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
        // A null owner centres the window on the screen.
        window.setLocationRelativeTo(owner);
        // The owner's screen is preferred, so the dialog lands on the monitor the parent is on.
        GraphicsConfiguration gc = (owner != null) && (owner.getGraphicsConfiguration() != null)
                ? owner.getGraphicsConfiguration() : window.getGraphicsConfiguration();
        if (gc == null) {
            return;
        }
        Rectangle screen = gc.getBounds();
        // The insets are the screen's task bars and docks, which are cut off to leave the usable
        // area.
        Insets bars = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        Rectangle usable = new Rectangle(screen.x + bars.left, screen.y + bars.top,
                screen.width - bars.left - bars.right, screen.height - bars.top - bars.bottom);
        window.setBounds(fit(window.getBounds(), usable));
    }

    /** Sized to fit the usable area first, then moved, so the buttons are never pushed off the bottom edge. */
    public static Rectangle fit(Rectangle wanted, Rectangle usable) {
        // Example: wanted 820x660 at (100, 500) in a usable 0,0,1920x1040. Width and height stay
        // as they are, x stays 100, and y becomes max(0, min(500, 1040 - 660)) = 380.
        int width = Math.min(wanted.width, usable.width);
        int height = Math.min(wanted.height, usable.height);
        int x = Math.max(usable.x, Math.min(wanted.x, usable.x + usable.width - width));
        int y = Math.max(usable.y, Math.min(wanted.y, usable.y + usable.height - height));
        return new Rectangle(x, y, width, height);
    }

    /**
     * The thumbnails, ready for use as the body of a dialog that chooses a portrait.
     */
    public static final class Picker {

        /**
         * The component the dialog places in its centre.
         */
        final JScrollPane scroll;
        /** The portrait behind each thumbnail, in the order the sections give them. */
        final java.util.Map<JToggleButton, String> buttons = new java.util.LinkedHashMap<>();
        /**
         * The group lets at most one thumbnail be selected at a time.
         */
        final ButtonGroup group = new ButtonGroup();
        /** Told whenever the selection moves. */
        Runnable onSelect = () -> {
        };
        private final File root;
        private final Consumer<String> onDoubleClick;
        /**
         * Null until start() is called.
         */
        private SwingWorker<Void, Object[]> loader;

        public Picker(File root, List<Folder> folders, String current, Consumer<String> onDoubleClick) {
            this.root = root;
            this.onDoubleClick = onDoubleClick;

            JPanel content = new JPanel();
            content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
            content.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));

            // The default comes first, as the empty path.
            String now = (current == null) ? "" : current;
            // The default section holds one entry, the empty path, which load turns into
            // default.gif.
            section(content, "MegaMek's default", "The portrait a pilot has until you choose one.",
                List.of(""), now);
            for (Folder f : folders) {
                section(content, f.name, f.credit, f.portraits, now);
            }
            // The default section is still shown above this notice.
            if (folders.isEmpty()) {
                content.add(left(new JLabel("No portraits in " + root.getPath()
                        + ": this client's files may be incomplete.")));
            }
            scroll = new JScrollPane(content);
            // One step of the scroll wheel or arrow moves a third of a thumbnail.
            scroll.getVerticalScrollBar().setUnitIncrement(THUMB_HEIGHT / 3);
        }

        private void section(JPanel content, String title, String credit, List<String> portraits, String current) {
            JLabel heading = new JLabel(title);
            // The heading is bold and two points larger than the label font.
            heading.setFont(heading.getFont().deriveFont(Font.BOLD, heading.getFont().getSize2D() + 2));
            // Every heading but the first gets a 10-pixel gap above it.
            heading.setBorder(BorderFactory.createEmptyBorder(content.getComponentCount() == 0 ? 0 : 10, 0, 2, 0));
            content.add(left(heading));
            if (credit != null) {
                content.add(left(new JLabel(credit)));
            }
            JPanel grid = new JPanel(new GridLayout(0, COLUMNS, 4, 4));
            for (String path : portraits) {
                // A blank transparent image of thumbnail size holds each button's size until the
                // loader sets the real picture.
                JToggleButton b = new JToggleButton(new ImageIcon(new BufferedImage(
                        THUMB_WIDTH, THUMB_HEIGHT, BufferedImage.TYPE_INT_ARGB)));
                // The tooltip shows the text after the last slash; a path with no slash gives -1 +
                // 1 = 0, which is the whole name.
                b.setToolTipText(path.isEmpty() ? "MegaMek's default" : path.substring(path.lastIndexOf('/') + 1));
                if (path.isEmpty()) {
                    b.setText("Default");
                    b.setHorizontalTextPosition(SwingConstants.CENTER);
                    b.setVerticalTextPosition(SwingConstants.BOTTOM);
                }
                b.setFocusPainted(false);
                b.setContentAreaFilled(false);
                // The selection is drawn as the button's border.
                b.setBorder(UNSELECTED);
                // The listener fires for both the button losing the selection and the one gaining
                // it, so onSelect can run twice for one move.
                b.addItemListener(e -> {
                    b.setBorder(b.isSelected() ? SELECTED : UNSELECTED);
                    onSelect.run();
                });
                b.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // The first click of a double-click has already selected the button
                        // through the toggle.
                        if ((e.getClickCount() == 2) && SwingUtilities.isLeftMouseButton(e)) {
                            onDoubleClick.accept(path);
                        }
                    }
                });
                group.add(b);
                buttons.put(b, path);
                // If current matches no path, for example a file since removed, nothing starts
                // selected and OK starts disabled. When several match, initial keeps the last one.
                if (path.equals(current)) {
                    b.setSelected(true);
                    initial = b;
                }
                grid.add(b);
            }
            // The left-aligned FlowLayout gives the grid its preferred size rather than letting
            // the BoxLayout stretch it.
            JPanel holder = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 4));
            holder.add(grid);
            content.add(left(holder));
        }

        /** A column item at the left, so the BoxLayout column reads in lines, not a diagonal. */
        private static JComponent left(JComponent c) {
            c.setAlignmentX(Component.LEFT_ALIGNMENT);
            return c;
        }

        private JToggleButton initial;

        /**
         * The portrait chosen, as the filename to store, with the empty string standing for the default, or null when
         * nothing is selected.
         */
        public String selected() {
            // The ButtonGroup allows at most one selected button, so the first one found is the
            // only one.
            for (java.util.Map.Entry<JToggleButton, String> e : buttons.entrySet()) {
                if (e.getKey().isSelected()) {
                    return e.getValue();
                }
            }
            return null;
        }

        /** Brings the current choice into view. */
        void showSelected() {
            if (initial != null) {
                // The rectangle is in the button's own coordinates and covers the whole button.
                initial.scrollRectToVisible(new Rectangle(0, 0, initial.getWidth(), initial.getHeight()));
            }
        }

        /**
         * Reads all the thumbnails off the painting thread and sets each on its button as it is done.
         */
        void start() {
            // The worker iterates over this copy of the entries, not over the map itself.
            List<java.util.Map.Entry<JToggleButton, String>> all =
                    new ArrayList<java.util.Map.Entry<JToggleButton, String>>(buttons.entrySet());
            loader = new SwingWorker<Void, Object[]>() {
                @Override
                protected Void doInBackground() {
                    for (java.util.Map.Entry<JToggleButton, String> e : all) {
                        // Cancellation is checked between pictures; cancel(true) may also
                        // interrupt a read already under way.
                        if (isCancelled()) {
                            break;
                        }
                        BufferedImage image = load(root, e.getValue());
                        if (image != null) {
                            // The outer array makes exactly one chunk that pairs a button with its
                            // icon. Both loading and scaling happen on the worker thread.
                            publish(new Object[][]{{e.getKey(), new ImageIcon(scale(image, THUMB_WIDTH))}});
                        }
                    }
                    return null;
                }

                @Override
                protected void process(List<Object[]> chunks) {
                    // process runs on the event dispatch thread and may receive several chunks at
                    // once, in the order they were published.
                    for (Object[] c : chunks) {
                        ((JToggleButton) c[0]).setIcon((ImageIcon) c[1]);
                    }
                }
            };
            loader.execute();
        }

        /** Reads every thumbnail on the caller's thread. */
        public void loadAll() {
            // This does the same work as start(), but blocks until every picture is set.
            for (java.util.Map.Entry<JToggleButton, String> e : buttons.entrySet()) {
                BufferedImage image = load(root, e.getValue());
                if (image != null) {
                    e.getKey().setIcon(new ImageIcon(scale(image, THUMB_WIDTH)));
                }
            }
        }

        void stop() {
            if (loader != null) {
                // true lets the worker be interrupted as well as flagged.
                loader.cancel(true);
            }
        }
    }

    /** Thumbnails per row. */
    private static final int COLUMNS = 8;

    /**
     * The empty 3-pixel border matches the 2 + 1 pixels of SELECTED, so selecting a thumbnail does
     * not shift the layout.
     */
    private static final Border UNSELECTED = BorderFactory.createEmptyBorder(3, 3, 3, 3);
    private static final Border SELECTED = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.BLACK, 2), BorderFactory.createLineBorder(Color.WHITE, 1));

    /** The width of a thumbnail. */
    public static final int THUMB_WIDTH = 80;

    /** The height of a thumbnail slot. */
    private static final int THUMB_HEIGHT = Math.round(108.75F);
}

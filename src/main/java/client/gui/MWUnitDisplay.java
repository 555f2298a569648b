/*
 * Shows a MegaMek unit display for an Entity, either inside a ClientGUI or in a window of its own.
 * When no ClientGUI is present, updateDisplay fills the parent's private tab and summary panels
 * through reflection and collects what failed in tabFailures instead of stopping. showWindow
 * builds the window, sizes it from the client config through windowSize and clampSize, and on
 * close writes the size back through rememberSize. displayEntity first attaches the entity to the
 * client's game and sets its initial battle value when no ClientGUI would do so.
 */
package client.gui;

import client.MWClient;

import common.util.MWLogger;

import jakarta.annotation.Nullable;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import megamek.client.ui.clientGUI.ClientGUI;
import megamek.client.ui.clientGUI.tooltip.PilotToolTip;
import megamek.client.ui.clientGUI.tooltip.UnitToolTip;
import megamek.client.ui.dialogs.unitDisplay.UnitDisplayPanel;
import megamek.client.ui.util.MegaMekController;
import megamek.common.Player;
import megamek.common.units.Entity;

/**
 * MegaMek unit display that also works without a ClientGUI, filling the panels
 * through reflection.
 */
public class MWUnitDisplay extends UnitDisplayPanel {

    /** Tab panel fields of UnitDisplayPanel, each refreshed with displayMek. */
    public static final String[] PANEL_FIELDS = { "pPan", "aPan", "wPan", "sPan", "ePan" };
    /**
     * Name of the parent's summary panel field; SUMMARY_LABEL and SUMMARY_CONTENT are field names
     * inside that panel's class.
     */
    public static final String SUMMARY_FIELD = "mPan";
    public static final String SUMMARY_LABEL = "unitInfo";
    public static final String SUMMARY_CONTENT = "contentPanel";
    public static final String TITLE_LABEL = "labTitle";

    /**
     * Supplies the game, the username and the config; set by the constructors or setClient.
     */
    MWClient client;
    /**
     * Reset at the start of each reflective update, so it only describes the latest one.
     */
    private final List<String> tabFailures = new ArrayList<>();

    public static final String WIDTH_KEY = "UNITWINDOWWIDTH";
    public static final String HEIGHT_KEY = "UNITWINDOWHEIGHT";
    public static final int DEFAULT_WIDTH = 360;
    public static final int DEFAULT_HEIGHT = 520;
    public static final int MIN_WIDTH = 260;
    public static final int MIN_HEIGHT = 300;

    public MWUnitDisplay(@Nullable ClientGUI clientgui, MWClient client) {
        super(clientgui);
        this.client = client;
    }

    public MWUnitDisplay(@Nullable ClientGUI clientgui, @Nullable MegaMekController controller, MWClient client) {
        super(clientgui, controller);
        this.client = client;
    }

    public MWUnitDisplay(MWClient client) {
        super(null);
        this.client = client;
    }

    /**
     * Opens the unit display in its own window, sized from the config and placed
     * relative to the main window; the size is saved when the window closes.
     */
    public static JFrame showWindow(MWClient client, Entity entity, String title) {
        JFrame window = new JFrame(title);
        // Made without a ClientGUI, so updateDisplay takes the reflective path.
        MWUnitDisplay display = new MWUnitDisplay(null, client);
        window.getContentPane().add(display);
        window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        window.setResizable(true);
        window.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
        Frame main = client == null ? null : client.getMainFrame();
        if (main != null) {
            window.setIconImages(main.getIconImages());
        }
        // The main window's screen is preferred, so the size is clamped to the screen the window
        // will open beside.
        GraphicsConfiguration screen = main != null ? main.getGraphicsConfiguration()
                : window.getGraphicsConfiguration();
        Rectangle bounds = screen == null ? null : screen.getBounds();
        window.setSize(windowSize(client, bounds));
        window.setLocationRelativeTo(main);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                rememberSize(client, window);
            }
        });
        window.setVisible(true);
        // Called after setVisible, so the panels are filled once the window has been realized.
        display.displayEntity(entity);
        return window;
    }

    /**
     * The saved window size, defaulted when never saved and clamped to the given
     * screen, while staying within the minimum size.
     */
    static Dimension windowSize(MWClient client, Rectangle screen) {
        // Zero stands for "never saved" and becomes the default size in clampSize.
        int w = 0, h = 0;
        if (client != null && client.getConfig() != null) {
            w = client.getConfig().getIntParam(WIDTH_KEY);
            h = client.getConfig().getIntParam(HEIGHT_KEY);
        }
        return clampSize(w, h, screen);
    }

    /**
     * Defaults a zero (never saved) size and clamps to the screen, never below the
     * minimum.
     */
    public static Dimension clampSize(int w, int h, Rectangle screen) {
        // Both sizes are replaced when either is missing: 0 by 700 gives 360 by 520, not a mixed
        // size.
        if ((w <= 0) || (h <= 0)) {
            w = DEFAULT_WIDTH;
            h = DEFAULT_HEIGHT;
        }
        // Example: a saved 2000 by 1200 on a 1920 by 1080 screen gives 1920 by 1080; a saved 200
        // by 250 rises to the 260 by 300 minimum.
        if (screen != null) {
            w = Math.min(w, screen.width);
            h = Math.min(h, screen.height);
        }
        return new Dimension(Math.max(w, MIN_WIDTH), Math.max(h, MIN_HEIGHT));
    }

    private static void rememberSize(MWClient client, JFrame window) {
        // A maximized size is not stored, so the next window opens at the last normal size.
        if ((client == null) || (client.getConfig() == null)
                || ((window.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0)) {
            return;
        }
        String w = Integer.toString(window.getWidth());
        String h = Integer.toString(window.getHeight());
        // Comparing with the stored strings skips writing the config when the size has not
        // changed.
        if (w.equals(client.getConfig().getParam(WIDTH_KEY))
                && h.equals(client.getConfig().getParam(HEIGHT_KEY))) {
            return;
        }
        client.getConfig().setParam(WIDTH_KEY, w);
        client.getConfig().setParam(HEIGHT_KEY, h);
        client.getConfig().saveConfig();
    }

    public void setClient(MWClient client) {
        this.client = client;
    }

    @Override
    public void displayEntity(Entity theEntity) {
        // An entity with no game is attached to the client's game, when there is a client; when
        // that game has no players yet, a player 0 named after the user on team 0 becomes its owner.
        if (theEntity.getGame() == null && client != null) {
            if (client.getGame().getNoOfPlayers() == 0) {
                Player p = new Player(0, client.getUsername());
                p.setTeam(Player.TEAM_NONE);
                theEntity.setOwner(p);
            }
            theEntity.setGame(client.getGame());
        }
        // Without a ClientGUI the initial battle value is computed here when it is not set yet.
        if (getClientGUI() == null && theEntity.getInitialBV() < 0) {
            // A negative initial battle value counts as unset and is replaced by a fresh
            // calculation.
            theEntity.setInitialBV(theEntity.calculateBattleValue(false, false));
        }
        super.displayEntity(theEntity);
    }

    // Without a ClientGUI the panels are filled through reflection, as their fields are
    // not accessible from here.
    @Override
    protected void updateDisplay() {
        // With a ClientGUI the parent's own update is used unchanged.
        if (getClientGUI() != null) {
            super.updateDisplay();
            return;
        }
        Entity en = getCurrentEntity();
        if (en == null) {
            return;
        }
        // Each step below has its own try, so a failing title, summary or tab does not stop the
        // rest.
        tabFailures.clear();
        try {
            ((JLabel) field(UnitDisplayPanel.class, TITLE_LABEL).get(this)).setText(en.getShortName());
        } catch (ReflectiveOperationException | RuntimeException ex) {
            tabFailures.add(TITLE_LABEL + ": " + ex);
            MWLogger.errLog(ex);
        }
        showSummary(en);
        for (String name : PANEL_FIELDS) {
            try {
                Object panel = field(UnitDisplayPanel.class, name).get(this);
                // Each tab panel is asked by its runtime class for a public displayMek taking an
                // Entity.
                Method show = panel.getClass().getMethod("displayMek", Entity.class);
                show.setAccessible(true);
                show.invoke(panel, en);
            } catch (InvocationTargetException ex) {
                // One failing tab must not stop the others from being shown.
                tabFailures.add(name + ": " + ex.getCause());
                MWLogger.errLog("Unit display, " + name + ": " + ex.getCause());
                // The cause is logged when it is an Exception; any other cause, such as an Error,
                // is logged through the wrapper.
                MWLogger.errLog(ex.getCause() instanceof Exception cause ? cause : ex);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                tabFailures.add(name + ": " + ex);
                MWLogger.errLog(ex);
            }
        }
        // Text and sizes changed behind the parent's back, so layout and painting are requested
        // here.
        revalidate();
        repaint();
    }

    /**
     * What updateDisplay could not show. Each failure is also logged at the moment it
     * is recorded.
     */
    public List<String> getTabFailures() {
        // Read-only view of the live list; it changes on the next updateDisplay.
        return Collections.unmodifiableList(tabFailures);
    }

    /** Fills the summary panel with the pilot, unit and crew details. */
    private void showSummary(Entity en) {
        try {
            Player viewer = en.getOwner();
            if (viewer == null) {
                viewer = new Player(0, client == null ? "" : client.getUsername());
            }
            // Three rows: detailed pilot text, the unit tooltip without its owner row, then crew
            // advantages.
            String rows = row(PilotToolTip.getPilotTipDetailed(en, true).toString())
                    + row(withoutOwnerRow(UnitToolTip.getEntityTipUnitDisplay(en, viewer).toString()))
                    + row(PilotToolTip.getCrewAdvantages(en, true).toString());
            Object summary = field(UnitDisplayPanel.class, SUMMARY_FIELD).get(this);
            // Looked up on the summary panel's runtime class, since getDeclaredField only finds
            // fields declared on the class given.
            Object info = field(summary.getClass(), SUMMARY_LABEL).get(summary);
            String html = UnitToolTip.wrapWithHTML("<TABLE CELLSPACING=0 CELLPADDING=0 width=100%>" + rows + "</TABLE>");
            // The info field is used as a JLabel when it is one, and otherwise as a text
            // component.
            if (info instanceof JLabel) {
                ((JLabel) info).setText(html);
            } else {
                ((JTextComponent) info).setText(html);
            }
            JPanel content = (JPanel) field(summary.getClass(), SUMMARY_CONTENT).get(summary);
            content.revalidate();
            // Resizing to the preferred size right away makes the panel take the new text's
            // height.
            content.setSize(content.getPreferredSize());
        } catch (ReflectiveOperationException | RuntimeException ex) {
            tabFailures.add(SUMMARY_FIELD + ": " + ex);
            MWLogger.errLog(ex);
        }
    }

    /** The owner row of MegaMek's unit tooltip ([ID: n]), left out of the summary. */
    private static final Pattern OWNER_ROW = Pattern.compile(
            "<TR><TD>(?:<span[^>]*>)?<FONT[^>]*>[^<]*<FONT[^>]*> \\[ID: [^\\]<]*\\]</FONT></FONT>(?:</span>)?</TD></TR>");

    public static String withoutOwnerRow(String tip) {
        // Only the first match is removed; text without a match is returned unchanged.
        return OWNER_ROW.matcher(tip).replaceFirst("");
    }

    private static String row(String cell) {
        return "<TR><TD>" + cell + "</TD></TR>";
    }

    /**
     * getDeclaredField searches only the given class, never its superclasses, so callers pass the
     * class that declares the field.
     */
    public static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

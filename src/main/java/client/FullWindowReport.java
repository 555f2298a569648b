/*
 * Adds a report page to the battle window's card stack and switches to it at each report phase.
 * install defers to the Swing event thread, where installNow finds the CardLayout panel two
 * BorderLayout centres deep through mainArea and centre, builds a report panel over a chat strip,
 * and registers that page as a card. A game listener then shows the card on every change into the
 * report phase. It uses the report, card layout, panel and chat captured when the page was built.
 * A layout mismatch returns before anything is added, and a runtime exception is caught and
 * logged.
 */
package client;

import common.util.MWLogger;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import megamek.client.ui.Messages;
import megamek.client.ui.clientGUI.ChatterBox;
import megamek.client.ui.clientGUI.ClientGUI;
import megamek.client.ui.clientGUI.GUIPreferences;
import megamek.client.ui.dialogs.miniReport.MiniReportDisplayPanel;
import megamek.client.ui.util.UIUtil;
import megamek.common.event.GameListenerAdapter;
import megamek.common.event.GamePhaseChangeEvent;

/**
 * Shows MegaMek's round report inside the client's main battle window instead of
 * a separate window: a {@link MiniReportDisplayPanel} with a chat strip under it
 * is added as an extra page of the {@code CardLayout} in the battle window, and
 * that page is shown whenever the report phase starts.
 *
 * BEST-EFFORT: the battle window's layout is MegaMek's, so the pieces are looked
 * up defensively; if anything differs, it is logged and MegaMek's own Round
 * Report window stays in use.
 */
final class FullWindowReport {

    /** Card name for the report page. */
    private static final String CARD = "MekWarsFullWindowReport";

    /** Height of the chat strip under the report, before GUI scaling. */
    private static final int CHAT_HEIGHT = 160;

    /**
     * Not instantiable; every member is static.
     */
    private FullWindowReport() {
    }

    /**
     * Installs the full-window report on the client's battle window, later on
     * the Swing event thread.
     */
    static void install(final ClientGUI gui) {
        // The Swing lookups and additions run later on the event thread, and the catch below
        // covers only the work done inside this task.
        SwingUtilities.invokeLater(() -> {
            try {
                installNow(gui);
            } catch (final RuntimeException ex) {
                // Keep MegaMek's own Round Report window and log the failure.
                MWLogger.errLog("Full-window round report not installed; "
                        + "MegaMek's Round Report window is used instead");
                MWLogger.errLog(ex);
            }
        });
    }

    private static void installNow(final ClientGUI gui) {
        final JPanel main = mainArea(gui.getFrame());
        if (main == null) {
            MWLogger.errLog("Full-window round report not installed: MegaMek's battle "
                    + "window has a different layout; MegaMek's Round Report window is used instead");
            return;
        }
        // The cast cannot fail, because mainArea returns only a panel whose layout is a
        // CardLayout.
        final CardLayout cards = (CardLayout) main.getLayout();

        final MiniReportDisplayPanel report = new MiniReportDisplayPanel(gui);
        // The switch-location button has no use here; it is found by its label text.
        hideButton(report, Messages.getString("MiniReportDisplay.SwitchLocation"));

        // The chat gets a hidden done button and a fixed preferred height, so the
        // report in the centre takes the remaining space.
        final ChatterBox chat = new ChatterBox(gui);
        final JButton noDone = new JButton();
        noDone.setVisible(false);
        chat.setDoneButton(noDone);
        // In the SOUTH slot BorderLayout stretches the strip to the full width and ignores the
        // preferred width of 0, so only the height counts: 160 at a GUI scale of 1.
        chat.getComponent().setPreferredSize(new Dimension(0, UIUtil.scaleForGUI(CHAT_HEIGHT)));

        final JPanel view = new JPanel(new BorderLayout());
        view.setName(CARD);
        view.add(report, BorderLayout.CENTER);
        view.add(chat.getComponent(), BorderLayout.SOUTH);
        // Shown only once the report phase is reached.
        view.setVisible(false);
        // Registered under CARD, the same key the listener later passes to CardLayout.show.
        main.add(view, CARD);

        // Switch to the report page each time the report phase starts.
        gui.getClient().getGame().addGameListener(new GameListenerAdapter() {
            @Override
            public void gamePhaseChange(final GamePhaseChangeEvent e) {
                // Runs on every report phase, not only the first, and the listener is never
                // removed.
                if (e.getNewPhase().isReport()) {
                    // The game's events come on the battle's thread; Swing is worked on its own.
                    SwingUtilities.invokeLater(() -> {
                        report.setVisible(true);
                        cards.show(main, CARD);
                        // Called only after the page switch, on the same chat that sits at the foot
                        // of the report page.
                        chat.moveToEnd();
                    });
                }
            }
        });

        // Default MegaMek's automatic report display in the report phase to off.
        GUIPreferences.getInstance().setDefault("MiniReportAutoDisplayReportPhase", 0);
    }

    /**
     * Finds the client's battle window panel that uses a {@code CardLayout} - or
     * null if MegaMek's layout is not what we know. Both spots are BorderLayout
     * centres.
     */
    private static JPanel mainArea(final JFrame frame) {
        // First level: the centre of the frame's content pane, which must be a Container;
        // otherwise null is returned.
        final Component clientPanel = centre(frame.getContentPane());
        if (!(clientPanel instanceof Container)) {
            return null;
        }
        // Second level: the centre of that container must be a JPanel with a CardLayout, otherwise
        // null is returned.
        final Component main = centre((Container) clientPanel);
        if ((main instanceof JPanel) && (((JPanel) main).getLayout() instanceof CardLayout)) {
            return (JPanel) main;
        }
        return null;
    }

    /** What sits in this container's BorderLayout "Center", tolerant of other layouts. */
    private static Component centre(final Container container) {
        // Any other layout manager yields null, so mainArea gives up at that level instead of
        // throwing.
        if (container.getLayout() instanceof BorderLayout) {
            return ((BorderLayout) container.getLayout()).getLayoutComponent(BorderLayout.CENTER);
        }
        return null;
    }

    /** Hides any button under {@code container} carrying exactly this text. */
    private static void hideButton(final Container container, final String text) {
        // A depth-first walk over all descendants. Every matching button is hidden, not just the
        // first, and a matching button's own children are not searched.
        for (final Component c : container.getComponents()) {
            // The text must match exactly, case included, and a button whose text is null never
            // matches, because equals is called on the search text.
            if ((c instanceof AbstractButton) && text.equals(((AbstractButton) c).getText())) {
                c.setVisible(false);
            } else if (c instanceof Container) {
                hideButton((Container) c, text);
            }
        }
    }
}

/*
 * The client's main window: the chat, shown as HTML, above a line where the player types chat and
 * commands for the campaign server. addChat puts a line at the end of the chat, with the colours
 * in its tags lightened where a dark theme needs it; the chat's own background and text colour
 * come from UiThemes too. A clicked link goes to openLink. The menu picks the player's logo and
 * a pilot's portrait for the server, switches the theme, and opens the unit list and the build
 * table viewer; the logo, theme and unit order picked are kept in the config.
 */
package client.gui;

import client.GUIClientConfig;
import client.MWClient;
import client.UiThemes;
import client.gui.dialog.buildtableviewer.BuildTableViewer;

import common.util.BuildInfo;
import common.util.MWLogger;
import common.util.MekSummaryOrder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Window;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import megamek.common.Configuration;
import megamek.common.loaders.MekSummary;
import megamek.common.loaders.UnitFile;

/**
 * The chat, the line to type into and the menu. Used on the event thread only.
 */
public class MainWindow extends JFrame {

    /** The config key of the logo picked, as sent to the server. */
    public static final String LOGO = "LOGO";

    /** The config key of the unit list's order, a {@link MekSummaryOrder} index. */
    public static final String UNITORDER = "UNITORDER";

    /** The unit list's orders, by {@link MekSummaryOrder} index. */
    private static final String[] ORDERS = { "By chassis", "By model", "By weight", "By battle value", "By year",
            "By cost", "By rules level" };

    private final MWClient client;

    private final JEditorPane chat = new JEditorPane("text/html", "");

    public MainWindow(final MWClient client) {
        super(BuildInfo.productVersion());
        this.client = client;
        WindowIcons.apply(this);
        chat.setEditable(false);
        chatColours();
        chat.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                openLink(e.getDescription());
            }
        });
        final JTextField input = new JTextField();
        input.addActionListener(e -> {
            if (!input.getText().isBlank()) {
                client.sendChat(input.getText().trim());
            }
            input.setText("");
        });
        add(new JScrollPane(chat), BorderLayout.CENTER);
        add(input, BorderLayout.SOUTH);
        setJMenuBar(menus());
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(800, 600);
        setLocationRelativeTo(null);
        setVisible(true);
        input.requestFocusInWindow();
    }

    /** The chat's background and text colour, readable on the theme in force. */
    private void chatColours() {
        final Color background = UiThemes.chatBackground(null);
        chat.setBackground(background);
        // HTML text takes its colour from the style sheet, not from the pane's foreground.
        ((HTMLDocument) chat.getDocument()).getStyleSheet().addRule("body { color: "
                + UiThemes.html(UiThemes.chatText(null, background)) + "; }");
    }

    private JMenuBar menus() {
        final JMenu player = new JMenu("Player");
        player.add("Change Logo").addActionListener(e -> changeLogo());
        player.add("Pilot Portrait").addActionListener(e -> pilotPortrait());
        final JMenu themes = new JMenu("UI Theme");
        final ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < UiThemes.count(); i++) {
            final String theme = UiThemes.configValue(i);
            final JRadioButtonMenuItem item = new JRadioButtonMenuItem(UiThemes.name(i),
                    UiThemes.className(theme).equals(UIManager.getLookAndFeel().getClass().getName()));
            item.addActionListener(e -> setTheme(theme));
            group.add(item);
            themes.add(item);
        }
        final JMenu view = new JMenu("View");
        view.add(themes);
        view.add("Units").addActionListener(e -> showUnits());
        view.add("Build Tables").addActionListener(e -> BuildTableViewer.open(this));
        final JMenuBar bar = new JMenuBar();
        bar.add(player);
        bar.add(view);
        return bar;
    }

    /** Sends the logo picked to the server and keeps it in the config; Cancel sends nothing. */
    private void changeLogo() {
        final GUIClientConfig config = client.getConfig();
        final String logo = LogoChooser.choose(this, config.getParam(LOGO));
        if (logo != null) {
            config.setParam(LOGO, logo);
            config.saveConfig();
            client.sendChat("/c setlogo#" + logo);
        }
    }

    /** Asks which pilot, then sends the portrait picked for them; a cancelled step sends nothing. */
    private void pilotPortrait() {
        final String pilot = JOptionPane.showInputDialog(this, "Which pilot's portrait?", "Pilot Portrait",
                JOptionPane.QUESTION_MESSAGE);
        // The client doesn't know the pilot's portrait now, so the chooser starts on the default.
        final String portrait = pilot == null || pilot.isBlank() ? null
                : PortraitChooser.choose(this, pilot.trim(), null);
        if (portrait != null) {
            client.sendChat("/c setportrait#" + pilot.trim() + "#" + portrait);
        }
    }

    /** Puts on the theme, in every window, and keeps it in the config. */
    private void setTheme(final String theme) {
        try {
            UIManager.setLookAndFeel(UiThemes.className(theme));
        } catch (Exception e) {
            MWLogger.errLog(e);
            return;
        }
        for (Window window : Window.getWindows()) {
            SwingUtilities.updateComponentTreeUI(window);
        }
        chatColours();
        client.getConfig().setParam("ui.theme", theme);
        client.getConfig().saveConfig();
    }

    /** The unit files, in the order the config keeps; Show opens the selected one in the unit window. */
    private void showUnits() {
        final GUIClientConfig config = client.getConfig();
        final List<MekSummary> units = UnitFile.summaries(Configuration.unitsDir());
        final DefaultListModel<String> names = new DefaultListModel<>();
        final JList<String> list = new JList<>(names);
        final JComboBox<String> order = new JComboBox<>(ORDERS);
        order.addActionListener(e -> {
            units.sort(MekSummaryOrder.by(order.getSelectedIndex()));
            names.clear();
            for (MekSummary unit : units) {
                names.addElement(String.format("%s, %.0f t, %d BV, %d, %,d C-bills, %s", unit.getName(),
                        unit.getTons(), unit.getBV(), unit.getYear(), unit.getCost(), unit.getLevel()));
            }
            // Opening the list picks the kept order too: the file is written only for a new one.
            final String picked = Integer.toString(order.getSelectedIndex());
            if (!picked.equals(config.getParam(UNITORDER))) {
                config.setParam(UNITORDER, picked);
                config.saveConfig();
            }
        });
        // An order the list doesn't offer gives the first.
        final int saved = config.getIntParam(UNITORDER);
        order.setSelectedIndex(saved >= 0 && saved < ORDERS.length ? saved : 0);
        final JButton show = new JButton("Show");
        show.addActionListener(e -> {
            if (list.getSelectedIndex() >= 0) {
                final MekSummary unit = units.get(list.getSelectedIndex());
                try {
                    MWUnitDisplay.showWindow(client, UnitFile.load(unit.getSourceFile()), unit.getName());
                } catch (IOException ex) {
                    MWLogger.errLog(ex);
                }
            }
        });
        final JDialog dialog = new JDialog(this, "Units", false);
        dialog.add(order, BorderLayout.NORTH);
        dialog.add(new JScrollPane(list), BorderLayout.CENTER);
        dialog.add(show, BorderLayout.SOUTH);
        dialog.setSize(520, 360);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /** Adds one line of HTML at the end of the chat and scrolls to it. */
    public void addChat(final String html) {
        final HTMLDocument doc = (HTMLDocument) chat.getDocument();
        try {
            doc.insertBeforeEnd(doc.getElement(doc.getDefaultRootElement(), StyleConstants.NameAttribute,
                    HTML.Tag.BODY), "<div>" + UiThemes.readableHtml(html, chat.getBackground()) + "</div>");
        } catch (BadLocationException | IOException e) {
            MWLogger.errLog(e);
        }
        chat.setCaretPosition(doc.getLength());
    }

    /**
     * Where every link clicked in the chat goes: MWCREATE opens the account dialog, a web address
     * opens in the browser.
     */
    void openLink(final String target) {
        if ("MWCREATE".equals(target)) {
            client.createAccount();
            return;
        }
        try {
            Desktop.getDesktop().browse(new URI(target));
        } catch (Exception e) {
            MWLogger.errLog("Link " + target + " not opened: " + e);
        }
    }
}

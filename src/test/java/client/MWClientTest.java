/*
 * Drives the real client end to end against a loopback socket that plays the campaign server. Each
 * test writes a config file into a temporary install directory, starts the client, accepts its
 * connection, then reads the lines the client sends and writes server lines back. Swing helpers
 * find windows by title and components by type, and press buttons or menu items on the event
 * thread, while waitFor polls until a condition holds. Battle tests hand encoded orders straight
 * to doParseDataInput through receive, watch the hosted GameServer through game listeners, and
 * check the status and GE lines the client reports.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.gui.MWUnitDisplay;
import client.gui.MainWindow;
import client.gui.WindowIcons;

import common.campaign.GarrisonCaspar;
import common.campaign.GarrisonOrder;
import common.campaign.GarrisonPrincess;
import common.campaign.OpSettingsOrder;
import common.campaign.StandingStill;
import common.campaign.VictoryRule;
import common.util.MekSummaryOrder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;

import megamek.client.bot.AIType;
import megamek.client.ui.clientGUI.GUIPreferences;
import megamek.common.board.Board;
import megamek.common.board.Coords;
import megamek.common.enums.GamePhase;
import megamek.common.enums.WeaponSortOrder;
import megamek.common.event.GameEndEvent;
import megamek.common.event.GameListenerAdapter;
import megamek.common.event.GamePhaseChangeEvent;
import megamek.common.event.GameRoundEndEvent;
import megamek.common.game.Game;
import megamek.common.loaders.UnitFile;
import megamek.common.units.Entity;
import megamek.common.weapons.handlers.WeaponOrderHandler;
import megamek.server.GameServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test fails once it runs past 60 seconds, so a dialog that never opens or a line that never
 * arrives ends the run instead of hanging it.
 */
@Timeout(60)
class MWClientTest {

    /**
     * JUnit gives each test a fresh directory, so config files written or saved in one test never
     * reach another.
     */
    @TempDir
    Path dir;

    /** Stands in for the campaign server. */
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    /**
     * Set by start; close uses it with no null check, so every test must call start.
     */
    private MWClient client;
    /**
     * Stays null when a test never calls accept, as in the TLS test, whose connection is taken
     * inside its own try block; close checks for that.
     */
    private Socket socket;
    /**
     * readLine here blocks until the client sends a line or the 10-second socket timeout throws.
     */
    private BufferedReader in;
    /**
     * Built with autoflush, so each println reaches the client at once.
     */
    private PrintWriter out;

    /**
     * A field initializer that throws a checked exception, as the ServerSocket one does, requires
     * every constructor to declare it; that is this constructor's only purpose.
     */
    MWClientTest() throws Exception {
    }

    /**
     * Runs after each test, including failed ones, so no window or battle outlives its test.
     */
    @AfterEach
    void close() throws Exception {
        // The frame and the battle are closed on the event thread; client.battle stays null when
        // no garrison order started a battle.
        SwingUtilities.invokeAndWait(() -> {
            client.getMainFrame().dispose();
            if (client.battle != null) {
                client.battle.close();
            }
        });
        // The listening socket is closed before the accepted one; both belong to this test
        // instance only.
        server.close();
        if (socket != null) {
            socket.close();
        }
    }

    /** Starts the client as main does, in an install directory whose config points at server. */
    private void start(final String settings) throws Exception {
        // The config is written before start reads it, and the test's settings come after the
        // three fixed lines, so a repeated key overrides them: SERVERPORT=abc in
        // unreadableSettingsFallBack leaves the port reading as 0.
        Files.writeString(dir.resolve(GUIClientConfig.FILE), "SERVERIP="
                + InetAddress.getLoopbackAddress().getHostAddress() + "\nSERVERPORT=" + server.getLocalPort()
                + "\nUPDATEURL=off\n" + settings);
        // The client connects while starting; the server socket's backlog of 1 holds that
        // connection until accept takes it.
        client = MWClient.start(dir.toFile());
    }

    /**
     * Takes the client's single connection; tests that expect no working connection never call it.
     */
    private void accept() throws Exception {
        socket = server.accept();
        // Without the timeout a missing line would block until the class-wide 60-second limit
        // instead of failing in 10 seconds.
        socket.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // Autoflush is on, so a line written here is sent at once rather than held in a buffer.
        out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
    }

    /**
     * Polls every 20 ms up to 500 times, about ten seconds, then asserts once more, so a condition
     * that only turns true on the last check still passes and one that never does fails here.
     */
    private static void waitFor(final BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the first match in depth-first order, so where several components share a type, the
     * earliest in the tree wins; null when there is none.
     */
    private <T extends Component> T find(final Container c, final Class<T> type) {
        final List<T> found = all(c, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The components of that type in c, depth first. */
    private static <T extends Component> List<T> all(final Container c, final Class<T> type) {
        final List<T> out = new ArrayList<>();
        // A matching container is both collected and searched, so a nested match comes right after
        // its parent in the list.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                out.add(type.cast(child));
            }
            if (child instanceof Container) {
                out.addAll(all((Container) child, type));
            }
        }
        return out;
    }

    /** The showing window with that title, or null. */
    private static Window showing(final String title) {
        // Window.getWindows also lists windows that are no longer shown, so isShowing keeps only
        // visible ones; a window that is neither Dialog nor Frame gives a null title, which equals
        // never matches.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && title.equals(w instanceof Dialog ? ((Dialog) w).getTitle()
                    : w instanceof Frame ? ((Frame) w).getTitle() : null)) {
                return w;
            }
        }
        return null;
    }

    /** The showing window with that title, once one shows. */
    private static Window window(final String title) throws Exception {
        // Looks the window up again after the wait, so the window returned is the one showing at
        // that moment.
        waitFor(() -> showing(title) != null);
        return showing(title);
    }

    /** Whether a window with that title shows that text. */
    private static boolean shows(final String title, final String text) {
        // False while no such window shows, so a waitFor on it keeps polling through a dialog that
        // closes and reopens, as the account dialog does after a rejected try.
        final Window w = showing(title);
        return w != null && text(w).contains(text);
    }

    /** The text of the window's labels. */
    private static String text(final Window w) {
        // Only label texts are joined, with single spaces; text in fields, buttons or lists is not
        // part of the result.
        return all(w, JLabel.class).stream().map(JLabel::getText).collect(Collectors.joining(" "));
    }

    /** Presses the button with that text, or that tooltip, in c. */
    private static void click(final Container c, final String text) throws Exception {
        // Text or tooltip may match, so icon buttons with only a tooltip can be pressed too; the
        // first match in depth-first order wins, and orElseThrow fails the test when none exists.
        final AbstractButton button = all(c, AbstractButton.class).stream()
                .filter(b -> text.equals(b.getText()) || text.equals(b.getToolTipText())).findFirst().orElseThrow();
        // invokeAndWait runs the click on the event thread and returns only after its handlers
        // have run.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /** Picks the main window's menu item with that text; it may open a modal dialog, so this doesn't wait. */
    private void menu(final String text) {
        // The main frame is cast to JFrame to reach its menu bar, which item searches.
        final JMenuItem item = item(((JFrame) client.getMainFrame()).getJMenuBar(), text);
        // invokeLater returns at once, so a modal dialog the item opens cannot block the test
        // thread; the caller then waits for it with window.
        SwingUtilities.invokeLater(item::doClick);
    }

    /**
     * Searches menus and submenus depth first: an element whose text doesn't match, a menu
     * included, is searched into, and the first item with the text wins; null when none matches.
     */
    private static JMenuItem item(final MenuElement menu, final String text) {
        for (MenuElement e : menu.getSubElements()) {
            final JMenuItem found = e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())
                    ? (JMenuItem) e : item(e, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The setting as the client saved it in its config file. */
    private String saved(final String key) {
        // Reads the file afresh rather than the client's config object, so it shows only what has
        // reached disk.
        return new GUIClientConfig(dir.resolve(GUIClientConfig.FILE).toFile()).getParam(key);
    }

    /** Types a line and reads it back at the server, so nothing else was sent before it. */
    private void nothingSent() throws Exception {
        type("done");
        // The client writes its lines in order on one socket, so reading this line next proves no
        // other line was sent since the last read.
        assertEquals("CH|done", in.readLine());
    }

    /**
     * The first JEditorPane of the main frame is taken as the chat pane.
     */
    private JEditorPane chat() {
        return find(client.getMainFrame(), JEditorPane.class);
    }

    private boolean chatShows(final String text) {
        // Reads the document's plain text, so HTML tags in server lines don't appear: the line
        // with a font tag reads "Bob: hi". A read that throws counts as not shown, so waitFor
        // simply tries again.
        try {
            return chat().getDocument().getText(0, chat().getDocument().getLength()).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    private void type(final String text) throws Exception {
        // The first text field of the main frame is taken as the chat input.
        final JTextField input = find(client.getMainFrame(), JTextField.class);
        SwingUtilities.invokeAndWait(() -> {
            // postActionEvent fires the field's action listeners as pressing Enter would, and it
            // runs on the event thread inside invokeAndWait.
            input.setText(text);
            input.postActionEvent();
        });
    }

    @Test
    void startsSignsOnAndChats() throws Exception {
        start("USERNAME=Alice\nPASSWORD=pw\nui.theme=flatlafdark\n");
        accept();
        // The first line the client sends is its sign-on, carrying the configured user name and
        // password.
        assertEquals("SIGNON|Alice|pw|5", in.readLine());
        assertEquals("com.formdev.flatlaf.FlatDarkLaf", UIManager.getLookAndFeel().getClass().getName());
        // Both the main frame and the root frame JOptionPane dialogs fall back on carry one icon
        // for each entry of WindowIcons.SIZES.
        assertEquals(WindowIcons.SIZES.length, client.getMainFrame().getIconImages().size());
        assertEquals(WindowIcons.SIZES.length, JOptionPane.getRootFrame().getIconImages().size());

        // A line from the server shows in the chat, its text and colours readable on the dark theme.
        out.println("CH|Bob: <font color=\"black\">hi</font>");
        waitFor(() -> chatShows("Bob: hi"));
        final JEditorPane chat = chat();
        final HTMLDocument doc = (HTMLDocument) chat.getDocument();
        // The body colour from the chat's style sheet must keep a contrast of at least 4.5 against
        // the chat background on the dark theme.
        assertTrue(UiThemes.contrast(doc.getStyleSheet().getForeground(doc.getStyleSheet().getRule("body")),
                chat.getBackground()) >= 4.5);
        // Takes the first font colour left in the pane's HTML after the server's line; it is
        // passed as the assertion message so a failure names the colour.
        final Matcher font = Pattern.compile("font color=\"([^\"]+)\"").matcher(chat.getText());
        assertTrue(font.find());
        assertTrue(UiThemes.contrast(UiThemes.parse(font.group(1)), chat.getBackground()) >= 4.5,
                font.group(1));

        // Typed chat goes to the server as CH|, commands as typed.
        type("hello there");
        assertEquals("CH|hello there", in.readLine());
        // A line beginning with a slash is sent exactly as typed, with no CH| prefix.
        type("/c who");
        assertEquals("/c who", in.readLine());

        // Closing the server side must leave a client notice in the chat.
        socket.close();
        waitFor(() -> chatShows("CLIENT: The connection to the server is closed."));
    }

    @Test
    void serverSettingsAnswerTheLastValueSent() throws Exception {
        start("");
        accept();
        // Discards the sign-on line, which this test doesn't check.
        in.readLine();
        // For a repeated key the later line wins: 12 then 14 reads back as 14. Everything after
        // the key stays in the value, so "a|b" keeps its bar, and a key with no value reads as an
        // empty string while a key never sent gives null.
        out.println("PL|SC|MinPasswordLength|12");
        out.println("PL|SC|MinPasswordLength|14");
        out.println("PL|SC|Motd|a|b");
        out.println("PL|SC|DisableWeather");
        // The test relies on server lines being handled in order, so seeing done in the chat means
        // every setting line before it was handled.
        out.println("CH|done");
        waitFor(() -> chatShows("done"));
        assertEquals("14", client.getserverConfigs("MinPasswordLength"));
        assertEquals("a|b", client.getserverConfigs("Motd"));
        assertEquals("", client.getserverConfigs("DisableWeather"));
        assertNull(client.getserverConfigs("Unset"));
    }

    @Test
    void useTlsOpensTheConnectionWithATlsHandshake() throws Exception {
        // The server reads the first byte and hangs up, so the handshake fails and start goes on.
        final CompletableFuture<Integer> first = CompletableFuture.supplyAsync(() -> {
            // Accepts on a pool thread, so start can run on the test thread at the same time and
            // the future gives the first byte the client sent.
            try (Socket s = server.accept()) {
                return s.getInputStream().read();
            } catch (Exception e) {
                return -1;
            }
        });
        // USETLS=true makes the client open a TLS connection instead of a plain one.
        start("USETLS=true\n");
        // 22 opens a TLS handshake record; a plain sign-on line would start with 'S'.
        assertEquals(22, first.get(10, TimeUnit.SECONDS));
        // The handshake fails, yet start returns and the chat reports the failed connection.
        waitFor(() -> chatShows("CLIENT: Couldn't connect"));
    }

    @Test
    void unreadableSettingsFallBack() throws Exception {
        // Each setting is unreadable in its own way: a port that isn't a number, a theme that
        // doesn't exist, a key with no '=', and a comment line.
        start("SERVERPORT=abc\nui.theme=nosuch\nUNITWINDOWWIDTH\n# a comment\n");
        // The unknown theme name falls back to the FlatLaf light look.
        assertEquals("com.formdev.flatlaf.FlatLightLaf", UIManager.getLookAndFeel().getClass().getName());
        waitFor(() -> chatShows("CLIENT: Couldn't connect"));
        // Chat sent with no connection gives a notice in the chat rather than an exception.
        client.sendChat("anyone?");
        waitFor(() -> chatShows("CLIENT: Not connected"));

        final GUIClientConfig config = client.getConfig();
        // An unreadable number reads as 0, and so does a key never set, as UNITWINDOWHEIGHT shows.
        assertEquals(0, config.getIntParam("SERVERPORT"));
        assertEquals(0, config.getIntParam("UNITWINDOWHEIGHT"));
        // A key without '=' is present with an empty value, while a line starting with # is no key
        // at all.
        assertEquals("", config.getParam("UNITWINDOWWIDTH"));
        assertNull(config.getParam("# a comment"));
        // After setParam and saveConfig, a fresh reader of the file sees 400, so saving writes the
        // changed value to disk.
        config.setParam("UNITWINDOWWIDTH", "400");
        config.saveConfig();
        assertEquals(400, new GUIClientConfig(new File(dir.toFile(), GUIClientConfig.FILE))
                .getIntParam("UNITWINDOWWIDTH"));
    }

    @Test
    void accountDialogCreatesTheAccountOnceThePasswordsMatchAndPassTheRules() throws Exception {
        start("USERNAME=Alice\nPASSWORD=pw\n");
        accept();
        in.readLine();
        // PL|ACCOUNT|link opens the dialog titled "Create your account".
        out.println("PL|ACCOUNT|link");
        Window dialog = window("Create your account");
        List<JPasswordField> boxes = all(dialog, JPasswordField.class);
        // The first box holds the password signed on with.
        assertEquals("pw", new String(boxes.get(0).getPassword()));
        // The second box differs from the first, so the client rejects the pair with the mismatch
        // message and sends nothing.
        boxes.get(1).setText("px");
        click(dialog, "Create account");
        waitFor(() -> shows("Create your account", "The passwords didn't match."));
        // The dialog is looked up again after each rejection, and so are its boxes, since the
        // window showing then may not be the one clicked.
        dialog = window("Create your account");
        boxes = all(dialog, JPasswordField.class);
        boxes.get(0).setText("short");
        boxes.get(1).setText("short");
        click(dialog, "Create account");
        // Five characters are too short, so this pair is rejected by the length rule even though
        // both boxes match.
        waitFor(() -> shows("Create your account", "Passwords must be between 8"));
        dialog = window("Create your account");
        boxes = all(dialog, JPasswordField.class);
        boxes.get(0).setText("long enough");
        boxes.get(1).setText("long enough");
        click(dialog, "Create account");
        // An accepted password goes to the server as /c createaccount# followed by the password.
        assertEquals("/c createaccount#long enough", in.readLine());

        // Not me leaves a link in the chat that opens the dialog again, in the server's last mode.
        out.println("PL|ACCOUNT|claim");
        // The claim mode opens a dialog titled "Set your password" instead of the create one.
        click(window("Set your password"), "Not me");
        waitFor(() -> chatShows("No account was created"));
        SwingUtilities.invokeLater(() -> chat().fireHyperlinkUpdate(
                new HyperlinkEvent(chat(), HyperlinkEvent.EventType.ACTIVATED, null, "MWCREATE")));
        dialog = window("Set your password");
        // The reopened dialog holds the last password accepted, not the one signed on with.
        assertEquals("long enough", new String(all(dialog, JPasswordField.class).get(0).getPassword()));
        click(dialog, "Not me");
        // Not me on the reopened dialog sends nothing to the server either.
        nothingSent();
    }

    @Test
    void defenseOfferDefendsOrCloses() throws Exception {
        start("");
        accept();
        in.readLine();
        // The offer's id 7 comes back in /c acceptdefense#7; the trailing 1 here and the 0 in the
        // Tharkad offer select the two texts the test checks.
        out.println("PL|DEFOFFER|7|90|Luthien|Kurita|Raid|3|2400|1");
        Window offer = window("Luthien is under attack!");
        assertTrue(text(offer).contains("Kurita forces are attacking it (Raid: 3 units, 2400 BV)"), text(offer));
        assertTrue(text(offer).contains("your House's garrison defends it"));
        click(offer, "Defend");
        assertEquals("/c acceptdefense#7", in.readLine());

        out.println("PL|DEFOFFER|8|90|Tharkad|Davion|Probe|1|900|0");
        offer = window("Tharkad is under attack!");
        assertTrue(text(offer).contains("the attack is called off"));
        // DEFCLOSE with the offer's id closes that offer's window without sending anything.
        out.println("PL|DEFCLOSE|8");
        waitFor(() -> showing("Tharkad is under attack!") == null);
        // A repeated offer replaces the open one, and stays open as its countdown runs.
        out.println("PL|DEFOFFER|9|90|Galax|Steiner|Raid|2|1800|1");
        window("Galax is under attack!");
        out.println("PL|DEFOFFER|9|90|Galax|Steiner|Raid|4|3600|1");
        // The new offer's 4 units show, and the 90 no longer reads as 1:30, so the countdown keeps
        // running in the same open offer instead of starting over.
        waitFor(() -> shows("Galax is under attack!", "4 units") && !shows("Galax is under attack!", "1:30"));
        nothingSent();
    }

    @Test
    void reconSendsThePickedOrderAndNothingOtherwise() throws Exception {
        start("");
        accept();
        in.readLine();
        // The number after the planet is the recon points the dialog reports.
        out.println("PL|RECON|Hesperus II|2");
        Window recon = window("Recon: Hesperus II");
        assertTrue(text(recon).contains("2 recon points on Hesperus II"));
        final List<JComboBox> boxes = all(recon, JComboBox.class);
        SwingUtilities.invokeAndWait(() -> {
            boxes.get(0).setSelectedIndex(1);
            for (int i = 0; i < boxes.get(1).getItemCount(); i++) {
                // Picks the option whose text begins with "EMI: on" in the second box.
                if (boxes.get(1).getItemAt(i).toString().startsWith("EMI: on")) {
                    boxes.get(1).setSelectedIndex(i);
                }
            }
        });
        click(recon, "Use recon point");
        // The second map type, Badlands, with EMI on.
        assertEquals("/c recon#1,1,EMI,1", in.readLine());

        out.println("PL|RECON|Luthien|1");
        // Cancel closes the dialog without sending a command, which nothingSent confirms at the
        // end.
        click(window("Recon: Luthien"), "Cancel");
        // Galax has no map types to order, so no dialog opens.
        out.println("PL|RECON|Galax|1");
        // The CH line after the Galax order shows in the chat only once that order was handled, so
        // the check for a dialog cannot run too early.
        out.println("CH|after Galax");
        waitFor(() -> chatShows("after Galax"));
        assertNull(showing("Recon: Galax"));
        nothingSent();
    }

    @Test
    void planetControlIsReplacedWhenItsHousesAreKnown() throws Exception {
        // MWLogger prints info lines to System.out, so swapping in this stream captures the
        // client's control messages.
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final PrintStream console = System.out;
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            start("");
            accept();
            in.readLine();
            // The log shows this line as control {1=40, 2=60}: after the planet and a count of 2
            // come house and share pairs.
            out.println("PL|PCU|2|2|1|40|2|60");
            // House 9 is unknown, so Luthien keeps its standings; the next update replaces them whole.
            out.println("PL|PCU|2|2|1|50|9|50");
            // A count of 1 with house 3 at 100 replaces both earlier standings whole.
            out.println("PL|PCU|2|1|3|100");
            // Planet 99 is unknown, so the update is logged as not applied.
            out.println("PL|PCU|99|0");
            out.println("CH|end");
            waitFor(() -> chatShows("end"));
        } finally {
            // Restored in finally, so a failing wait never leaves System.out captured for later
            // tests.
            System.setOut(console);
        }
        final String logged = log.toString(StandardCharsets.UTF_8);
        assertTrue(logged.contains("Control of Luthien is now {1=40, 2=60}"), logged);
        assertTrue(logged.contains("Planet control not updated, its planet or a house is unknown: PL|PCU|2|2|1|50|9|50"));
        assertTrue(logged.contains("Control of Luthien is now {3=100}"));
        assertTrue(logged.contains("not updated, its planet or a house is unknown: PL|PCU|99|0"));
    }

    @Test
    void logoAndPortraitPicksGoToTheServer() throws Exception {
        start("");
        accept();
        in.readLine();
        menu("Change Logo");
        Window chooser = window("Change Logo");
        // The logo chooser's buttons carry the image name as their text or tooltip, which click
        // matches.
        click(chooser, "blank");
        click(chooser, "OK");
        // The pick goes to the server as a path from the install directory and is saved under
        // MainWindow.LOGO as well.
        assertEquals("/c setlogo#logos/Blank/blank.png", in.readLine());
        assertEquals("logos/Blank/blank.png", saved(MainWindow.LOGO));
        menu("Change Logo");
        chooser = window("Change Logo");
        // Reopened, the chooser marks one button as selected, the logo picked before.
        assertTrue(all(chooser, JToggleButton.class).stream().anyMatch(AbstractButton::isSelected));
        click(chooser, "Cancel");

        menu("Pilot Portrait");
        Window ask = window("Pilot Portrait");
        // The name typed here is used both in the chooser's title and in the command sent.
        find(ask, JTextField.class).setText("Jane Doe");
        click(ask, "OK");
        chooser = window("Portrait for Jane Doe");
        click(chooser, "blank.png");
        click(chooser, "OK");
        // Unlike the logo, the portrait path leaves out its top folder, the form that
        // Pilot.portraitProblem takes relative to the portraits folder.
        assertEquals("/c setportrait#Jane Doe#Blank/blank.png", in.readLine());
        menu("Pilot Portrait");
        // Cancel on the name dialog opens no chooser and sends nothing.
        click(window("Pilot Portrait"), "Cancel");
        nothingSent();
    }

    @Test
    void themeMenuSwitchesTheLookAndKeepsIt() throws Exception {
        start("ui.theme=flatlaf\n");
        menu("Flat Dark");
        // menu returns before the click runs, so the test waits for the saved theme rather than
        // reading it at once.
        waitFor(() -> "flatlafdark".equals(saved("ui.theme")));
        assertEquals("com.formdev.flatlaf.FlatDarkLaf", UIManager.getLookAndFeel().getClass().getName());
        // The chat follows: a dark background.
        assertTrue(UiThemes.luminance(chat().getBackground()) < 0.4);
    }

    @Test
    void unitListSortsAsKeptAndShowsAUnit() throws Exception {
        // The kept order is read from the config at start, so the list first sorts by weight.
        start("UNITORDER=" + MekSummaryOrder.WEIGHT + "\n");
        menu("Units");
        final Window units = window("Units");
        final JList<?> list = find(units, JList.class);
        assertEquals(List.of("Locust", "Hunchback", "Vedette", "Shadow"), firstWords(list));
        // Picking another order in the box resorts the list at once and saves the choice under
        // MainWindow.UNITORDER.
        SwingUtilities.invokeAndWait(() -> find(units, JComboBox.class).setSelectedIndex(
                MekSummaryOrder.MODEL));
        assertEquals(List.of("Hunchback", "Locust", "Vedette", "Shadow"), firstWords(list));
        assertEquals("1", saved(MainWindow.UNITORDER));

        // In model order the entry at index 1 is the Locust, whose window then opens.
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
        click(units, "Show");
        final Window unit = window("Locust LCT-1V");
        SwingUtilities.invokeAndWait(() -> {
            // The resize and the closing event run in one event-thread task; closing is what saves
            // the window's width and height to the config.
            unit.setSize(400, 500);
            unit.dispatchEvent(new WindowEvent(unit, WindowEvent.WINDOW_CLOSING));
        });
        assertEquals("400", saved("UNITWINDOWWIDTH"));
        assertEquals("500", saved("UNITWINDOWHEIGHT"));
        // A window with no client shows its unit too.
        final Entity locust = UnitFile.load(new File("data/units/Locust_LCT-1V.unit"));
        // showWindow with a null client still opens a window under the given title.
        SwingUtilities.invokeAndWait(() -> MWUnitDisplay.showWindow(null, locust, "No client"));
        window("No client").dispose();
    }

    private static List<String> firstWords(final JList<?> list) {
        final List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            // Keeps the text before the first space of each entry, the unit's first word.
            out.add(list.getModel().getElementAt(i).toString().split(" ")[0]);
        }
        return out;
    }

    @Test
    void buildTablesShowTheirRowsAndOpenSubTables() throws Exception {
        start("");
        menu("Build Tables");
        final Window viewer = window("Build Tables");
        final JTable table = find(viewer, JTable.class);
        // Selecting the Standard table in the box fills the table with its rows.
        SwingUtilities.invokeAndWait(() -> find(viewer, JComboBox.class).setSelectedItem("Standard"));
        assertEquals(List.of("40 Hunchback HBK-4G", "35 Shadow Hawk SHD-2H", "25 Light (table)"), rows(table));
        SwingUtilities.invokeAndWait(() -> {
            // A double click, with click count 2, on row 2 column 1, the "Light (table)" row,
            // replaces the table's rows with that sub-table's.
            final Point row = table.getCellRect(2, 1, true).getLocation();
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, row.x + 2, row.y + 2, 2,
                    false));
        });
        assertEquals(List.of("60 Locust LCT-1V", "40 Vedette Medium Tank"), rows(table));
    }

    private static List<String> rows(final JTable table) {
        final List<String> out = new ArrayList<>();
        for (int i = 0; i < table.getRowCount(); i++) {
            // Joins column 0 and column 1 of each row with a space, as "40 Hunchback HBK-4G".
            out.add(table.getValueAt(i, 0) + " " + table.getValueAt(i, 1));
        }
        return out;
    }

    /** Hands the client lines from the server on the event thread, as its reader does. */
    private void receive(final String... lines) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (String line : lines) {
                // All lines run in a single event-thread task, so no other event-thread work runs
                // between them.
                client.doParseDataInput(line);
            }
        });
    }

    /** A berserk garrison of that AI type on that team, deployed at the edge of that number. */
    private static GarrisonOrder garrison(final int op, final String name, final int team, final AIType type,
            final String... units) {
        // The one team number is passed for both of GarrisonOrder's last two int arguments.
        final GarrisonOrder order = new GarrisonOrder(op, name, "berserk", team, team).setAIType(type);
        for (int i = 0; i < units.length; i++) {
            // Each unit's external id is op times ten plus its index, so op 7's first unit is 70,
            // as the deployment check reads; every unit gets gunnery 4 and piloting 5.
            order.addUnit(units[i] + ".unit", op * 10 + i, name + " pilot " + i, 4, 5);
        }
        return order;
    }

    /** Garrisons of op on teams 1 and 2, a Locust each, which begin the battle. */
    private GameServer locusts(final int op, final int rounds) throws Exception {
        // The first garrison creates client.battle and its server, so rounds can be capped before
        // the second garrison starts the battle.
        receive(garrison(op, "Garrison A", 1, AIType.PRINCESS, "Locust_LCT-1V").encode());
        final GameServer server = client.battle.server;
        server.setMaxRounds(rounds);
        receive(garrison(op, "Garrison B", 2, AIType.CASPAR, "Locust_LCT-1V").encode());
        // The client reports /c status#1 once the battle begins.
        assertEquals("/c status#1", in.readLine());
        return server;
    }

    /** The GE line and the status after it. */
    private void ends(final String ge) throws Exception {
        // The GE line comes first and /c status#0 right after it.
        assertEquals(ge, in.readLine());
        assertEquals("/c status#0", in.readLine());
    }

    @Test
    void opSettingsSetUpTheHostedBattle() throws Exception {
        start("");
        accept();
        in.readLine();
        // Dusk, heavy fog and EMI; a 20 by 18 map with a building.
        receive(new OpSettingsOrder(5, "GO|tacops_standing_still=true", "AT|1000,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,"
                + "0,0,0,0,1000,1000", "PE|0,0,0,Flat|20|18|0", "BL|3,4,40,10,2").encode());
        // The conditions are read before any garrison joins; the random roll in
        // BattleSettings.roll gives a fixed result only where the chances it reads add up to 1000
        // or more.
        final Game game = client.battle.server.getGame();
        assertTrue(StandingStill.on(game));
        assertEquals(List.of(1, 2, true), List.of(game.getPlanetaryConditions().getLight(),
                game.getPlanetaryConditions().getFog(), game.getPlanetaryConditions().isEMI()));
        // The 20 by 18 size and the building at 3,4 are checked on board 0 once the battle has
        // ended.
        locusts(5, 1);
        client.battle.server.awaitEnd(10000);
        final Board board = game.getBoard(0);
        assertEquals(List.of(20, 18), List.of(board.getWidth(), board.getHeight()));
        assertTrue(board.getBuildingAt(new Coords(3, 4)) != null);
    }

    @Test
    void garrisonOrdersMakeAPrincessAndACasparThatFightToTheEnd() throws Exception {
        start("USERNAME=Alice\n");
        accept();
        in.readLine();
        receive(garrison(7, "Garrison A", 1, AIType.PRINCESS, "Hunchback_HBK-4G", "Locust_LCT-1V").encode());
        final GameServer server = client.battle.server;
        final Map<String, Coords> deployed = new ConcurrentHashMap<>();
        // Records each unit's position at the first initiative phase of round 1; the map is
        // concurrent because the listener runs on the server's thread, not the test's.
        server.getGame().addGameListener(new GameListenerAdapter() {
            @Override
            public void gamePhaseChange(final GamePhaseChangeEvent e) {
                if (e.getNewPhase() == GamePhase.INITIATIVE && server.getGame().getCurrentRound() == 1) {
                    server.getGame().getEntitiesVector().forEach(u -> deployed.put(u.getExternalIdAsString(),
                            u.getPosition()));
                }
            }
        });
        // An unknown behaviour gives the default one, here without forced withdrawal.
        // Garrison C comes after the start.
        receive(new GarrisonOrder(7, "Garrison B", "nosuch", 2, 1).addUnit("Shadow_Hawk_SHD-2H.unit", 9, "Kai", 3, 4)
                .addUnit("Vedette_Medium_Tank.unit", 8, "Lee", 4, 5).setAIType(AIType.CASPAR)
                .setForcedWithdrawal(false).setExchangeVariant("v7+kick").encode(),
                garrison(7, "Garrison C", 3, AIType.PRINCESS, "Locust_LCT-1V").encode());
        // Only one status#1 is sent, once Garrison A and B have joined; Garrison C arrives after
        // the start.
        assertEquals("/c status#1", in.readLine());

        final String ge = in.readLine();
        final GameEndEvent end = server.getEnd();
        // The GE line carries the round of the server's own end event and the reason destroyed.
        assertEquals("GE|" + end.getRound() + "|destroyed", ge);
        assertEquals("/c status#0", in.readLine());
        // The forces' keys come in joining order, a Princess for A then a Caspar for B, so index 1
        // is Garrison B.
        assertEquals(List.of(GarrisonPrincess.class, GarrisonCaspar.class),
                client.battle.forces.keySet().stream().map(Object::getClass).toList());
        final GarrisonCaspar b = (GarrisonCaspar) List.copyOf(client.battle.forces.keySet()).get(1);
        // The unknown behaviour "nosuch" comes back under the name DEFAULT, with the withdrawal
        // and exchange settings of the order.
        assertEquals(List.of("DEFAULT", false, "v7+kick"), List.of(b.getBehaviorSettings().getName(),
                b.getBehaviorSettings().isForcedWithdrawal(), b.exchangeVariant()));
        // Garrison C is left out.
        assertEquals(List.of("Alice", "Garrison A", "Garrison B"), server.getGame().getPlayersList().stream()
                .map(p -> p.getName()).toList());
        // Garrison A deploys at edge 1 (north), B at edge 1 too rather than the next side's.
        assertEquals(0, deployed.get("70").getY());
        assertEquals(0, deployed.get("9").getY());
        // Destroyed units leave the entities vector for the out-of-game one, so both are searched
        // to find Kai.
        final List<Entity> units = new ArrayList<>(server.getGame().getEntitiesVector());
        units.addAll(server.getGame().getOutOfGameEntitiesVector());
        final Entity kai = units.stream().filter(u -> u.getExternalIdAsString().equals("9")).findFirst().orElseThrow();
        assertEquals(List.of("Kai", 3, 4), List.of(kai.getCrew().getName(), kai.getCrew().getGunnery(),
                kai.getCrew().getPiloting()));
    }

    @Test
    void anotherPlayersBattleChatBings() throws Exception {
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final PrintStream console = System.err;
        final String sound = dir.resolve("bing.wav").toString();
        // The bing sound points at a file never made in the temp dir, so each bing logs "not
        // played" to System.err rather than sounding; counting those lines counts bings.
        GUIPreferences.getInstance().setValue("SoundBingFilenameChat", sound);
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            start("USERNAME=Alice\n");
            accept();
            in.readLine();
            // The garrison greets as it joins, before the battle begins.
            receive(garrison(2, "Garrison A", 1, AIType.PRINCESS, "Locust_LCT-1V").setGreeting("Alpha holds.")
                    .encode());
            // The greeting's bing is logged as the garrison joins, before the battle starts.
            waitFor(() -> log.toString(StandardCharsets.UTF_8).contains("Sound " + sound + " not played"));
            client.battle.server.setMaxRounds(1);
            // The player's own chat goes out through the watcher, which must not bing.
            client.battle.watcher.sendChat("mine");
            receive(garrison(2, "Garrison B", 2, AIType.CASPAR, "Locust_LCT-1V").encode());
            assertEquals("/c status#1", in.readLine());
            ends("GE|1|draw");
        } finally {
            System.setErr(console);
            // GUIPreferences outlives the test, so the sound setting is put back here.
            GUIPreferences.getInstance().setValue("SoundBingFilenameChat", "data/sounds/chat.wav");
        }
        // Garrison B greets with MegaMek's own greeting; the player's own line does not bing.
        assertEquals(2, log.toString(StandardCharsets.UTF_8).split("Sound ", -1).length - 1);
    }

    @Test
    void theRoundReportShowsAtTheReportPhase() throws Exception {
        start("USERNAME=Alice\n");
        accept();
        in.readLine();
        locusts(3, 1);
        final JFrame frame = client.battle.gui.getFrame();
        // The report panel is found by its name, MekWarsFullWindowReport, and must be showing with
        // text starting at round 1.
        waitFor(() -> all(frame, JPanel.class).stream().anyMatch(p -> "MekWarsFullWindowReport".equals(p.getName())
                && p.isShowing() && find(p, JTextArea.class).getText().startsWith("Round 1")));
    }

    @Test
    void aChangedWeaponOrderIsKept() throws Exception {
        start("USERNAME=Alice\n");
        accept();
        in.readLine();
        final Entity unit = UnitFile.load(new File("data/units/Hunchback_HBK-4G.unit"));
        unit.setExternalId("42");
        // WeaponOrderHandler keeps orders by chassis and model beyond the test, so the default
        // order is stored first.
        WeaponOrderHandler.setWeaponOrder(unit.getChassis(), unit.getModel(), WeaponSortOrder.DEFAULT, Map.of());
        receive(garrison(4, "Garrison A", 1, AIType.PRINCESS, "Locust_LCT-1V").encode());
        final GameServer server = client.battle.server;
        // The Hunchback joins on the watcher's player, the side whose orders are kept.
        server.addUnit(client.battle.watcher.getLocalPlayerNumber(), unit);
        server.setMaxRounds(1);
        // The player changes the order during the battle.
        server.getGame().addGameListener(new GameListenerAdapter() {
            @Override
            public void gamePhaseChange(final GamePhaseChangeEvent e) {
                // At the movement phase the order turns custom, swapping weapons 0 and 1.
                if (e.getNewPhase() == GamePhase.MOVEMENT) {
                    unit.setWeaponSortOrder(WeaponSortOrder.CUSTOM);
                    unit.setCustomWeaponOrder(Map.of(0, 1, 1, 0));
                }
            }
        });
        receive(garrison(4, "Garrison B", 2, AIType.CASPAR, "Locust_LCT-1V").encode());
        assertEquals("/c status#1", in.readLine());
        ends("GE|1|draw");
        // After the battle, the stored order for this chassis and model is the changed one.
        assertEquals(new WeaponOrderHandler.WeaponOrder(WeaponSortOrder.CUSTOM, Map.of(0, 1, 1, 0)),
                WeaponOrderHandler.getWeaponOrder(unit.getChassis(), unit.getModel()));
    }

    @Test
    void endAndRestartOrdersActOnTheBattleTheyNameOnly() throws Exception {
        start("");
        accept();
        in.readLine();
        final BlockingQueue<Integer> roundEnds = new LinkedBlockingQueue<>();
        final AtomicBoolean hold = new AtomicBoolean(true);
        final Semaphore go = new Semaphore(0);
        // Blocks the server's thread at a round end while hold is set, until go is released or 20
        // seconds pass; getAndSet clears hold so only that one round end waits.
        final GameListenerAdapter holding = new GameListenerAdapter() {
            @Override
            public void gameRoundEnd(final GameRoundEndEvent e) {
                final boolean held = hold.getAndSet(false);
                roundEnds.add(e.getRound());
                try {
                    if (held) {
                        go.tryAcquire(20, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        receive(garrison(5, "Garrison A", 1, AIType.PRINCESS, "Locust_LCT-1V").encode());
        GameServer server = client.battle.server;
        server.getGame().addGameListener(holding);
        receive(garrison(5, "Garrison B", 2, AIType.CASPAR, "Locust_LCT-1V").encode());
        assertEquals("/c status#1", in.readLine());
        // Held at the end of round 1: another op's orders change nothing.
        assertEquals(1, roundEnds.poll(10, TimeUnit.SECONDS));
        // These orders name op 6 while the battle is op 5, so the held battle goes on to round 2.
        receive("PL|END|6", "PL|RESTART|6");
        // Held again at the end of round 2, where the END for op 5 arrives.
        hold.set(true);
        go.release();
        assertEquals(2, roundEnds.poll(10, TimeUnit.SECONDS));
        // END for the battle's own op cancels it, reported as GE|2|cancelled.
        receive("PL|END|5");
        go.release();
        ends("GE|2|cancelled");
        // Reported, the battle is no longer named by them.
        receive("PL|RESTART|5", "PL|END|5");
        assertEquals("cancelled", server.getEnd().getReason());
        nothingSent();

        receive(garrison(8, "Garrison A", 1, AIType.PRINCESS, "Locust_LCT-1V").encode());
        server = client.battle.server;
        server.getGame().addGameListener(holding);
        hold.set(true);
        receive(garrison(8, "Garrison B", 2, AIType.CASPAR, "Locust_LCT-1V").encode());
        assertEquals("/c status#1", in.readLine());
        assertEquals(1, roundEnds.poll(10, TimeUnit.SECONDS));
        // The release and the RESTART run in one event-thread task, so the restart is handled as
        // the held round goes on.
        SwingUtilities.invokeAndWait(() -> {
            go.release();
            client.doParseDataInput("PL|RESTART|8");
        });
        // Played anew from round 1 to its end, with the units loaded again.
        assertEquals(1, roundEnds.poll(10, TimeUnit.SECONDS));
        // Two units in all, counting destroyed ones, so each Locust was loaded once and not added
        // twice.
        assertEquals(2, server.getGame().getEntitiesVector().size() + server.getGame().getOutOfGameEntitiesVector().size());
        final String ge = in.readLine();
        // The restarted battle reports whatever round and reason its server recorded.
        assertEquals("GE|" + server.getEnd().getRound() + "|" + server.getEnd().getReason(), ge);
    }

    @Test
    void theVictoryRuleAndTheOpsBvConditionsEndTheBattle() throws Exception {
        start("");
        accept();
        in.readLine();
        // A lead of 1% wins at once.
        receive(new OpSettingsOrder(3, "GO|", null, "PE|0,0,0,Flat|16|17|0", null,
                new VictoryRule(1, 0, 0, 0, 0, 0, 0).encode()).encode());
        locusts(3, 30);
        ends("GE|1|big-lead");
        // So do the op's BV conditions when a side meets them.
        receive("PL|SC|" + HostedBattle.RATIO + "|1", "PL|SC|" + HostedBattle.DESTROYED + "|0");
        locusts(4, 30);
        ends("GE|1|bv");
        // Out of reach, until the rule eases them after round 1.
        receive("PL|SC|" + HostedBattle.RATIO + "|100000", new OpSettingsOrder(6, "GO|", null, "PE|0,0,0,Flat|16|17|0",
                null, new VictoryRule(0, 0, 1, 100000, 0, 0, 0).encode()).encode());
        locusts(6, 30);
        ends("GE|2|bv-eased");
    }
}

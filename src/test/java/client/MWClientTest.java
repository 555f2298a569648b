package client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.gui.MainWindow;
import client.gui.WindowIcons;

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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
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
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class MWClientTest {

    @TempDir
    Path dir;

    /** Stands in for the campaign server. */
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private MWClient client;
    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;

    MWClientTest() throws Exception {
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> client.getMainFrame().dispose());
        server.close();
        if (socket != null) {
            socket.close();
        }
    }

    /** Starts the client as main does, in an install directory whose config points at server. */
    private void start(final String settings) throws Exception {
        Files.writeString(dir.resolve(GUIClientConfig.FILE), "SERVERIP="
                + InetAddress.getLoopbackAddress().getHostAddress() + "\nSERVERPORT=" + server.getLocalPort()
                + "\nUPDATEURL=off\n" + settings);
        client = MWClient.start(dir.toFile());
    }

    private void accept() throws Exception {
        socket = server.accept();
        socket.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
    }

    private static void waitFor(final BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private <T extends Component> T find(final Container c, final Class<T> type) {
        final List<T> found = all(c, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The components of that type in c, depth first. */
    private static <T extends Component> List<T> all(final Container c, final Class<T> type) {
        final List<T> out = new ArrayList<>();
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
        waitFor(() -> showing(title) != null);
        return showing(title);
    }

    /** Whether a window with that title shows that text. */
    private static boolean shows(final String title, final String text) {
        final Window w = showing(title);
        return w != null && text(w).contains(text);
    }

    /** The text of the window's labels. */
    private static String text(final Window w) {
        return all(w, JLabel.class).stream().map(JLabel::getText).collect(Collectors.joining(" "));
    }

    /** Presses the button with that text, or that tooltip, in c. */
    private static void click(final Container c, final String text) throws Exception {
        final AbstractButton button = all(c, AbstractButton.class).stream()
                .filter(b -> text.equals(b.getText()) || text.equals(b.getToolTipText())).findFirst().orElseThrow();
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /** Picks the main window's menu item with that text; it may open a modal dialog, so this doesn't wait. */
    private void menu(final String text) {
        final JMenuItem item = item(((JFrame) client.getMainFrame()).getJMenuBar(), text);
        SwingUtilities.invokeLater(item::doClick);
    }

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
        return new GUIClientConfig(dir.resolve(GUIClientConfig.FILE).toFile()).getParam(key);
    }

    /** Types a line and reads it back at the server, so nothing else was sent before it. */
    private void nothingSent() throws Exception {
        type("done");
        assertEquals("CH|done", in.readLine());
    }

    private JEditorPane chat() {
        return find(client.getMainFrame(), JEditorPane.class);
    }

    private boolean chatShows(final String text) {
        try {
            return chat().getDocument().getText(0, chat().getDocument().getLength()).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    private void type(final String text) throws Exception {
        final JTextField input = find(client.getMainFrame(), JTextField.class);
        SwingUtilities.invokeAndWait(() -> {
            input.setText(text);
            input.postActionEvent();
        });
    }

    @Test
    void startsSignsOnAndChats() throws Exception {
        start("USERNAME=Alice\nPASSWORD=pw\nui.theme=flatlafdark\n");
        accept();
        assertEquals("SIGNON|Alice|pw|5", in.readLine());
        assertEquals("com.formdev.flatlaf.FlatDarkLaf", UIManager.getLookAndFeel().getClass().getName());
        assertEquals(WindowIcons.SIZES.length, client.getMainFrame().getIconImages().size());
        assertEquals(WindowIcons.SIZES.length, JOptionPane.getRootFrame().getIconImages().size());

        // A line from the server shows in the chat, its text and colours readable on the dark theme.
        out.println("CH|Bob: <font color=\"black\">hi</font>");
        waitFor(() -> chatShows("Bob: hi"));
        final JEditorPane chat = chat();
        final HTMLDocument doc = (HTMLDocument) chat.getDocument();
        assertTrue(UiThemes.contrast(doc.getStyleSheet().getForeground(doc.getStyleSheet().getRule("body")),
                chat.getBackground()) >= 4.5);
        final Matcher font = Pattern.compile("font color=\"([^\"]+)\"").matcher(chat.getText());
        assertTrue(font.find());
        assertTrue(UiThemes.contrast(UiThemes.parse(font.group(1)), chat.getBackground()) >= 4.5,
                font.group(1));

        // Typed chat goes to the server as CH|, commands as typed.
        type("hello there");
        assertEquals("CH|hello there", in.readLine());
        type("/c who");
        assertEquals("/c who", in.readLine());

        socket.close();
        waitFor(() -> chatShows("CLIENT: The connection to the server is closed."));
    }

    @Test
    void serverSettingsAnswerTheLastValueSent() throws Exception {
        start("");
        accept();
        in.readLine();
        out.println("PL|SC|MinPasswordLength|12");
        out.println("PL|SC|MinPasswordLength|14");
        out.println("PL|SC|Motd|a|b");
        out.println("PL|SC|DisableWeather");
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
            try (Socket s = server.accept()) {
                return s.getInputStream().read();
            } catch (Exception e) {
                return -1;
            }
        });
        start("USETLS=true\n");
        // 22 opens a TLS handshake record; a plain sign-on line would start with 'S'.
        assertEquals(22, first.get(10, TimeUnit.SECONDS));
        waitFor(() -> chatShows("CLIENT: Couldn't connect"));
    }

    @Test
    void unreadableSettingsFallBack() throws Exception {
        start("SERVERPORT=abc\nui.theme=nosuch\nUNITWINDOWWIDTH\n# a comment\n");
        assertEquals("com.formdev.flatlaf.FlatLightLaf", UIManager.getLookAndFeel().getClass().getName());
        waitFor(() -> chatShows("CLIENT: Couldn't connect"));
        client.sendChat("anyone?");
        waitFor(() -> chatShows("CLIENT: Not connected"));

        final GUIClientConfig config = client.getConfig();
        assertEquals(0, config.getIntParam("SERVERPORT"));
        assertEquals(0, config.getIntParam("UNITWINDOWHEIGHT"));
        assertEquals("", config.getParam("UNITWINDOWWIDTH"));
        assertNull(config.getParam("# a comment"));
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
        out.println("PL|ACCOUNT|link");
        Window dialog = window("Create your account");
        List<JPasswordField> boxes = all(dialog, JPasswordField.class);
        // The first box holds the password signed on with.
        assertEquals("pw", new String(boxes.get(0).getPassword()));
        boxes.get(1).setText("px");
        click(dialog, "Create account");
        waitFor(() -> shows("Create your account", "The passwords didn't match."));
        dialog = window("Create your account");
        boxes = all(dialog, JPasswordField.class);
        boxes.get(0).setText("short");
        boxes.get(1).setText("short");
        click(dialog, "Create account");
        waitFor(() -> shows("Create your account", "Passwords must be between 8"));
        dialog = window("Create your account");
        boxes = all(dialog, JPasswordField.class);
        boxes.get(0).setText("long enough");
        boxes.get(1).setText("long enough");
        click(dialog, "Create account");
        assertEquals("/c createaccount#long enough", in.readLine());

        // Not me leaves a link in the chat that opens the dialog again, in the server's last mode.
        out.println("PL|ACCOUNT|claim");
        click(window("Set your password"), "Not me");
        waitFor(() -> chatShows("No account was created"));
        SwingUtilities.invokeLater(() -> chat().fireHyperlinkUpdate(
                new HyperlinkEvent(chat(), HyperlinkEvent.EventType.ACTIVATED, null, "MWCREATE")));
        dialog = window("Set your password");
        assertEquals("long enough", new String(all(dialog, JPasswordField.class).get(0).getPassword()));
        click(dialog, "Not me");
        nothingSent();
    }

    @Test
    void defenseOfferDefendsOrCloses() throws Exception {
        start("");
        accept();
        in.readLine();
        out.println("PL|DEFOFFER|7|90|Luthien|Kurita|Raid|3|2400|1");
        Window offer = window("Luthien is under attack!");
        assertTrue(text(offer).contains("Kurita forces are attacking it (Raid: 3 units, 2400 BV)"), text(offer));
        assertTrue(text(offer).contains("your House's garrison defends it"));
        click(offer, "Defend");
        assertEquals("/c acceptdefense#7", in.readLine());

        out.println("PL|DEFOFFER|8|90|Tharkad|Davion|Probe|1|900|0");
        offer = window("Tharkad is under attack!");
        assertTrue(text(offer).contains("the attack is called off"));
        out.println("PL|DEFCLOSE|8");
        waitFor(() -> showing("Tharkad is under attack!") == null);
        nothingSent();
    }

    @Test
    void reconSendsThePickedOrderAndNothingOtherwise() throws Exception {
        start("");
        accept();
        in.readLine();
        out.println("PL|RECON|Hesperus II|2");
        Window recon = window("Recon: Hesperus II");
        assertTrue(text(recon).contains("2 recon points on Hesperus II"));
        final List<JComboBox> boxes = all(recon, JComboBox.class);
        SwingUtilities.invokeAndWait(() -> {
            boxes.get(0).setSelectedIndex(1);
            for (int i = 0; i < boxes.get(1).getItemCount(); i++) {
                if (boxes.get(1).getItemAt(i).toString().startsWith("EMI: on")) {
                    boxes.get(1).setSelectedIndex(i);
                }
            }
        });
        click(recon, "Use recon point");
        // The second map type, Badlands, with EMI on.
        assertEquals("/c recon#1,1,EMI,1", in.readLine());

        out.println("PL|RECON|Luthien|1");
        click(window("Recon: Luthien"), "Cancel");
        // Galax has no map types to order, so no dialog opens.
        out.println("PL|RECON|Galax|1");
        out.println("CH|after Galax");
        waitFor(() -> chatShows("after Galax"));
        assertNull(showing("Recon: Galax"));
        nothingSent();
    }

    @Test
    void planetControlIsReplacedWhenItsHousesAreKnown() throws Exception {
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final PrintStream console = System.out;
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            start("");
            accept();
            in.readLine();
            out.println("PL|PCU|2|2|1|40|2|60");
            // House 9 is unknown, so Luthien keeps its standings; the next update replaces them whole.
            out.println("PL|PCU|2|2|1|50|9|50");
            out.println("PL|PCU|2|1|3|100");
            out.println("PL|PCU|99|0");
            out.println("CH|end");
            waitFor(() -> chatShows("end"));
        } finally {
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
        click(chooser, "blank");
        click(chooser, "OK");
        assertEquals("/c setlogo#logos/Blank/blank.png", in.readLine());
        assertEquals("logos/Blank/blank.png", saved(MainWindow.LOGO));
        menu("Change Logo");
        chooser = window("Change Logo");
        assertTrue(all(chooser, JToggleButton.class).stream().anyMatch(AbstractButton::isSelected));
        click(chooser, "Cancel");

        menu("Pilot Portrait");
        Window ask = window("Pilot Portrait");
        find(ask, JTextField.class).setText("Jane Doe");
        click(ask, "OK");
        chooser = window("Portrait for Jane Doe");
        click(chooser, "blank.png");
        click(chooser, "OK");
        assertEquals("/c setportrait#Jane Doe#Blank/blank.png", in.readLine());
        menu("Pilot Portrait");
        click(window("Pilot Portrait"), "Cancel");
        nothingSent();
    }

    @Test
    void themeMenuSwitchesTheLookAndKeepsIt() throws Exception {
        start("ui.theme=flatlaf\n");
        menu("Flat Dark");
        waitFor(() -> "flatlafdark".equals(saved("ui.theme")));
        assertEquals("com.formdev.flatlaf.FlatDarkLaf", UIManager.getLookAndFeel().getClass().getName());
        // The chat follows: a dark background.
        assertTrue(UiThemes.luminance(chat().getBackground()) < 0.4);
    }

    @Test
    void unitListSortsAsKeptAndShowsAUnit() throws Exception {
        start("UNITORDER=" + MekSummaryOrder.WEIGHT + "\n");
        menu("Units");
        final Window units = window("Units");
        final JList<?> list = find(units, JList.class);
        assertEquals(List.of("Locust", "Hunchback", "Vedette", "Shadow"), firstWords(list));
        SwingUtilities.invokeAndWait(() -> find(units, JComboBox.class).setSelectedIndex(
                MekSummaryOrder.MODEL));
        assertEquals(List.of("Hunchback", "Locust", "Vedette", "Shadow"), firstWords(list));
        assertEquals("1", saved(MainWindow.UNITORDER));

        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
        click(units, "Show");
        final Window unit = window("Locust LCT-1V");
        SwingUtilities.invokeAndWait(() -> {
            unit.setSize(400, 500);
            unit.dispatchEvent(new WindowEvent(unit, WindowEvent.WINDOW_CLOSING));
        });
        assertEquals("400", saved("UNITWINDOWWIDTH"));
        assertEquals("500", saved("UNITWINDOWHEIGHT"));
    }

    private static List<String> firstWords(final JList<?> list) {
        final List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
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
        SwingUtilities.invokeAndWait(() -> find(viewer, JComboBox.class).setSelectedItem("Standard"));
        assertEquals(List.of("40 Hunchback HBK-4G", "35 Shadow Hawk SHD-2H", "25 Light (table)"), rows(table));
        SwingUtilities.invokeAndWait(() -> {
            final Point row = table.getCellRect(2, 1, true).getLocation();
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, row.x + 2, row.y + 2, 2,
                    false));
        });
        assertEquals(List.of("60 Locust LCT-1V", "40 Vedette Medium Tank"), rows(table));
    }

    private static List<String> rows(final JTable table) {
        final List<String> out = new ArrayList<>();
        for (int i = 0; i < table.getRowCount(); i++) {
            out.add(table.getValueAt(i, 0) + " " + table.getValueAt(i, 1));
        }
        return out;
    }
}

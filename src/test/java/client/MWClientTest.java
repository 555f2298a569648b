package client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.gui.WindowIcons;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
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
        for (Component child : c.getComponents()) {
            final Component found = type.isInstance(child) ? child
                    : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return type.cast(found);
            }
        }
        return null;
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
}

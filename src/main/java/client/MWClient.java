/*
 * The player's client. main reads the settings from the install directory, installs an updater
 * that an update staged and runs the update check, puts on the configured theme and the window
 * icons, loads the campaign data, opens the main window, connects to the campaign server (through
 * TLS when USETLS is on) and signs on. From then on a reader thread hands each line the server
 * sends to doParseDataInput on the event thread, which dispatches on the line's prefix: chat,
 * server settings, the account, defense offer and recon dialogs, planet control updates, and the
 * battles the client hosts: op settings, garrison orders, early end and restart. The dialogs and
 * the battles reach the server and the player through the members here.
 */
package client;

import client.gui.MainWindow;
import client.gui.WindowIcons;
import client.gui.dialog.CreateAccountDialog;
import client.gui.dialog.DefenseOfferDialog;
import client.gui.dialog.ReconDialog;

import common.CampaignData;
import common.Planet;
import common.campaign.BattleHostOrders;
import common.campaign.GarrisonOrder;
import common.campaign.OpSettingsOrder;
import common.campaign.PlanetControl;
import common.campaign.ReconOrder;
import common.campaign.clientutils.IGameHost;
import common.util.BuildInfo;
import common.util.MMNetXStream;
import common.util.MWLogger;
import common.util.TlsClientSockets;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import megamek.common.event.GameCFREvent;
import megamek.common.game.Game;

/**
 * The client program: its settings, its main window and its connection to the campaign server.
 *
 * <p>Signs on with {@code SIGNON|name|password|protocol}. Typed chat goes to the server as
 * {@code CH|text}, commands (lines starting with {@code /}) as typed.
 */
public class MWClient implements IGameHost {

    /** Starts the sign-on line; name, password and {@link BuildInfo#PROTOCOL} follow. */
    static final String SIGNON = "SIGNON|";

    /** The campaign data file in the install directory. */
    static final String CAMPAIGN = "data/campaign.xml";

    /** The signed-on player's name. */
    public String myUsername;

    /** The password signed on with, or the one an account was last created with. */
    private String password;

    /** The mode of the last {@code PL|ACCOUNT} line, which the chat's MWCREATE link opens again. */
    private String accountMode;

    private final GUIClientConfig config;

    /** The server's settings, as the {@code PL|SC|key|value} lines gave them. */
    private final Map<String, String> serverConfigs = new ConcurrentHashMap<>();

    /** The campaign's houses and planets; null when {@value #CAMPAIGN} couldn't be read. */
    private CampaignData campaign;

    /** The game the unit windows put their units in. */
    private final Game game = new Game();

    private MainWindow mainFrame;

    /** The last op settings order; it sets up the battles hosted for its op. */
    private OpSettingsOrder ops;

    /** The battle hosted last, or null. */
    HostedBattle battle;

    /** To the campaign server; null until connected. Set on the starting thread, read on others. */
    private volatile PrintWriter out;

    MWClient(final GUIClientConfig config) {
        this.config = config;
        myUsername = Objects.toString(config.getParam("USERNAME"), "");
        password = Objects.toString(config.getParam("PASSWORD"), "");
        try {
            campaign = (CampaignData) new MMNetXStream().fromXML(new File(CAMPAIGN));
        } catch (RuntimeException e) {
            MWLogger.errLog("Campaign data " + CAMPAIGN + " not read: " + e);
        }
    }

    /** Starts the client in its install directory, the working directory. */
    public static void main(final String[] args) throws Exception {
        start(new File("").getAbsoluteFile());
    }

    /** The start-up: everything main does, in that order. */
    static MWClient start(final File installDir) throws Exception {
        final GUIClientConfig config = new GUIClientConfig(new File(installDir, GUIClientConfig.FILE));
        AutoUpdateCheck.installStagedUpdater(installDir);
        AutoUpdateCheck.checkAtStart(config, installDir);
        UiThemes.install();
        // An unset or unknown theme gives the first one offered.
        final String theme = UiThemes.className(config.getParam("ui.theme"));
        UIManager.setLookAndFeel(theme == null ? UiThemes.className(UiThemes.configValue(0)) : theme);
        WindowIcons.install();
        final MWClient client = new MWClient(config);
        SwingUtilities.invokeAndWait(() -> client.mainFrame = new MainWindow(client));
        client.connect();
        return client;
    }

    /** Connects to SERVERIP:SERVERPORT, signs on and starts reading; a failure shows in the chat. */
    private void connect() {
        final String host = config.getParam("SERVERIP");
        final int port = config.getIntParam("SERVERPORT");
        try {
            final Socket socket = Boolean.parseBoolean(config.getParam("USETLS"))
                    ? TlsClientSockets.open(host, port) : new Socket(host, port);
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8),
                    true);
            send(SIGNON + myUsername + "|" + password + "|" + BuildInfo.PROTOCOL);
            new Thread(() -> read(socket), "campaign server reader").start();
        } catch (IOException e) {
            MWLogger.errLog("Couldn't connect to " + host + ":" + port + ": " + e);
            notice("Couldn't connect to the server " + host + ":" + port + " (" + e.getMessage() + ").");
        }
    }

    private void read(final Socket socket) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                final String received = line;
                SwingUtilities.invokeLater(() -> doParseDataInput(received));
            }
        } catch (IOException e) {
            MWLogger.errLog(e);
        }
        notice("The connection to the server is closed.");
    }

    /** Shows a line from the client itself in the chat. */
    private void notice(final String text) {
        SwingUtilities.invokeLater(() -> doParseDataInput("CH|CLIENT: " + text));
    }

    /**
     * Takes one line from the server, or one the client feeds itself, on the event thread:
     * {@code CH|html} goes into the chat, {@code PL|SC|key|value} sets a server setting,
     * {@code PL|ACCOUNT}, {@code PL|DEFOFFER}, {@code PL|DEFCLOSE} and {@code PL|RECON} open and
     * close their dialogs, {@code PL|PCU} updates a planet's control, {@code PL|OPS} hosts a battle
     * for the op set up by it, {@code PL|GARB} adds a garrison force to the op's battle (hosting one
     * when none is on), and {@code PL|END} and {@code PL|RESTART} end or restart the battle they name.
     */
    public void doParseDataInput(final String line) {
        final String[] f = line.split("\\|");
        if (line.startsWith("CH|")) {
            mainFrame.addChat(line.substring(3));
        } else if (line.startsWith("PL|SC|")) {
            // The value is the rest of the line, '|' included; none gives the empty string.
            final String[] setting = line.substring(6).split("\\|", 2);
            serverConfigs.put(setting[0], setting.length > 1 ? setting[1] : "");
        } else if (line.startsWith("PL|ACCOUNT|")) {
            accountMode = line.substring(11);
            createAccount();
        } else if (line.startsWith("PL|DEFOFFER|")) {
            DefenseOfferDialog.offer(this, Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4], f[5], f[6],
                    Integer.parseInt(f[7]), Integer.parseInt(f[8]), "1".equals(f[9]));
        } else if (line.startsWith("PL|DEFCLOSE|")) {
            DefenseOfferDialog.close(Integer.parseInt(f[2]));
        } else if (line.startsWith("PL|RECON|")) {
            final Planet planet = campaign == null ? null : campaign.getPlanetByName(f[2]);
            final ReconOrder order = ReconDialog.ask(this, planet, Integer.parseInt(f[3]));
            if (order != null) {
                send("/c recon#" + order.encode());
            }
        } else if (line.startsWith("PL|PCU|")) {
            final PlanetControl update = PlanetControl.decode(new StringTokenizer(line.substring(7), "|"));
            final Planet planet = update == null || campaign == null ? null : campaign.getPlanet(update.planetID);
            if (planet == null || !update.housesKnownTo(campaign)) {
                MWLogger.infoLog("Planet control not updated, its planet or a house is unknown: " + line);
            } else {
                planet.setControl(update.control);
                MWLogger.infoLog("Control of " + planet.getName() + " is now " + planet.getControl());
            }
        } else if (line.startsWith(OpSettingsOrder.PREFIX)) {
            final OpSettingsOrder order = OpSettingsOrder.decode(after(line, OpSettingsOrder.PREFIX));
            if (order == null) {
                MWLogger.infoLog("Op settings not understood: " + line);
            } else {
                ops = order;
                host(order.opID);
            }
        } else if (line.startsWith(GarrisonOrder.PREFIX)) {
            final GarrisonOrder order = GarrisonOrder.decode(after(line, GarrisonOrder.PREFIX));
            if (order == null) {
                MWLogger.infoLog("Garrison order not understood: " + line);
            } else {
                if (battle == null || battle.opID != order.opID || battle.server.getEnd() != null) {
                    host(order.opID);
                }
                battle.garrison(order);
            }
        } else if (line.startsWith(BattleHostOrders.END_PREFIX)) {
            if (battle != null && battle.isOurs(BattleHostOrders.decode(after(line, BattleHostOrders.END_PREFIX)))) {
                battle.end();
            }
        } else if (line.startsWith(BattleHostOrders.RESTART_PREFIX)) {
            if (battle != null
                    && battle.isOurs(BattleHostOrders.decode(after(line, BattleHostOrders.RESTART_PREFIX)))) {
                battle.restart();
            }
        } else {
            MWLogger.infoLog("Line from the server not understood: " + line);
        }
    }

    /** The fields of a line after its prefix. */
    private static StringTokenizer after(final String line, final String prefix) {
        return new StringTokenizer(line.substring(prefix.length()), "|");
    }

    /** Hosts a new battle for the op, in place of the last one, set up by the op's settings. */
    private void host(final int opID) {
        if (battle != null) {
            battle.close();
        }
        final int port = config.getIntParam(HostedBattle.PORT);
        battle = new HostedBattle(this, port > 0 ? port : HostedBattle.DEFAULT_PORT, opID,
                ops != null && ops.opID == opID ? ops : null);
    }

    /** A server setting, or null when the server has not sent it. */
    public String getserverConfigs(final String key) {
        return serverConfigs.get(key);
    }

    /** Sends typed chat as {@code CH|text}, and a command (starting with '/') as it is. */
    public void sendChat(final String text) {
        send(text.startsWith("/") ? text : "CH|" + text);
    }

    /** Sends one line to the campaign server. */
    void send(final String line) {
        if (out == null) {
            notice("Not connected to the server, so that wasn't sent.");
            return;
        }
        out.println(line);
    }

    /** Opens the account dialog in the mode the server last asked for, with the client's password. */
    public void createAccount() {
        new CreateAccountDialog(this, accountMode, password);
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    /** Plays a sound file; a failure, such as a machine without sound, is logged. */
    public void doPlaySound(final String filename) {
        try {
            final Clip clip = AudioSystem.getClip();
            clip.addLineListener(e -> {
                if (e.getType() == LineEvent.Type.STOP) {
                    clip.close();
                }
            });
            clip.open(AudioSystem.getAudioInputStream(new File(filename)));
            clip.start();
        } catch (Exception e) {
            MWLogger.errLog("Sound " + filename + " not played: " + e);
        }
    }

    public Frame getMainFrame() {
        return mainFrame;
    }

    public GUIClientConfig getConfig() {
        return config;
    }

    public Game getGame() {
        return game;
    }

    @Override
    public String getUsername() {
        return myUsername;
    }

    /** Tells the server the player's status, as {@code /c status#n}. */
    @Override
    public void changeStatus(final int status) {
        send("/c status#" + status);
    }

    /** The server keeps the staff ranks and checks them itself; the client claims none. */
    @Override
    public boolean isAdmin() {
        return false;
    }

    @Override
    public boolean isMod() {
        return false;
    }

    /** The player only watches the battles the client hosts, and their bots answer for themselves. */
    @Override
    public void gameClientFeedbackRquest(final GameCFREvent e) {
    }
}

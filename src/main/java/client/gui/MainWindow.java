/*
 * The client's main window: the chat, shown as HTML, above a line where the player types chat and
 * commands for the campaign server. addChat puts a line at the end of the chat, with the colours
 * in its tags lightened where a dark theme needs it; the chat's own background and text colour
 * come from UiThemes too. A clicked link goes to openLink.
 */
package client.gui;

import client.MWClient;
import client.UiThemes;

import common.util.BuildInfo;
import common.util.MWLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * The chat and the line to type into. Used on the event thread only.
 */
public class MainWindow extends JFrame {

    private final MWClient client;

    private final JEditorPane chat = new JEditorPane("text/html", "");

    public MainWindow(final MWClient client) {
        super(BuildInfo.productVersion());
        this.client = client;
        WindowIcons.apply(this);
        chat.setEditable(false);
        final Color background = UiThemes.chatBackground(null);
        chat.setBackground(background);
        // HTML text takes its colour from the style sheet, not from the pane's foreground.
        ((HTMLDocument) chat.getDocument()).getStyleSheet().addRule("body { color: "
                + UiThemes.html(UiThemes.chatText(null, background)) + "; }");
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
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(800, 600);
        setLocationRelativeTo(null);
        setVisible(true);
        input.requestFocusInWindow();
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

/*
 * Plain stand-in for MegaMek's ClientGUI: the battle window of a client. Its content pane holds, in
 * the BorderLayout centre, a client panel whose centre is a CardLayout panel of the window's pages.
 */
package megamek.client.ui.clientGUI;

import java.awt.BorderLayout;
import java.awt.CardLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

import megamek.client.Client;

/**
 * A client's battle window.
 */
public class ClientGUI {

    private final Client client;
    private final JFrame frame;
    private final JPanel cards = new JPanel(new CardLayout());

    public ClientGUI(Client client) {
        this.client = client;
        frame = new JFrame(client.getName());
        JPanel clientPanel = new JPanel(new BorderLayout());
        clientPanel.add(cards, BorderLayout.CENTER);
        frame.getContentPane().add(clientPanel, BorderLayout.CENTER);
        frame.setSize(800, 600);
    }

    public Client getClient() {
        return client;
    }

    public JFrame getFrame() {
        return frame;
    }
}

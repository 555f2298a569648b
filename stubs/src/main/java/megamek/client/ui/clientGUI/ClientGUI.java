/*
 * Plain stand-in for MegaMek's ClientGUI: the battle window of a client. Its content pane holds, in
 * the BorderLayout centre, a client panel whose centre is a CardLayout panel of the window's pages;
 * the first page shows the battle - every unit with its hex, facing, armour and state, redrawn at
 * each phase - over the game's chat, and comes back as each round begins. The title tells the round
 * and phase.
 */
package megamek.client.ui.clientGUI;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import megamek.client.Client;
import megamek.common.enums.GamePhase;
import megamek.common.event.GameListenerAdapter;
import megamek.common.event.GamePhaseChangeEvent;
import megamek.common.game.Game;
import megamek.common.units.Entity;

/**
 * A client's battle window.
 */
public class ClientGUI {

    private final Client client;
    private final JFrame frame;
    private final JTextArea units = new JTextArea();

    public ClientGUI(Client client) {
        this.client = client;
        frame = new JFrame(client.getName());
        units.setEditable(false);
        ChatterBox chat = new ChatterBox(this);
        chat.getComponent().setPreferredSize(new Dimension(0, 160));
        JPanel battle = new JPanel(new BorderLayout());
        battle.add(new JScrollPane(units), BorderLayout.CENTER);
        battle.add(chat.getComponent(), BorderLayout.SOUTH);
        JPanel cards = new JPanel(new CardLayout());
        cards.add(battle, "battle");
        JPanel clientPanel = new JPanel(new BorderLayout());
        clientPanel.add(cards, BorderLayout.CENTER);
        frame.getContentPane().add(clientPanel, BorderLayout.CENTER);
        frame.setSize(800, 600);
        client.getGame().addGameListener(new GameListenerAdapter() {
            @Override
            public void gamePhaseChange(GamePhaseChangeEvent e) {
                String title = client.getName() + " - round " + client.getGame().getCurrentRound() + ", "
                        + e.getNewPhase();
                String text = battle(client.getGame());
                SwingUtilities.invokeLater(() -> {
                    frame.setTitle(title);
                    units.setText(text);
                    if (e.getNewPhase() == GamePhase.INITIATIVE) {
                        ((CardLayout) cards.getLayout()).show(cards, "battle");
                    }
                });
            }
        });
    }

    /** A line per unit in play, then the units out of it. */
    private static String battle(Game game) {
        StringBuilder sb = new StringBuilder();
        for (Entity e : game.getEntitiesVector()) {
            sb.append(e.getDisplayName()).append(" in ").append(e.getPosition()).append(" facing ")
                    .append(e.getFacing()).append(": armour ").append(e.getTotalArmor()).append('/')
                    .append(e.getTotalOArmor()).append(", structure ").append(e.getTotalInternal()).append('/')
                    .append(e.getTotalOInternal()).append(", heat ").append(e.getHeat())
                    .append(e.isProne() ? ", prone" : "").append(e.isShutDown() ? ", shut down" : "").append('\n');
        }
        for (Entity e : game.getOutOfGameEntitiesVector()) {
            sb.append(e.getDisplayName()).append(": out of the battle\n");
        }
        return sb.toString();
    }

    public Client getClient() {
        return client;
    }

    public JFrame getFrame() {
        return frame;
    }
}

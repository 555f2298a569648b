/*
 * Plain stand-in for MegaMek's ChatterBox: the battle window's chat strip - the game's chat lines
 * above a line to type into, sent through the client, and a done button.
 */
package megamek.client.ui.clientGUI;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import megamek.common.event.GameListenerAdapter;
import megamek.common.event.player.GamePlayerChatEvent;

/**
 * A chat strip.
 */
public class ChatterBox {

    private final JPanel panel = new JPanel(new BorderLayout());
    private final JTextArea history = new JTextArea();
    private final JPanel inputRow = new JPanel(new BorderLayout());
    private JButton doneButton;

    public ChatterBox(ClientGUI gui) {
        history.setEditable(false);
        history.setLineWrap(true);
        JTextField input = new JTextField();
        input.addActionListener(e -> {
            if (!input.getText().isBlank()) {
                gui.getClient().sendChat(input.getText());
                input.setText("");
            }
        });
        inputRow.add(input, BorderLayout.CENTER);
        panel.add(new JScrollPane(history), BorderLayout.CENTER);
        panel.add(inputRow, BorderLayout.SOUTH);
        gui.getClient().getGame().addGameListener(new GameListenerAdapter() {
            @Override
            public void gamePlayerChat(GamePlayerChatEvent e) {
                SwingUtilities.invokeLater(() -> {
                    history.append(e.getMessage() + "\n");
                    moveToEnd();
                });
            }
        });
    }

    public JComponent getComponent() {
        return panel;
    }

    /** Scrolls the chat to its latest line. */
    public void moveToEnd() {
        history.setCaretPosition(history.getDocument().getLength());
    }

    /** Puts this button at the end of the input line, in place of any earlier one. */
    public void setDoneButton(JButton button) {
        if (doneButton != null) {
            inputRow.remove(doneButton);
        }
        doneButton = button;
        inputRow.add(button, BorderLayout.EAST);
    }
}

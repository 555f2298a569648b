/*
 * Plain stand-in for MegaMek's MiniReportDisplayPanel: the round report shown in the battle
 * window - the game's report of the latest round, put up at each report phase, with a button to
 * switch where the report is shown.
 */
package megamek.client.ui.dialogs.miniReport;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import megamek.client.ui.Messages;
import megamek.client.ui.clientGUI.ClientGUI;
import megamek.common.event.GameListenerAdapter;
import megamek.common.event.GamePhaseChangeEvent;

/**
 * The round report panel.
 */
public class MiniReportDisplayPanel extends JPanel {

    private final JTextArea report = new JTextArea();

    public MiniReportDisplayPanel(ClientGUI gui) {
        super(new BorderLayout());
        report.setEditable(false);
        report.setLineWrap(true);
        add(new JScrollPane(report), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(new JButton(Messages.getString("MiniReportDisplay.SwitchLocation")));
        add(buttons, BorderLayout.SOUTH);
        gui.getClient().getGame().addGameListener(new GameListenerAdapter() {
            @Override
            public void gamePhaseChange(GamePhaseChangeEvent e) {
                if (e.getNewPhase().isReport()) {
                    String text = gui.getClient().getGame().getRoundReport();
                    SwingUtilities.invokeLater(() -> setReport(text));
                }
            }
        });
    }

    /** Shows this round's report. */
    private void setReport(String text) {
        report.setText(text);
        report.setCaretPosition(0);
    }
}

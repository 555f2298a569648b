/*
 * Shows a non-modal offer to defend a planet under attack, with a live countdown, and keeps at
 * most one open dialog per operation id. All work happens on the Swing event thread: offer and
 * close post to it with invokeLater, and the buttons and timer already run on it. A shared map
 * from operation id to dialog lets a repeated offer replace the earlier one, and lets close,
 * Defend, Not now or the expired timer dispose it. Defend sends the acceptdefense command before
 * closing.
 */
package client.gui.dialog;

import client.MWClient;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A non-modal notice that a planet is under attack, offering the player the
 * chance to defend it before a countdown runs out.
 *
 * One dialog per operation, tracked by operation id. Defending sends
 * {@code /c acceptdefense#opID}.
 */
public final class DefenseOfferDialog {
	/**
	 * Every access runs on the event thread, which is why a plain HashMap is used.
	 */
	private static final Map<Integer, JDialog> OPEN = new HashMap<>();

	private DefenseOfferDialog() {}

	/** "M:SS" for the countdown text. */
	static String clock(int seconds) {
		// Negative input shows as "0:00"; 75 gives "1:15" and 5 gives "0:05".
		int s = Math.max(0, seconds);
		return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
	}

	/**
	 * Shows one offer. {@code count} is the number of attacking units; {@code garrison}
	 * chooses whether the text says the garrison defends or the attack is called off
	 * when the countdown ends.
	 */
	public static void offer(MWClient client, int opID, int seconds, String planet,
			String attackerHouse, String opName, int count, int bv, boolean garrison) {
		SwingUtilities.invokeLater(() -> {
			closeNow(opID); // a re-offer REPLACES its own dialog rather than stacking under it
			JDialog dialog = new JDialog(client.getMainFrame(), planet + " is under attack!", false);
			// An absolute deadline, so the countdown does not drift if timer ticks arrive late.
			long endAt = System.currentTimeMillis() + seconds * 1000L;
			String after = garrison ? "after that your House's garrison defends it."
					: "after that the attack is called off.";
			JLabel text = new JLabel();
			Runnable refresh = () -> {
				// Rounds up: 1500 ms left gives (1500 + 999) / 1000 = 2, so "0:00" appears only
				// when the time has fully run out.
				int left = (int) Math.max(0, (endAt - System.currentTimeMillis() + 999) / 1000);
				text.setText("<html><b>" + planet + " is under attack!</b><br>" + attackerHouse
						+ " forces are attacking it (" + opName + ": " + count
						+ (count == 1 ? " unit, " : " units, ") + bv + " BV).<br><br>"
						+ "Defend it within <b>" + clock(left) + "</b>; " + after
						+ "<br>Any of your armies that can defend it may take the fight.</html>");
			};
			refresh.run();
			text.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
			JButton defend = new JButton("Defend");
			defend.addActionListener(e -> {
				client.sendChat("/c acceptdefense#" + opID);
				closeNow(opID);
			});
			JButton notNow = new JButton("Not now");
			notNow.addActionListener(e -> closeNow(opID));
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(notNow);
			buttons.add(defend);
			dialog.getContentPane().setLayout(new BorderLayout());
			dialog.getContentPane().add(text, BorderLayout.CENTER);
			dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
			// Enter presses Defend.
			dialog.getRootPane().setDefaultButton(defend);
			dialog.pack();
			dialog.setLocationRelativeTo(client.getMainFrame());
			// updates the countdown every second and closes the dialog when it runs out
			Timer tick = new Timer(1000, null);
			tick.addActionListener(e -> {
				// The timer stops once the dialog has been disposed by a button, a replacement or
				// close, or once the deadline has passed.
				if(!dialog.isDisplayable() || System.currentTimeMillis() >= endAt) {
					tick.stop();
					// Only this dialog is closed: a replacement offered for the same id stays open.
					OPEN.remove(opID, dialog);
					dialog.dispose();
				} else refresh.run();
			});
			tick.start();
			OPEN.put(opID, dialog);
			dialog.setVisible(true); // non-modal: returns while the dialog lives
		});
	}

	/** Closes the offer for the given operation, if one is open. */
	public static void close(int opID) {
		// Can be called from any thread; it runs after any offer already posted to the event
		// thread.
		SwingUtilities.invokeLater(() -> closeNow(opID));
	}

	/**
	 * Does nothing when no dialog is recorded for the id.
	 */
	private static void closeNow(int opID) {
		JDialog d = OPEN.remove(opID);
		if(d != null) d.dispose();
	}
}

/*
 * Shows a modal form, repeated until it ends, that asks the player to type a password twice and
 * then creates the account or sets its password. Each pass builds a fresh option pane whose text
 * depends on the mode, the sign-on password and the last error, and blocks until the player
 * answers. A mismatch or a refusal from PasswordRules sets the error and loops, keeping the last
 * attempt in the first box. Accepting stores the password on the client and sends a createaccount
 * command, while any other answer posts a chat-only notice and returns.
 */
package client.gui.dialog;

import client.MWClient;

import common.util.PasswordRules;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

/**
 * Asks the player to retype the password they signed on with, either to create
 * the account for their name or to set the password of an existing account that
 * has none yet.
 *
 * <ul>
 *   <li>{@code "claim"}: the named account exists but has no password; the
 *       retyped password becomes its password.</li>
 *   <li>{@code "link"}: the retyped password creates the account, or sets the
 *       password of the old one.</li>
 * </ul>
 *
 * The password is typed twice and must match; it is then checked against
 * {@link PasswordRules} before it is sent. Picking "Not me" leaves the player
 * signed on to chat only.
 */
public final class CreateAccountDialog {

	/** @param mode "link" (create the account) or "claim" (set the password of the
	 *  one that exists without one); @param typedPassword what was signed on with
	 *  ("" = signed on without a password) */
	public CreateAccountDialog(MWClient client, String mode, String typedPassword) {
		// The floor is 8 whatever the server says: a configured "6" gives 8, "12" gives 12, and a
		// missing or non-numeric value falls back to 8 through parseOr.
		int minimum = Math.max(8, parseOr(client.getserverConfigs("MinPasswordLength"), 8));
		String name = client.myUsername;
		boolean claim = "claim".equals(mode);
		// the first box starts with the password typed at sign-on, or the last attempt
		String prefill = typedPassword == null ? "" : typedPassword;
		// Null on the first pass; after a failed attempt it holds the reason, shown in red at the
		// top of the next pass.
		String problem = null;
		for(;;) {
			JPasswordField first = new JPasswordField(prefill, 20);
			JPasswordField second = new JPasswordField(20);

			StringBuilder text = new StringBuilder("<html>");
			if(problem != null)
				text.append("<font color=\"red\">").append(problem).append("</font><br><br>");
			if(claim) {
				text.append("Your account <b>").append(escape(name)).append("</b> has no password yet.<br>");
				text.append("Retype the password you signed on with to set it.");
			} else if("link".equals(mode)) {
				text.append("Retype the password you signed on with to create your account <b>")
				    .append(escape(name)).append("</b>,<br>");
				text.append("or to set the password of your old one.");
			} else {
				text.append("There's no account named <b>").append(escape(name)).append("</b> on this server yet.<br>");
				text.append("Retype your password to create it. You'll start in the<br>Solaris Training Company, ready to fight.");
			}
			// Empty both when the player signed on without a password and when the last attempt
			// left the first box empty.
			if(prefill.length() == 0)
				text.append("<br><br>You signed on without a password: choose one (")
				    .append(minimum + " or more characters).");
			text.append("<br><br>Not you? Pick <i>Not me</i> and restart MekWars with your own name.</html>");

			JPanel form = new JPanel(new GridLayout(2, 2, 6, 6));
			form.add(new JLabel("Password: ", SwingConstants.LEFT));
			form.add(first);
			form.add(new JLabel("Retype password: ", SwingConstants.LEFT));
			form.add(second);

			JPanel body = new JPanel(new BorderLayout(0, 10));
			body.add(new JLabel(text.toString()), BorderLayout.NORTH);
			body.add(form, BorderLayout.CENTER);

			Object[] options = {claim ? "Set password" : "Create account", "Not me"};
			JOptionPane pane = new JOptionPane(body, JOptionPane.QUESTION_MESSAGE,
					JOptionPane.DEFAULT_OPTION, null, options, options[0]);
			JDialog dialog = pane.createDialog(client.getMainFrame(),
					claim ? "Set your password" : "Create your account");
			// With the first box already filled, the cursor goes to the retype box so the player
			// only has to type once.
			final JPasswordField focus = prefill.length() > 0 ? second : first;
			// Focus is requested when the window gains focus, since components only accept focus
			// once their window is showing.
			dialog.addWindowFocusListener(new WindowAdapter() {
				@Override
				public void windowGainedFocus(WindowEvent e) {
					focus.requestFocusInWindow();
				}
			});
			// The dialog from createDialog is modal, so this blocks until the player picks an
			// option or closes the window.
			dialog.setVisible(true);
			dialog.dispose();

			// An identity test against the button's own label object; closing the window or
			// picking Not me both fail it.
			if(pane.getValue() != options[0]) {
				client.doParseDataInput("CH|CLIENT: No account was created. You're signed on to chat only. Not you? Restart MekWars and sign on with your own name. <a href=\"MWCREATE\">Create the account after all</a>");
				return;
			}
			String word = new String(first.getPassword());
			String confirm = new String(second.getPassword());
			// Kept so the next pass starts with this attempt rather than the sign-on password.
			prefill = word;
			if(!word.equals(confirm)) {
				problem = "The passwords didn't match. Type it again in both boxes.";
				continue;
			}
			// A null result means the password is accepted.
			String refused = PasswordRules.whyRefused(word, minimum);
			if(refused != null) {
				problem = refused;
				continue;
			}
			// Stored on the client before the command is sent.
			client.setPassword(word);
			client.sendChat("/c createaccount#" + word);
			return;
		}
	}

	/**
	 * Catching every exception covers a null value as well as non-numeric text; " 10 " trims to
	 * 10.
	 */
	private static int parseOr(String value, int fallback) {
		try {
			return Integer.parseInt(value.trim());
		} catch(Exception e) {
			return fallback;
		}
	}

	/**
	 * The ampersand is replaced first so the entities added for angle brackets are not escaped
	 * again.
	 */
	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

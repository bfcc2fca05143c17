package com.SYMEZO.launcher.gui;

import com.SYMEZO.launcher.util.Message;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * The Class DialogBox.
 */
public class DialogBox {

	/**
	 * Method that creates a dialog box with the default "YES" or "NO" as JOptionPane.YES_NO_OPTION messages in the JOptionPane.
	 *
	 *
	 * @param mainframe - the mainframe
	 * @param title - the title of the JOptionPane
	 * @param msg - the message to be displayed in case the default YES/NO messages are supposed to be used
	 * @return the boolean
	 */

	//TODO could be simplified
	public static boolean createBooleanDialog(JFrame mainframe, String title, String msg) {
		// "YES" and "NO" are message keys resolved through Message, not the literal button labels.
		return createBooleanDialogWithCustomMessages(mainframe, title, msg,"YES", "NO");
	}

	/**
	 * Method that creates a dialog box with a custom message in the JOptionPane.
	 *
	 * @param mainframe - the mainframe
	 * @param title - the title of the JOptionPane
	 * @param msg - the message to be displayed in case the default YES/NO messages are supposed to be used
	 * @param yesMessageKey
	 * @param noMessageKey
	 * @return the boolean
	 */

	//TODO could be simplified
	//when wanting to use the Icon, we could use JOptionPane.showOptionDialog
	public static boolean createBooleanDialogWithCustomMessages(JFrame mainframe, String title, String msg, String yesMessageKey, String noMessageKey) {
		Message message = new Message();
		// getResource returns null when the image is missing from the classpath, and the ImageIcon
		// constructor then throws.
		final ImageIcon img = new ImageIcon(DialogBox.class.getResource("/img/peb.png"));
		Object[] options = {message.getMessage(yesMessageKey),
						    message.getMessage(noMessageKey)};

		// Passing custom options replaces the default YES_NO buttons, so getValue returns one of
		// these label strings.
		JOptionPane pane = new JOptionPane(msg, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, img, options);

		JDialog dialog = pane.createDialog(mainframe, title);
		// The pane is set again as content pane so it fills the dialog before pack sizes it.
		dialog.setContentPane(pane);
		//when window is closed, don't do anything
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		dialog.pack();
		// The dialog from createDialog is modal, so this blocks until a button is pressed; closing
		// the window does nothing.
		dialog.setVisible(true);
		dialog.dispose();
		// The reference comparison relies on getMessage returning the same String instance for the
		// same key; otherwise the result is always false.
		return  pane.getValue() == message.getMessage(yesMessageKey);
	}
}//End Class DialogBox.

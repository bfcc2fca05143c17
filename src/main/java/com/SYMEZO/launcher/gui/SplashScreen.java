package com.SYMEZO.launcher.gui;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Small undecorated window shown while the launcher works; its label tells the current step.
 * It also owns the launcher's dialogs.
 */
public class SplashScreen extends JFrame {

    private final JLabel label = new JLabel(" ", SwingConstants.CENTER);

    /**
     * Shows the window centered on the screen
     */
    public SplashScreen() {
        this.setUndecorated(true);
        label.setBorder(BorderFactory.createEmptyBorder(30, 60, 30, 60));
        this.add(label);
        this.pack();
        this.setLocationRelativeTo(null);
        this.setVisible(true);
    }

    /**
     * @param text the step shown in the window
     */
    public void setText(String text) {
        label.setText(text);
    }
}

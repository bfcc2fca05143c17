/*
 * Shows an error message naming the current operating system and then ends the JVM, so
 * constructing this frame never returns normally. The constructor does everything: it sizes and
 * centres the frame, shows a modal error dialog over it, and exits once the user dismisses that
 * dialog. Closing the frame window also exits.
 */
package com.SYMEZO.launcher.gui;

import com.SYMEZO.launcher.util.Message;
import com.SYMEZO.launcher.util.OsUtil;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog Class launched if the Operating System is not supported
 * Program exits afterwards
 *
 */
public class UnsupportedOperatingSystemDialog extends JFrame {

    private static final Logger log = LogManager.getLogger(UnsupportedOperatingSystemDialog.class);

    /**
     * Estabilish informations and settings for display and quit the application
     */
    public UnsupportedOperatingSystemDialog() {

        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                log.info("exiting from UnsupportedOperatingSystemDialog due to window closing");
                System.exit(0);
            }
        });

        //Construct Dialog
        int displayWidth = 500;
        int displayHeight = 100;
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the frame. For a 1920x1080 screen, x = (1920 - 500) / 2 = 710 and y = (1080 -
        // 100) / 2 = 490.
        this.setLocation((screenDim.width - displayWidth) / 2,(screenDim.height - displayHeight) / 2);
        this.setSize(displayWidth, displayHeight);

        //Displays Error Message
        Message message = new Message();
        String unsupportedOperatingSystemTitle = message.getMessage("unsupported_operating_system_title");
        String unsupportedOperatingSystemMessage = message.getMessage("unsupported_operating_system", OsUtil.getOsName());
        // The dialog is modal, so this call blocks until the user dismisses it. Only then does the
        // exit below run.
        JOptionPane.showMessageDialog(this, unsupportedOperatingSystemMessage,unsupportedOperatingSystemTitle, JOptionPane.ERROR_MESSAGE);
        log.info("exiting from UnsupportedOperatingSystemDialog, operating system is : [{}]", OsUtil.getOsName());
        System.exit(0);
    }
}

/*
 * Shows the unsupported operating system dialog when OsUtil cannot match os.name to a known
 * platform.
 */
package com.SYMEZO.launcher.util;

import com.SYMEZO.launcher.gui.UnsupportedOperatingSystemDialog;

public class PreStartChecker {
    public void checkPreStartConditions() {
        boolean isUnsupportedOperatingSystem = OsUtil.getOS() == null;

        if (isUnsupportedOperatingSystem) {
            new UnsupportedOperatingSystemDialog();
        }
    }
}

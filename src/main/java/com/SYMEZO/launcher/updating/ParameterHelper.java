/*
 * Bundles an updater and a path into one argument, so each command-building function receives both
 * together.
 */
package com.SYMEZO.launcher.updating;

public class ParameterHelper {

    Updater updater;
    String path;

    @SuppressWarnings("SameParameterValue")
    public ParameterHelper(Updater updater, String path) {
        this.updater = updater;
        this.path = path;
    }

    public Updater getUpdater() {
        return updater;
    }

    public String getPath() {
        return path;
    }
}

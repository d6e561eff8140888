/*
 * Holds mutable static flags and the list-mode enum. The flags last only as long as the process,
 * so each new process starts with showSplash true and fromAppsActivity false.
 */
package com.ralrodor.screen.shot.capture;

/**
 * Process-wide settings shared by the screens.
 */
public class AppConfig {

    /**
     * Which rows AppListAdapter shows: every launchable app with a check box, or the saved
     * favourites.
     */
    public enum AppListType {
        ALL_APPS_LIST,
        SELTD_APPS_LIST
    }

    /**
     * True until SplashActivity has run in this process. The picker and the editor go through the
     * splash first while it is set.
     */
    public static boolean showSplash = true;

    /**
     * Set when home was closed from the exit page after a launch from the app picker.
     */
    public static boolean fromAppsActivity;
}

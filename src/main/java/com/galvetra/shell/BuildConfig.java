package com.galvetra.shell;

/** Stałe per game. APPLICATION_ID derywujemy z GAME_ID. */
public final class BuildConfig {
    public static final String GAME_ID = "spizarnia";
    public static final String UPDATE_BASE = "https://games.update-host.example";

    public static final String APPLICATION_ID = "com.galvetra." + GAME_ID;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean VG_TEST = false;
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.1";
    public static final int WEB_VERSION = 1;
}

/*
 * Holds compile-time constants for build, database, API and crash-reporting settings.
 * BonAppetitApplication switches on ACRA_MODE when it configures ACRA at startup.
 */
package com.zennerex.BonAppetit;

public class AppSettings {
    public static final boolean IS_RELEASE = true;
	public static final int DB_VERSION = 8;
	public static final String API_VERSION = "v1_1_1";
        public static final boolean IS_LOAD_DB_FROM_SERVER = false;
    public static final boolean IS_NEW_CATEGORIES = true;
    public static final boolean IS_CONSUME_PURCHASING =false;

	//acra
	public static final int ACRA_MODE = 1;	//0 - off, 1 - toast, 2 - dialog
    public static final int API_ENTRY_POINT = 2;
}

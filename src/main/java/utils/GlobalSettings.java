/*
 * Holds process-wide settings as static fields, and the private constructor blocks instantiation.
 */
package utils;

public class GlobalSettings {
    private GlobalSettings(){}

    /**
     * This is not final, so running code may reassign it; 86400 seconds is 24 hours.
     */
    public static int MAX_RETRY_SECONDS = 86400;
    public static int RETRY_SLEEP_SECONDS = 10;
    public static int MAX_THREAD_SIZE = 16;
    public static final String ADB_4X_TAG = "4X";
    public static final String ADB_6X_TAG = "6X";
    public static final String ADB_7X_TAG = "7X";

}

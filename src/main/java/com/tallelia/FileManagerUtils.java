package com.tallelia;

public class FileManagerUtils {
    /**
     * Returns true if a secondary storage card is available.
     * It's available if the Secondary Storage environment variable is set and not empty.
     * This variable normally contains the path to where the SD card is mounted.
     * @return true if it's available
     */
    public static boolean isSecondaryStorageAvailable() {
        // Read on every call, so the result follows the current environment rather than a value
        // fixed at startup.
        String externalSdCardPath = System.getenv("SECONDARY_STORAGE");
        // If we have an SECONDARY_STORAGE path then it's assumed there's a secondary external storage
        return externalSdCardPath != null && !externalSdCardPath.equals("");
    }
}

/*
 * Holds string constants for the states that the managers store in a String field and compare with
 * equals.
 */
package com.ellavel.emagazine.sources;

public class AppState {
    public static String CHECKING = "CHECKING";
    public static String POPUP = "POPUP";
    public static String DOWNLOADING = "DOWNLOADING";
    public static String UNZIPPING = "UNZIPPING";
    public static String PLAYING = "PLAYING";
}

/*
 * Holds the library version as a display string and as an integer.
 */
package com.welvatro.demo.lib;

public class LibVersion {
    public static final String version = "5.14.0.0";
    public static final String date = "";

    public static final int intVersion = 501400000;
}

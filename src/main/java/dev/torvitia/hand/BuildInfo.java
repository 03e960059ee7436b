/*
 * Holds the app's version name and numeric build code as constants.
 */
package dev.torvitia.hand;

final class BuildInfo {

    static final String VERSION = "0.7.12";
    static final long CODE = 30;

    private BuildInfo() {}
}

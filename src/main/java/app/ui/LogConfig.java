/*
 * Global flag gating the optional logging in the helper classes.
 */
package app.ui;

public class LogConfig {
    public static boolean verbose;
}

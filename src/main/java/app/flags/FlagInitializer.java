/*
 * Empty package-private class with no fields or methods.
 */
package app.flags;

final class FlagInitializer {
}

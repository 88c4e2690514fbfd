package resources;

/**
 * This is a fixed layout id; it resolves correctly only while it equals the generated value.
 */
public final class LayoutIds {
    public static final int itemSelectorList = 2131492867;
}

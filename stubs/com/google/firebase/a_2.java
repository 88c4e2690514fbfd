// Stand-in for the Firebase app handle (firebase-common, not served by any registry): only its
// name and its data-collection default, as the analytics connector reads them.
package com.google.firebase;

public class a_2 {
    private final String name;
    private final boolean dataCollectionDefaultEnabled;

    public a_2(String name, boolean dataCollectionDefaultEnabled) {
        this.name = name;
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    /** Whether this is the default app. */
    public boolean r() {
        return "[DEFAULT]".equals(name);
    }

    /** Whether data collection is on by default. */
    public boolean q() {
        return dataCollectionDefaultEnabled;
    }
}

// Stand-in for com.google.android.gms.vision.barcode.Barcode of Google Play services Vision (not
// served by Maven Central): one decoded code. Only the member called.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public String rawValue;

    Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}

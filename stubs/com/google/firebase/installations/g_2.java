// Stand-in for the installation token result (firebase-installations, not served by any
// registry); only the type is used.
package com.google.firebase.installations;

public class g_2 {
}

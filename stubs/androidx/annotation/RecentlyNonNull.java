// Stand-in for the annotation androidx.annotation.RecentlyNonNull (no served artifact holds it):
// the app's classes carry it, so it is declared here with no target and class retention.
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a value that is never null. No released androidx artifact has it; it has no target, so it
 * is accepted on primitive parameters and returns too.
 */
@Retention(RetentionPolicy.CLASS)
public @interface RecentlyNonNull {
}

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

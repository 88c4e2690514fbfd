/*
 * Checked exception whose public constructor requires a non-empty message:
 * Preconditions.checkNotEmpty fails on null or empty text before the exception exists.
 */
package validation;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Preconditions;

public class ValidationException extends Exception {
    @Deprecated
    protected ValidationException() {
    }

    public ValidationException(@RecentlyNonNull String detailMessage) {
        super(Preconditions.checkNotEmpty(detailMessage, "Detail message must not be empty"));
    }
}

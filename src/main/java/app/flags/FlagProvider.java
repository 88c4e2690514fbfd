package app.flags;

import android.os.IInterface;

/**
 * Binder interface of the remote flag provider.
 */
public interface FlagProvider extends IInterface {
}

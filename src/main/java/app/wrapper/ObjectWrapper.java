package app.wrapper;

import android.os.IInterface;

/**
 * An object handed across a binder call as an opaque interface.
 */
public interface ObjectWrapper extends IInterface {
}

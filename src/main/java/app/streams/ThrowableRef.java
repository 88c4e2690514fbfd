/*
 * Weak reference to a Throwable whose equality and hash follow the referent's identity, for use as
 * a map key in SuppressedCache. The hash is captured at construction, so it stays fixed after the
 * referent is collected.
 */
package app.streams;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

final class ThrowableRef extends WeakReference<Throwable> {
  private final int identityHash;

  public ThrowableRef(Throwable referent, ReferenceQueue<Throwable> refQueue) {
    super(referent, refQueue);
    identityHash = System.identityHashCode(referent);
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == null || obj.getClass() != ThrowableRef.class) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    ThrowableRef that = (ThrowableRef) obj;
    if (identityHash != that.identityHash) {
      return false;
    }
    return this.get() == that.get();
  }

  @Override
  public final int hashCode() {
    // As weak reference is mutable, use the identity hash code
    return identityHash;
  }
}

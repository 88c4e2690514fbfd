/*
 * Keeps a list of suppressed throwables for each thrown Throwable, matched by identity through
 * weakly held keys. Each getSuppressed call first removes entries whose throwables were collected,
 * then returns the existing list or installs a new one.
 */
package app.streams;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

final class SuppressedCache {


  private final ConcurrentHashMap<ThrowableRef, List<Throwable>> cache = new ConcurrentHashMap<>(
          /* initialCapacity=  */ 16,
          /* loadFactor=       */ 0.75f,
          /* concurrencyLevel= */ 10
  );

  private final ReferenceQueue<Throwable> queue = new ReferenceQueue<>();

  public final List<Throwable> getSuppressed(Throwable thrown, boolean add) {
    for (Reference<? extends Throwable> ref = queue.poll(); ref != null; ref = queue.poll()) {
      cache.remove(ref);
    }

    // The probe key has no queue, so it is never enqueued.
    ThrowableRef key = new ThrowableRef(thrown, null);
    List<Throwable> sup = cache.get(key);
    if (sup != null) {
      return sup;
    }
    sup = new Vector<>(2);
    // putIfAbsent lets concurrent callers share the first stored list.
    List<Throwable> inCache = cache.putIfAbsent(new ThrowableRef(thrown, queue), sup);
    return inCache != null ? inCache : sup;
  }

}

package app.flags;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds every flag created in this process.
 */
public final class FlagStore {
    private final List<FlagValue<?>> flags = new ArrayList<>();

    public synchronized void register(FlagValue<?> flag) {
        flags.add(flag);
    }
}

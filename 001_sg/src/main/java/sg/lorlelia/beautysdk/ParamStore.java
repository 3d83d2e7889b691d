/*
 * String-keyed parameter map shared across threads. Values are stored as Object and cast on the
 * way out, so a type mismatch surfaces where the caller assigns the result.
 */
package sg.lorlelia.beautysdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * String-keyed value map. put, getTyped, getOrDefault and remove take the read/write lock; get
 * does not.
 */
public final class ParamStore {
    final Map<String, Object> values = new HashMap<>();
    final List<String> keyList = new ArrayList<>();
    private final List<String> pendingKeys = new ArrayList<>();
    /**
     * A read/write lock lets concurrent getTyped and getOrDefault calls overlap, while put and
     * remove run alone.
     */
    final ReadWriteLock lock = new ReentrantReadWriteLock();

    public final void put(final String key, final Object value) {
        final ReadWriteLock readWriteLock = lock;
        readWriteLock.writeLock().lock();
        try {
            values.put(key, value);
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * The unchecked cast is resolved at the caller's assignment, so a value of another type throws
     * ClassCastException there, not here.
     */
    public final <T> T get(final String key) {
        return (T) values.get(key);
    }

    public final <T> T getTyped(final String key, final Class<T> cls) {
        final ReadWriteLock readWriteLock = lock;
        readWriteLock.readLock().lock();
        try {
            final Object v = values.get(key);
            // Returns null both for a missing key and for a value that is not an instance of cls,
            // for example a stored Integer asked for as String.
            if (v != null && cls.isInstance(v)) {
                return (T) v;
            }
            return null;
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    void remove(final String key) {
        final ReadWriteLock readWriteLock = lock;
        readWriteLock.writeLock().lock();
        try {
            values.remove(key);
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    public final <T> T getOrDefault(final String key, final T fallback) {
        final ReadWriteLock readWriteLock = lock;
        readWriteLock.readLock().lock();
        try {
            Object v = values.get(key);
            // Only a missing or null-valued key falls back; a stored value of the wrong type is
            // still returned, and the caller casts it.
            if (v == null) {
                v = fallback;
            }
            return (T) v;
        } finally {
            readWriteLock.readLock().unlock();
        }
    }
}

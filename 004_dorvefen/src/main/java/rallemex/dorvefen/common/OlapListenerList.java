package rallemex.dorvefen.common;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Thread-safe list of listeners of several types; each listener is registered with its type.
 */
public class OlapListenerList {

    /**
     * Each entry is {type, listener}; lookups match the type by identity, so a listener added
     * under a subtype is not returned for its supertype.
     */
    private final List<Object[]> entries = new ArrayList<>();

    public synchronized <T> void add(Class<T> type, T listener) {
        entries.add(new Object[]{type, listener});
    }

    public synchronized <T> void remove(Class<T> type, T listener) {
        // Every entry with this type and this same listener object is removed, so a listener added
        // twice is removed twice over.
        entries.removeIf(entry -> entry[0] == type && entry[1] == listener);
    }

    /**
     * The listeners registered with this type, in registration order.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T[] getListeners(Class<T> type) {
        final List<T> listeners = new ArrayList<>();
        for (Object[] entry : entries) {
            if (entry[0] == type) {
                listeners.add((T) entry[1]);
            }
        }
        // An array of the requested type; empty, not null, when nothing is registered.
        return listeners.toArray((T[]) Array.newInstance(type, listeners.size()));
    }
}

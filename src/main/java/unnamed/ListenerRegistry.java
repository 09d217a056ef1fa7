/*
 * One process-wide instance holds a public, mutable list of RegistryListener objects, which
 * callers change directly.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Registry of the app's RegistryListeners. */
public class ListenerRegistry {
    private static final ListenerRegistry INSTANCE = new ListenerRegistry();

    public final List<RegistryListener> listeners = new ArrayList<>();

    public static ListenerRegistry getInstance() {
        return INSTANCE;
    }
}

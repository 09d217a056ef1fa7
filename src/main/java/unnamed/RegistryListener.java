package unnamed;

/** A listener that ListenerRegistry holds. */
public interface RegistryListener {
    void b();
}

package unnamed;

/** A listener that xf1 holds. */
public interface yf1 {
    void b();
}

package unnamed;

import rs.mojsbb.domain.TidalResponse;

/** Holds the latest Tidal status that the app loaded. */
public class ag1 {
    private static final ag1 INSTANCE = new ag1();

    private TidalResponse response;

    public static ag1 h() {
        return INSTANCE;
    }

    public TidalResponse e() {
        return response;
    }

    public void a(TidalResponse response) {
        this.response = response;
    }
}

/*
 * One process-wide slot for the latest TidalResponse. MainActivity sets it after a successful
 * status call; it is null until then, and each set replaces the previous value.
 */
package unnamed;

import rs.mojsbb.domain.TidalResponse;

/** Holds the latest Tidal status that the app loaded. */
public class TidalStatusHolder {
    private static final TidalStatusHolder INSTANCE = new TidalStatusHolder();

    private TidalResponse response;

    public static TidalStatusHolder getInstance() {
        return INSTANCE;
    }

    public TidalResponse getResponse() {
        return response;
    }

    public void setResponse(TidalResponse response) {
        this.response = response;
    }
}

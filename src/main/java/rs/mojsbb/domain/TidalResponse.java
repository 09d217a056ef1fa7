/*
 * Gson fills this from the status call's JSON by field name. tidalStatus holds the stage and
 * bpActive the current product; fields absent from the JSON stay null.
 */
package rs.mojsbb.domain;

import java.util.List;

/** The user's Tidal status and the products on offer. */
public class TidalResponse {
    private String status;
    private String tidalStatus;
    private String bpActive;
    private String url;
    private List<TidalProduct> tidalProduct;

    public String getStatus() {
        return status;
    }

    public String getTidalStatus() {
        return tidalStatus;
    }

    public String getBpActive() {
        return bpActive;
    }

    public String getUrl() {
        return url;
    }

    public List<TidalProduct> getTidalProduct() {
        return tidalProduct;
    }
}

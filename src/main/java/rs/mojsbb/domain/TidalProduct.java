/*
 * One product of the status answer's tidalProduct list. Gson fills the fields by their names, and
 * every value arrives as a string, price and canDeactivate included.
 */
package rs.mojsbb.domain;

/** A Tidal product (bp) the user can take. */
public class TidalProduct {
    private String bp;
    private String bpName;
    private String bpPrice;
    private String description;
    private String status;
    private String canDeactivate;

    public String getBp() {
        return bp;
    }

    public String getBpName() {
        return bpName;
    }

    public String getBpPrice() {
        return bpPrice;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getCanDeactivate() {
        return canDeactivate;
    }
}

package rs.mojsbb.domain;

/** The answer to an activation, change or deactivation. */
public class TidalPostResponse {
    private String status;
    private String url;

    public String getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }
}

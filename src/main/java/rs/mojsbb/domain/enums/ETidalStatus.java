/*
 * The stages of a user's Tidal status, spelled as tidalStatus values.
 */
package rs.mojsbb.domain.enums;

public enum ETidalStatus {
    NOT_ACTIVATED, INITIAL, ACTIVE
}

/*
 * Per-staff counts of bans, mutes, reports, warns and kicks since a given time, plus a total.
 */
package dev.norbelix.model;

public record StaffActivity(String staffName, long since, int bans, int mutes, int reports, int warns, int kicks, int total) {
}

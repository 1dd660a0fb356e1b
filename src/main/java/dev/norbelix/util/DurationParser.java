package dev.norbelix.util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DurationParser {
    // One number-and-unit pair; "1d12h" is two of them back to back.
    private static final Pattern PART = Pattern.compile("(\\d{1,9})([smhdw])");

    private DurationParser() {
    }

    /**
     * Reads one or more pairs such as "30m", "1h" or "1d12h". The pairs must cover the whole
     * input, so an empty string, a bare number or an unknown unit throws.
     */
    public static Duration parse(String input) {
        Matcher matcher = PART.matcher(input == null ? "" : input);
        Duration total = Duration.ZERO;
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            long amount = Long.parseLong(matcher.group(1));
            total = total.plus(switch (matcher.group(2)) {
                case "s" -> Duration.ofSeconds(amount);
                case "m" -> Duration.ofMinutes(amount);
                case "h" -> Duration.ofHours(amount);
                case "d" -> Duration.ofDays(amount);
                default -> Duration.ofDays(amount * 7);
            });
            end = matcher.end();
        }
        if (end == 0 || end != input.length()) {
            throw new IllegalArgumentException("Invalid duration: " + input);
        }
        return total;
    }

    /**
     * The time left as days, hours, minutes and seconds with zero parts left out, e.g.
     * "1d 2h 5m"; "0s" once nothing is left.
     */
    public static String formatRemaining(long expiresAt, long now) {
        long seconds = Math.max(0, expiresAt - now) / 1000;
        List<String> parts = new ArrayList<>();
        if (seconds / 86_400 > 0) parts.add(seconds / 86_400 + "d");
        if (seconds / 3_600 % 24 > 0) parts.add(seconds / 3_600 % 24 + "h");
        if (seconds / 60 % 60 > 0) parts.add(seconds / 60 % 60 + "m");
        if (seconds % 60 > 0) parts.add(seconds % 60 + "s");
        return parts.isEmpty() ? "0s" : String.join(" ", parts);
    }
}

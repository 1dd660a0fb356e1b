/*
 * Lists punishment kinds, groups them into ban, mute and voice-mute families, and maps each kind
 * to a display label.
 */
package dev.norbelix.model;

public enum PunishmentType {
    WARN,
    MUTE,
    TEMP_MUTE,
    VOICE_MUTE,
    TEMP_VOICE_MUTE,
    BAN,
    TEMP_BAN,
    KICK,
    FREEZE;

    public boolean isBan() {
        return this == BAN || this == TEMP_BAN;
    }

    /**
     * Voice mutes are a separate family and do not count as mutes here.
     */
    public boolean isMute() {
        return this == MUTE || this == TEMP_MUTE;
    }

    public boolean isVoiceMute() {
        return this == VOICE_MUTE || this == TEMP_VOICE_MUTE;
    }

    /**
     * True for every ban, mute and voice-mute kind plus FREEZE; only WARN and KICK return false.
     */
    public boolean isActiveState() {
        return isBan() || isMute() || isVoiceMute() || this == FREEZE;
    }

    public String displayName() {
        // The switch expression has no default, so adding a constant without a case here fails to
        // compile.
        return switch (this) {
            case WARN -> "Warn";
            case MUTE -> "Mute";
            case TEMP_MUTE -> "TempMute";
            case VOICE_MUTE -> "VoiceMute";
            case TEMP_VOICE_MUTE -> "TempVoiceMute";
            case BAN -> "Ban";
            case TEMP_BAN -> "TempBan";
            case KICK -> "Kick";
            case FREEZE -> "Freeze";
        };
    }
}

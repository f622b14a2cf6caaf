package net.belnetec.androidsdk.common;

/**
 * Log levels from the most to the least verbose; Log compares their ordinals.
 */
public enum LogLevel {
    Verbose,
    Debug,
    Info,
    Warn,
    Error
}

package net.belnetec.androidsdk.version;

/**
 * The SDK version; toString gives it as the X-SDK-VERSION header and the log print it.
 */
public interface VersionInfo {
    String toString();
}

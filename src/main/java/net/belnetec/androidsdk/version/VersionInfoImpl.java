/*
 * Supplies the SDK version as a fixed string constant.
 */
package net.belnetec.androidsdk.version;

public class VersionInfoImpl implements VersionInfo {
    private static final String Version = "1.0.0";

    @Override
    public String toString() {
        return Version;
    }
}

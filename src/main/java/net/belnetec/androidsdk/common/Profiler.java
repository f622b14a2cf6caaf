package net.belnetec.androidsdk.common;

/**
 * The game's profiler, handed in through SdkMain.authenticate.
 */
public interface Profiler {
    void beginSample(String label);

    void endSample();
}

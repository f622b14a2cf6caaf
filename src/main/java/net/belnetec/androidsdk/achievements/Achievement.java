/*
 * Read-only view of one achievement's state, plus actions that reveal or unlock it.
 */
package net.belnetec.androidsdk.achievements;

public interface Achievement {
    String getId();

    String getLocalisedTitle();

    String getLocalisedDescription();

    boolean isUnlocked();

    boolean isRevealed();

    float getProgress();

    void reveal();

    void unlock();
}

/*
 * Callbacks for an achievement being revealed, having its progress updated, or being unlocked.
 */
package net.belnetec.androidsdk.achievements;

public interface AchievementListener {
    void onAchievementRevealed(Achievement achievement);

    void onAchievementProgressUpdated(Achievement achievement);

    void onAchievementUnlocked(Achievement achievement);
}

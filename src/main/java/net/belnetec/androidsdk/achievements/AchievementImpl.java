/*
 * Wraps a replaceable AchievementState snapshot behind the Achievement interface. Every getter
 * reads the current state object, so when the manager swaps in a new state through setState,
 * callers holding this wrapper see the new values. reveal and unlock change nothing locally: they
 * pass the id and the main account to the manager, which posts to the server and later installs
 * the returned state.
 */
package net.belnetec.androidsdk.achievements;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.SdkMain;

/**
 * Implements {@link Achievement}
 */
class AchievementImpl implements Achievement{
    
    /**
     * Replaced as a whole on each query or update; the getters dereference it, so a null state
     * would make them throw.
     */
    private AchievementState mState;
    
    public AchievementImpl(AchievementState state) {
        setState(state);
    }
    
    public void setState(AchievementState state) {
        mState = state;
    }
    
    public AchievementState getState() {
        return mState;
    }
    
    @Override public String getId() {
        return mState.mId;
    }

    @Override public String getLocalisedTitle() {
        return mState.mTitle;
    }

    @Override public String getLocalisedDescription() {
        return mState.mDescription; 
    }

    @Override public boolean isUnlocked() {
        return mState.mUnlocked;
    }

    @Override public boolean isRevealed() {
        return mState.mRevealed;
    }

    @Override public float getProgress() {
        return mState.mProgress;
    }

    @Override public String toString() {
        return mState.toString();
    }
    
    @Override 
    public void reveal() {
        // The cast requires that SdkMain hands back an AchievementManagerImpl; any other
        // implementation fails here with ClassCastException.
        AchievementManagerImpl man = (AchievementManagerImpl) SdkMain.getAchievementManager();
        man.revealAchievement(getId(),  SdkInternal.getMainAccount());
    }
    
    @Override 
    public void unlock() {
        AchievementManagerImpl man = (AchievementManagerImpl) SdkMain.getAchievementManager();
        man.unlockAchievement(getId(), SdkInternal.getMainAccount());
    }
}

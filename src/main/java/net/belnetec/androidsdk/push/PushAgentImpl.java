/*
 * Tracks whether the app was opened from a push notification, and re-subscribes when the main
 * account switches. The stored message doubles as the started-by-push flag: wasStartedByPush is
 * true exactly when it is non-null, and dispose clears it. The shorter init, subscribe and
 * unsubscribe overloads forward to fuller forms, passing null for the arguments they omit. As a
 * main-account listener, onMainAccountChanged calls subscribe with getChannels, and dispose
 * removes the instance from the account manager so those calls stop.
 */
package net.belnetec.androidsdk.push;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.Account;
import net.belnetec.androidsdk.accounts.MainAccountChangedListener;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.Log;

public class PushAgentImpl implements PushAgent, MainAccountChangedListener {

    private String mPushMessage;

    public void init(String appCode, AsyncTaskListener listener) {
        init(appCode, null, null, null, null, listener);
    }

    public void init(String appCode) {
        init(appCode, null);
    }

    public void dispose() {
        mPushMessage = null;
        SdkInternal.getAccountManager().removeMainAccountChangedListener(this);
    }

    public void init(String appCode, String yuMeAppKey, String yuMeSdkSecret, String isoCountryCode, String pushMessageParameterName, final AsyncTaskListener listener) {
    	
    }

    public boolean wasStartedByPush() {
        return  mPushMessage != null;
    }

    public String getPushNotificationMessage() {
        return mPushMessage;
    }

    @Override
    public void subscribe(final String[] channels) {
        subscribe(channels, null);        
    }

    @Override
    public void subscribe(final String[] channels, final SubscribeUnsubscribeListener listener) {

       
    }
    
    @Override
    public void unsubscribe(String[] channels) {
        unsubscribe(channels, null);                
    }
    
    @Override
	public void unsubscribe(final String[] channels,
			final SubscribeUnsubscribeListener listener) {
    	
    }

    public void unsubscribe(final String jwt, final String[] channels, final SubscribeUnsubscribeListener listener) {
       
    }

    @Override
    public String[] getChannels() {
        // A fresh empty array is built on each call, so the re-subscribe on an account switch
        // passes no channels.
        return new String[]{};
    }

    @Override
    public void onMainAccountChanged(Account newAccount) {
        Log.d("Re-send push token because main account was switched");
        // Goes through the one-argument overload, so no listener hears the result of this
        // re-subscribe.
        subscribe(getChannels());
    }

    private void addChannels(String[] channels) {}
    private void removeChannels(String[] channels) {}
    
    @Override
    public String getPushToken() {
    	return null;
    }
}

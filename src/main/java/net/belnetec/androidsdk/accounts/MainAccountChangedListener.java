/*
 * Callback that receives the new Account when the main account changes.
 */
package net.belnetec.androidsdk.accounts;

public interface MainAccountChangedListener {
    void onMainAccountChanged(Account newAccount);
}

/*
 * Gives SDK code access to account internals through the SdkCore singleton's account manager.
 */
package net.belnetec.androidsdk;

import java.util.UUID;

import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.accounts.impl.AccountManagerImpl;

public class SdkInternal {

    public static AccountManagerImpl getAccountManager() {
        return SdkCore.instance().getAccountManager();
    }

    /**
     * A null id selects the main account; any other id is looked up in the account manager.
     */
    public static AccountImpl getAccount(UUID id) {
        AccountManagerImpl manager = SdkCore.instance().getAccountManager();
        return id != null ? manager.getAccountInternal(id) : manager.getMainAccountInternal();
    }

    public static AccountImpl getMainAccount() {
        return SdkCore.instance().getAccountManager().getMainAccountInternal();
    }
}

package net.belnetec.androidsdk.accounts.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.users.UserProvider;

/**
 * Caches at most one AccountImpl per id and loads from disk on a miss. Callers share the returned
 * instances, so updates merge into the cached object instead of replacing it.
 */
public class AccountStorage {

    List<AccountImpl>  _accounts = new ArrayList<AccountImpl>();
    Context            _context;
    UserProvider       _userProvider;

    public AccountStorage(Context context, UserProvider userProvider) {
        _context = context;
        _userProvider = userProvider;
    }

    /**
     * Gets saved account by its id. Searches for an account in existing accounts or loads from disk and then caches.
     *
     * @param accountId id of searching account
     * @return Account object or null if this account is not found
     */
    public AccountImpl get(UUID accountId) {
        // A null id returns null without touching disk.
        if(accountId != null) {
            synchronized (_accounts) {
                AccountImpl account = findAccount(accountId);
                if (account == null) {
                    // The load happens under the list lock, so two threads cannot both load and
                    // add the same id.
                    account = AccountImpl.loadAccount(accountId, _userProvider);
                    if (account != null) {
                        _accounts.add(account);
                    }
                }
                return account;
            }
        } else {
            return null;
        }
    }

    /**
     * Removes saved account from accounts storage. Doesn't remove account from file system.
     *
     * @param account account, that should be removed from accounts storage.
     */
    public void remove(AccountImpl account) {
        synchronized (_accounts) {
            _accounts.remove(account);
        }
    }

    /**
     * Adds or updates account.
     *
     * @param account account for adding or updating
     */
    public AccountImpl update(AccountImpl account) {
        if(account == null) throw new AssertionError("account is nil");
        if(account.getId() == null) throw new AssertionError("account id is nil");

        Log.fv("Update account %s", account.getId());

        AccountImpl storageAccount;
        // Find-and-add happens under the list lock. Merging into an existing instance happens
        // after releasing it, under that instance's own lock.
        synchronized (_accounts) {
            storageAccount = findAccount(account.getId());
            if (storageAccount == null) {
                _accounts.add(account);
                return account;
            }
        }

        // Same instance means there is nothing to copy.
        if (account != storageAccount) {
            synchronized (storageAccount) {
                storageAccount.update(account);
            }
        }
        return storageAccount;
    }

    /**
     * Linear scan. Callers must hold the _accounts lock.
     */
    private AccountImpl findAccount(UUID accountId) {
        for(AccountImpl a : _accounts) {
            if(EqualsHelper.equals(a.getId(), accountId))
                return a;
        }
        return null;
    }
}

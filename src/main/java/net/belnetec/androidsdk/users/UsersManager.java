/*
 * getUser and getUserOrStub answer at once by uid. queryUser and queryUsers fetch one user or many
 * for a game id through listeners.
 */
package net.belnetec.androidsdk.users;

import java.util.Collection;
import java.util.UUID;

import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;

public interface UsersManager {
    User getUser(String uid);

    User getUserOrStub(String uid);

    void queryUser(String uid, UUID gameId, AsyncTaskWithResultListener<User> listener);

    void queryUsers(String[] uids, UUID gameId, AsyncTaskWithResultListener<Collection<User>> listener);
}

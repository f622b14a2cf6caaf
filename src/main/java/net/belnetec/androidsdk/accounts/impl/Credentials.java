package net.belnetec.androidsdk.accounts.impl;

import java.io.IOException;
import java.util.UUID;

import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONObject;

/**
 * Supplies the request fields used for auth and linking. AccountManagerImpl always calls
 * obtainCredentials before setupCredentialsInRequestParams. It calls invalidate after a
 * first-attempt 400, before retrying.
 */
public interface Credentials {

    /**
     * Obtains new credentials for passed accountId and stores it in accounts, credentials storage.
     *
     * @param accountId id of the account that owns this credentials.
     *                  Credentials that don't depend on an account may ignore it.
     * @throws net.belnetec.androidsdk.common.exceptions.ServerSideException when exception on server side happens.
     * @throws IOException when IO exception in application happens.
     */
    void obtainCredentials(UUID accountId) throws ServerSideException, IOException;

    /**
     * Sets up credentials in provided requestParams.
     *
     * @param requestParams credentials key and value will be put in this parameter.
     */
    void setupCredentialsInRequestParams(JSONObject requestParams);

    /**
     * Check, if credentials is still valid (may be stored in database and expired, for example)
     *
     * @return true if credentials valid, false otherwise.
     */
    boolean isValid();

    /**
     * Invalidates credentials. It will be regenerated in next try (for example, in method obtainCredentials)
     */
    void invalidate();
}

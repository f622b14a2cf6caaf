/*
 * Holds the mutable state of one account and persists it, together with its User, as an encrypted
 * JSON string in the app's shared preferences. Instances come from server or stored JSON, where
 * updateId reads the id before update reads the rest, or from an id and user alone. They are later
 * refreshed from JSON or copied from another Account. save serializes account and user into one
 * entry encrypted with a key derived from the Android ID, and loadAccount reverses this. The
 * package-private overloads take preferences and Android ID as parameters, while the public ones
 * fetch them from the current app context.
 */
package net.belnetec.androidsdk.accounts.impl;

import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.util.UUID;

import javax.crypto.SecretKey;

import net.belnetec.androidsdk.accounts.Account;
import net.belnetec.androidsdk.accounts.Provider;
import net.belnetec.androidsdk.accounts.ProviderImpl;
import net.belnetec.androidsdk.common.Cipher;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.users.User;
import net.belnetec.androidsdk.users.UserProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable account that is stored encrypted in shared preferences under AccountKey plus the UUID.
 * For example, id 123e4567-e89b-12d3-a456-426614174000 is stored under
 * "net.belnetec.account.123e4567-e89b-12d3-a456-426614174000".
 */
public class AccountImpl
        implements Account {
    // Json properties names
    private static final String kAuthToken = "auth_token";
    private static final String kPlayerId = "player_id";
    private static final String kProviders = "providers";
    private static final String UserName = "username";
    /**
     * Alternative id and token names accepted on read only; toJson always writes player_id and
     * auth_token.
     */
    private static final String kStoredId = "uid";
    private static final String kStoredAuthToken = "authentication_token";

    private UUID mId;
    private String mAuthToken;
    private String mName;
    private Provider[] mProviders;
    /**
     * Set only through setCredentials and not part of toJson, so it is never saved.
     */
    private Credentials mCredentials;
    private User mUser;

    public static final String AccountKey = "net.belnetec.account.";

    /**
     * updateId runs first so mId is set before update logs it; tokenAvailable is true here, so the
     * JSON must contain auth_token or authentication_token or getString throws JSONException.
     */
    public AccountImpl(JSONObject json, User user) throws JSONException {
        updateId(json);
        update(json, user, true);
    }

    /**
     * Token, name and providers stay null until an update call fills them.
     */
    public AccountImpl(UUID id, User user) {
        mId = id;
        mUser = user;
    }

    // Reads the ID from either the server or the stored property name
    public void updateId(JSONObject json) throws JSONException {
        if (json == null)
            throw new AssertionError("json is null");

        // Prefers player_id, so JSON carrying both keys takes the player_id value.
        mId = JsonHelper.getUuid(json, json.has(kPlayerId) ? kPlayerId : kStoredId);
    }

    /**
     * Updates the account data from JSON.
     */
    public void update(JSONObject json, User user, boolean tokenAvailable) throws JSONException {
        if (json == null)
            throw new AssertionError("json is null");
        if (user == null)
            throw new AssertionError("user is null");

        // With tokenAvailable false the current mAuthToken is kept unchanged.
        if (tokenAvailable)
            mAuthToken = json.getString(json.has(kAuthToken) ? kAuthToken : kStoredAuthToken);

        // These overwrite earlier values: a missing username gives "", and missing providers make
        // mProviders null.
        mName = JsonHelper.optString(json, UserName, "");
        mProviders = ProviderImpl.ParseArray(json);
        mUser = user;

        Log.v("Updated account: " + mId);
    }

    /**
     * Updates the account data from another one.
     */
    public void update(Account account) {
        if (account == null)
            throw new AssertionError("account is null");
        if (account.getUser() == null)
            throw new AssertionError("account.user is null");

        // Copies references, including the providers array, and takes the other token even if it
        // is null; mId is not changed.
        mAuthToken = account.getAuthToken();
        mName = account.getName();
        mProviders = account.getProviders();
        mUser = account.getUser();

        Log.v("Updated account: " + mId);
    }

    public void resetAuthToken() {
        // hasToken reports false until an update with tokenAvailable true sets a token again.
        mAuthToken = null;
    }

    public Credentials credentials() {
        return mCredentials;
    }

    public void setCredentials(Credentials credentials) {
        mCredentials = credentials;
    }

    /**
     * Converts account to JSON.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(kPlayerId, mId);
            // org.json's put with a null value removes the key, so a null token or name is simply
            // absent from the output.
            json.put(kAuthToken, mAuthToken);
            json.put(UserName, mName);
            // Null providers also leave the key out, so ParseArray returns null on reload and null
            // stays distinct from an empty array.
            JSONArray providers = null;
            if (mProviders != null) {
                providers = new JSONArray();
                for (Provider provider : mProviders)
                    providers.put(provider.toJson());
            }
            json.put(kProviders, providers);

            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts account to string.
     */
    @Override
    public String toString() {
        JSONObject json = toJson();
        // If the user is null or its toJson throws, the error is ignored and the string lacks the
        // "user" key.
        try {
            json.put("user", getUser().toJson());
        } catch (Exception ex) {
        }
        return json.toString();
    }

    /**
     * Returns account ID.
     */
    @Override
    public UUID getId() {
        return mId;
    }

    /**
     * Returns authorization token.
     */
    @Override
    public String getAuthToken() {
        return mAuthToken;
    }

    /**
     * Gets the user name.
     */
    @Override
    public String getName() {
        return mName;
    }

    /**
     * Gets authentication provider connected to account.
     */
    @Override
    public Provider[] getProviders() {
        return mProviders;
    }

    /**
     * Returns account's user.
     */
    @Override
    public User getUser() {
        return mUser;
    }

    public boolean hasId() {
        return mId != null;
    }

    public boolean hasToken() {
        return mAuthToken != null;
    }

    /**
     * Saves the account encrypted in shared preferences.
     */
    public void save() {
        saveAccount(this);
    }

    /**
     * Saves the account encrypted in shared preferences.
     */
    private static void saveAccount(AccountImpl account) {
        // Uses the app-context shared preferences and the device's Android ID as key source.
        saveAccount(account,
                ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext()),
                androidId());
    }

    static void saveAccount(
            AccountImpl account,
            SharedPreferences prefs,
            String androidId) {
        if (account == null)
            throw new AssertionError("account is null");
        if (account.getId() == null)
            throw new AssertionError("account.id is null");

        Log.fd("Save account '%s'", account.getId());
        try {
            String data;
            // Only the serialization holds the account's monitor; encryption and the preference
            // write happen after the lock is released.
            synchronized (account) {
                // Stored layout is {"account": ..., "user": ...}, the shape loadAccount reads
                // back.
                JSONObject json = new JSONObject()
                        .put("account", account.toJson())
                        .put("user", account.getUser().toJson());
                data = json.toString();
            }
            Log.v("Saved account: " + account.getId());
            data = Cipher.encrypt(data, getCipherKey(androidId));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getAccountKey(account.getId()), data);
            // apply() queues the write and returns before it reaches disk.
            editor.apply();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads the encrypted account from shared preferences.
     */
    public static AccountImpl loadAccount(
            UUID id,
            UserProvider provider) {
        return loadAccount(
                id,
                provider,
                ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext()),
                androidId());
    }

    static AccountImpl loadAccount(
            UUID id,
            UserProvider provider,
            SharedPreferences prefs,
            String androidId) {
        Log.fd("Load account '%s'", id);
        // A missing entry returns null after logging.
        String data = prefs.getString(getAccountKey(id), null);
        if (data != null) {
            try {
                // Exceptions from decryption, parsing or user lookup are logged and give null; the
                // AssertionError checks below are Errors, not Exceptions, so they propagate to the
                // caller.
                JSONObject json = new JSONObject(Cipher.decrypt(data, getCipherKey(androidId)));
                AccountImpl account = new AccountImpl(
                        json.getJSONObject("account"),
                        provider.getUser(json.getJSONObject("user")));
                Log.fv("Account '%s' loaded", account.getId());
                if (account.getId() == null)
                    throw new AssertionError("account.id is null");
                // The stored id must equal the requested id, so an entry found under one key but
                // holding another id throws instead of returning.
                if (!EqualsHelper.equals(account.getId(), id))
                    throw new AssertionError("loaded account.id is not match");
                return account;
            } catch (Exception e) {
                Log.fe("Failed to load account '%s': '%s'", id, e.getMessage());
            }
        } else
            Log.fe("Account '%s' not exists", id);

        return null;
    }

    /**
     * Generate a key for storing the account.
     */
    private static String getAccountKey(UUID id) {
        return AccountKey + id.toString();
    }

    private static String androidId() {
        // Read from Settings.Secure on every call; nothing is cached.
        return Settings.Secure.getString(CurrentContextStorage.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    static SecretKey getCipherKey(String password) {
        try {
            // The password's UTF-8 bytes feed Cipher.GenerateKey; a null password throws
            // NullPointerException here, and since Java requires UTF-8 support the catch below
            // does not run.
            return Cipher.GenerateKey(password.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }
}

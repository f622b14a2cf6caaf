/*
 * Keeps a single device identity, an id plus a secret, that the app uses to authenticate with the
 * backend. On construction it is read from shared preferences. If nothing usable is stored,
 * obtainCredentials posts the device spec and an optional player id to the credentials URL, then
 * encrypts the reply and saves it back. Both the preference key and the cipher key come only from
 * the Android ID, so the same device always finds its own entry. setupCredentialsInRequestParams
 * demands valid credentials, so a successful load or obtainCredentials must happen first.
 */
package net.belnetec.androidsdk.accounts.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import net.belnetec.androidsdk.SdkCore;
import net.belnetec.androidsdk.common.Cipher;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.DeviceSpecCollector;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCredentials implements Credentials {
    
    /**
     * Creates the instance lazily under _lock, so concurrent first calls build only one; the app
     * context must already be available from CurrentContextStorage.
     */
    public static DeviceCredentials instance() {
        synchronized (_lock) {
            if (_instance == null)
                _instance = new DeviceCredentials(CurrentContextStorage.getAppContext());
        }
        
        return _instance;
    }
    
    private DeviceCredentials(Context context) {
        _context = context;
        
        // Loading here means isValid is already true on a device that registered in an earlier
        // run, and obtainCredentials then returns at once.
        loadCredentials(this, context);
    }
    
    /**
     * Reads from the given preferences and Android ID instead of through a Context; _context stays
     * null.
     */
    DeviceCredentials(SharedPreferences sharedPrefs, String androidId) {
        _context = null;
        
        loadCredentials(this, sharedPrefs, androidId);
    }
    
    /**
     * Returns true is credentials is valid and can be sent to server for authentication
     * @return is valid
     */
    @Override
    public boolean isValid() {
        return _deviceId != null;
    }
    
    /**
     * Sets up current device credentials to be send to server for authentication
     * @param json object to add credentials
     */
    public void setupCredentialsInRequestParams(JSONObject jsonMain) {
        // Only the secret goes into the request, not the device id; calling this before
        // credentials exist is treated as a programming error.
        if (!isValid())
            throw new AssertionError("Device credentials is invalid!");
        
        try {
            jsonMain.put("device_secret", _secret);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
    
    @Override
    public void obtainCredentials(UUID playerId) throws ServerSideException, IOException {
        // Already valid credentials skip the request; after invalidate a call registers again.
        if (isValid())
            return;
        
        try {
            JSONObject jsonReq = new JSONObject();
            
            if (playerId != null) {
                jsonReq.put("player_id", playerId);
            }
            
            // The spec is optional: when the collector returns null, the request carries only
            // player_id, if given, and no hash is saved later.
            String deviceSpec = DeviceSpecCollector.getJson();
            String deviceSpecHash = null;
            if (deviceSpec != null) {
                JSONObject deviceSpecJson = new JSONObject(deviceSpec);
                if (deviceSpecJson.has("specs_hash")) {
                    deviceSpecHash = deviceSpecJson.getString("specs_hash");
                }
                jsonReq.put("device", deviceSpecJson);
            }
            
            // No authentication is attached, since this call is what produces the credentials used
            // for it.
            HttpHelper.Response resp = HttpHelper.sendRequestNoAuth(-1, HttpHelper.requestPost(ClientConfig.getCredentialsUrl(), jsonReq));
            
            try {
                JSONObject jsonResp = new JSONObject(resp.Data);
                
                _deviceId = JsonHelper.getUuid(jsonResp, "device_id");
                Log.fd("Device id obtained: %s", _deviceId);
                
                _secret = jsonResp.getString("device_secret");
                
                // Credentials are persisted before the spec hash; both writes go through _context.
                saveCredentials(this, _context);
                
                // Store current device spec hash if such exists
                ClientConfig.saveDeviceSpecHash(_context, deviceSpecHash);
            }
            catch (JSONException ex) {
                // The raw response body is logged next to the parse error, then reported to the
                // caller as a server-side failure.
                Log.fe("%s: %s", ex.getLocalizedMessage(), resp.Data);
                
                throw new ServerSideException("Bad json received from backend", ex);
            }
        } catch (ServerSideException ex) {
            Log.fe("Obtain credentials failed: %s", ex.getLocalizedMessage());
            throw ex;
        } catch (IOException ex) {
            Log.fe("Obtain credentials failed: %s", ex.getLocalizedMessage());
            throw ex;
        } catch (JSONException ex) {
            // Only a JSON error while building the request or reading the spec lands here; it is
            // logged and swallowed, so the method returns normally with credentials still invalid.
            Log.e("Error write json: " + ex.getLocalizedMessage());
        }
        
        // The resync runs only when credentials ended up valid, so it is skipped after a swallowed
        // request-building error.
        if (isValid())
            SdkCore.instance().resyncDeviceSpec();
    }
    
    /**
     * Invalidates any stored credentials. Returns to initial state.
     */
    @Override
    public void invalidate() {
        // Clears memory only; the encrypted copy in preferences and _justCreated are left as they
        // are.
        _deviceId = null;
        _secret = null;
    }
    
    public UUID getDeviceId() {
        return _deviceId;
    }
    
    /**
     * Returns true if device credentials were just created
     */
    public boolean justCreated() {
        // Set only by loadCredentials: false after a successful decrypt, true when nothing was
        // stored or reading failed; obtainCredentials does not change it.
        return _justCreated;
    }
    
    private static boolean loadCredentials(DeviceCredentials instance, Context context) {
        return loadCredentials(instance, ClientConfig.getSharedPrefs(context), androidId(context));
    }
    
    /**
     * Returns true only when decrypt, JSON parse, UUID and secret all succeed. Example: with no
     * entry under the key, fields stay as they were, _justCreated becomes true and it returns
     * false. A corrupt entry also resets both fields to null.
     */
    static boolean loadCredentials(DeviceCredentials instance, SharedPreferences sharedPrefs, String androidId) {
        // Both values depend only on androidId, so a different Android ID finds no entry and leads
        // to a fresh registration.
        final String storageKey = credentialsStorageKey(androidId);
        final SecretKey cipher = credentialsCipherKey(androidId);
        
        final String encProps = sharedPrefs.getString(storageKey, null);
        if (encProps != null) {
            try {
                JSONObject jsonProps = new JSONObject(Cipher.decrypt(encProps, cipher));
                
                UUID id = JsonHelper.getUuid(jsonProps, kStoredDeviceId);
                String secret = jsonProps.getString(kStoredSecret);
                
                instance._deviceId = id;
                instance._secret = secret;
                
                instance._justCreated = false;
                
                return true;
            }
            catch (Exception ex) {
                // JSON err, or something else going wrong, just issue new credentials
                Log.fw("Error while reading credentials, will register anew: %s", ex);
                
                instance._deviceId = null;
                instance._secret = null;
            }
        }
        
        // Didn't load anything, will register
        instance._justCreated = true;
        
        return false;
    }
    
    private static void saveCredentials(DeviceCredentials instance, Context context) {
        SharedPreferences sharedPrefs = ClientConfig.getSharedPrefs(context);
        saveCredentials(instance, sharedPrefs, androidId(context));
    }
    
    /**
     * The id and secret are stored as one encrypted JSON string under the derived key; apply()
     * writes asynchronously, and any failure is rethrown as an unchecked exception that keeps only
     * the message text.
     */
    static void saveCredentials(DeviceCredentials instance, SharedPreferences sharedPrefs, String androidId) {
        try {
            JSONObject jsonProps = new JSONObject();
            
            jsonProps.put(kStoredDeviceId, instance._deviceId);
            jsonProps.put(kStoredSecret, instance._secret);
            
            SharedPreferences.Editor editor = sharedPrefs.edit();
            
            final String storageKey = credentialsStorageKey(androidId);
            final SecretKey cipher = credentialsCipherKey(androidId);
            
            editor.putString(storageKey, Cipher.encrypt(jsonProps.toString(), cipher));
            editor.apply();
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }
    
    private static String androidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), 
                Settings.Secure.ANDROID_ID);
    }
    
    /**
     * nameUUIDFromBytes is deterministic, so the same ID always maps to the same key string.
     */
    static String credentialsStorageKey(String androidId) {
        try {
            return UUID.nameUUIDFromBytes(androidId.getBytes("UTF8")).toString();
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }
    
    /**
     * DESKeySpec takes the first 8 bytes of the 16-byte MD5 digest, so the key is fixed per
     * Android ID.
     */
    static SecretKey credentialsCipherKey(String androidId) {
        final SecretKeyFactory keyFactory;
        final MessageDigest md5;
        
        try {
            md5 = MessageDigest.getInstance("MD5");
            final byte[] digestOfPassword = md5.digest(androidId.getBytes("UTF8"));
            
            keyFactory = SecretKeyFactory.getInstance("DES");
            
            return keyFactory.generateSecret(new DESKeySpec(digestOfPassword));
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }
    
    /**
     * Null only for instances built from preferences and an ID directly.
     */
    final Context _context;
    
    UUID _deviceId;
    String _secret;
    
    /**
     * Tells callers whether this run found no stored credentials.
     */
    boolean _justCreated;
    
    private static DeviceCredentials _instance;
    
    private static Object _lock = new Object();
    
    /**
     * Field names inside the encrypted JSON blob, shared by the load and save paths.
     */
    private static final String kStoredDeviceId = "3a1af3df";
    private static final String kStoredSecret   = "cb4646bf";
}

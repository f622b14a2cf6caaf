/*
 * Keeps an in-memory list of cloud saves for all accounts, stores it as a JSON array in shared
 * preferences, and reconciles it with the server's file listing. The constructor restores the
 * stored list and then adds any save files found in per-account cache directories that the list
 * lacks. Code that reads or changes the list synchronizes on the list object itself. Network calls
 * run on the request executor, and results go back through a Handler created on the calling
 * thread. flush waits for a background thread that uploads every save not yet on the server, and
 * dispose flushes before storing the list.
 */
package net.belnetec.androidsdk.storage;

import android.content.SharedPreferences;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.SdkUtils;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSaveManagerImpl implements CloudSaveManager, CloudSaveListStorage {
    /**
     * Shared-preferences key that holds the serialized list; changing it leaves lists stored under
     * the old key unread.
     */
    private static final String KeyName = "61e145dd-88e3-46e0-978f-43e81a16ce8f";

    /**
     * Also serves as the monitor for synchronized access. It is replaced only in the constructor,
     * before any locking, so the lock object stays the same afterwards.
     */
    private List<CloudSaveImpl> mCloudSaves = new ArrayList<>();

    /**
     * Set by dispose; refreshSaveGameList checks it before posting anything to its listener.
     */
    private boolean mDisposed;

    public CloudSaveManagerImpl() {
        try {
            // A missing key gives null, which deserializes to an empty list; if parsing throws,
            // the field keeps its initial empty list.
            mCloudSaves = deserializeCloudSaves(ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext()).getString(KeyName, null));
        } catch (Exception e) {
            Log.e("Can't deserialize cloud saves", e);
        }

        List<CloudSaveImpl> itemsOnDisk = new ArrayList<>();
        File cacheDir = CloudSaveImpl.getCacheDirForAccounts();
        // listFiles returns null when the directory is missing or unreadable, so that case simply
        // skips the disk scan.
        File[] dirs = cacheDir.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    try {
                        // A directory whose name is not a UUID throws here and is skipped with a
                        // warning; an exception while building any save in it also abandons the
                        // rest of that directory.
                        UUID accountId = UUID.fromString(dir.getName());

                        File[] accountItems = new File(dir, CloudSaveImpl.SavesDirName).listFiles();
                        if (accountItems != null) {
                            for (File file : accountItems) {
                                itemsOnDisk.add(new CloudSaveImpl(file, this, accountId));
                            }
                        }
                    } catch (Exception ex) {
                        Log.fw("Wrong name of account directory: '%s'", dir.getPath());
                    }
                }
            }
        }

        // Disk entries only fill gaps, so a stored entry with the same identifier and account
        // keeps its restored state.
        synchronized (mCloudSaves) {
            for (CloudSaveImpl cloudSave: itemsOnDisk) {
                if (getSaveGameImpl(mCloudSaves, cloudSave.getIdentifier(), cloudSave.getAccountId()) == null) {
                    addItem(mCloudSaves, cloudSave);
                }
            }
        }
    }

    public void dispose() {
        mDisposed = true;
        // flush blocks until pending uploads end, so the list stored next is written after they
        // have run.
        flush();
        storeCloudSaves();
    }

    @Override
    public void storeCloudSaves() {
        SharedPreferences.Editor edit = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext()).edit();
        final String serialized;
        // The JSON is built under the lock; apply then writes it asynchronously.
        synchronized (mCloudSaves) {
            serialized = serializeCloudSaves(mCloudSaves);
        }
        edit.putString(KeyName, serialized);
        edit.apply();
        Log.d("Cloud saves list with " + mCloudSaves.size() + " item(s) stored");
    }

    @Override
    public void refreshSaveGameList(final UUID accountId, final CloudSaveRequestListener listener) {
        // Binds to the calling thread's Looper, so the merge and all listener callbacks run on
        // that thread; a thread without a Looper makes this constructor throw.
        final Handler handler = new Handler();
        final AccountImpl account = SdkInternal.getAccount(accountId);
        final CloudSaveManagerImpl listStorage = this;

        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                List<ServerItem> serverItems;
                try {
                    // Runs on the executor thread, so the caller's thread is not blocked by the
                    // request.
                    serverItems = getServerItems(account);
                } catch (final Exception ex) {
                    if (!mDisposed && listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onQueryFailed(ex.getMessage());
                            }
                        });
                    }
                    return;
                }
                // If dispose ran while the request was in flight, the result is dropped and the
                // listener is never called.
                if (!mDisposed) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CloudSave[] result;
                            synchronized (mCloudSaves) {
                                // The merge runs on the handler thread under the lock, and the
                                // result is a snapshot array of this account's saves only.
                                combineServerAndLocalItems(mCloudSaves, serverItems, listStorage, account);
                                List<CloudSave> list = getSaveGameListImpl(account.getId());
                                result = list.toArray(new CloudSave[0]);
                            }

                            if (listener != null) {
                                listener.onQuerySucceeded(result);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public CloudSave getSaveGame(String identifier) {
        synchronized (mCloudSaves) {
            return getSaveGameImpl(mCloudSaves, identifier, SdkInternal.getMainAccount().getId());
        }
    }

    @Override
    public CloudSave getSaveGame(String identifier, UUID accountId) {
        synchronized (mCloudSaves) {
            return getSaveGameImpl(mCloudSaves, identifier, SdkInternal.getAccount(accountId).getId());
        }
    }

    /**
     * Linear scan. Identifiers compare case-insensitively, so "Slot1" and "slot1" find the same
     * save, while the account ids must be equal as well.
     */
    private static CloudSave getSaveGameImpl(List<CloudSaveImpl> saves,  String identifier, UUID accountId) {
        for (CloudSaveImpl save: saves) {
            if (save.getIdentifier().equalsIgnoreCase(identifier)
                    && EqualsHelper.equals(save.getAccountId(), accountId)) {
                return save;
            }
        }
        return null;
    }

    @Override
    public CloudSave getOrCreateNew(String identifier) throws IllegalArgumentException {
        return getOrCreateNew(identifier, null);
    }

    @Override
    public CloudSave getOrCreateNew(String identifier, UUID accountId) throws IllegalArgumentException {
        // The lookup comes before validation, so an existing save is returned even when its
        // identifier would fail the check, for example one built from a server item.
        UUID id = SdkInternal.getAccount(accountId).getId();
        synchronized (mCloudSaves) {
            CloudSave result = getSaveGameImpl(mCloudSaves, identifier, id);
            if (result != null) {
                return result;
            }

            if (!checkIdentifierValid(identifier)) {
                throw new IllegalArgumentException(String.format("Save identifier '%s' is not valid.", identifier));
            }

            result = new CloudSaveImpl(identifier, this, id);
            addItem(mCloudSaves, (CloudSaveImpl) result);
            return result;
        }
    }

    @Override
    public List<CloudSave> getSaveGameList(UUID accountId) {
        UUID id = SdkInternal.getAccount(accountId).getId();

        synchronized (mCloudSaves) {
            return getSaveGameListImpl(id);
        }
    }

    /**
     * Does not lock; callers must already hold the lock on mCloudSaves. The capacity is the full
     * list size, an upper bound on the result.
     */
    public List<CloudSave> getSaveGameListImpl(UUID accountId) {
        List<CloudSave> result = new ArrayList<>(mCloudSaves.size());
        for (CloudSaveImpl save: mCloudSaves) {
            if (EqualsHelper.equals(save.getAccountId(), accountId)) {
                result.add(save);
            }
        }
        return result;
    }

    public List<CloudSave> getAllSaveGameList() {
        // Returns the internal list itself, seen as List<CloudSave> through the double cast, so
        // changes through it alter the manager's state.
        return (List<CloudSave>)(List<?>)mCloudSaves;
    }

    @Override
    public CloudSave put(File file, String identifier, UUID accountId) throws IOException, IllegalArgumentException {
        // Both checks run before any list or file change, so bad input leaves state untouched.
        if (!checkIdentifierValid(identifier)) {
            throw new IllegalArgumentException(String.format("Save identifier '%s' is not valid.", identifier));
        }

        if (!file.exists()) {
            throw new FileNotFoundException("File '" + file.getAbsolutePath() + "' does not exist!");
        }

        UUID id = SdkInternal.getAccount(accountId).getId();

        CloudSaveImpl saveGame;
        synchronized (mCloudSaves) {
            saveGame = (CloudSaveImpl)getSaveGameImpl(mCloudSaves, identifier, id);
            if (saveGame == null) {
                saveGame = new CloudSaveImpl(identifier, this, id);
                addItem(mCloudSaves, saveGame);
            }
        }

        // When the given file already is the save's cache file, the copy is skipped and only the
        // modified mark is set. Otherwise the old cache file is removed, its directory is created,
        // and the copy keeps the source's timestamp.
        if (!saveGame.getFile().equals(file)) {
            if (saveGame.getFile().exists()) {
                saveGame.getFile().delete();
            }
            SdkUtils.ensureDirForFileExists(saveGame.getFile());
            SdkUtils.copyFile(file, saveGame.getFile());
            saveGame.getFile().setLastModified(file.lastModified());
        }
        // Marks the save as holding changes not yet on the server.
        saveGame.setCacheModified();

        // Stores the list at once, so the new or updated entry survives a restart.
        storeCloudSaves();
        return saveGame;
    }

    @Override
    public void delete(CloudSave cloudSave, AsyncTaskListener listener) {
        CloudSaveImpl saveImpl = (CloudSaveImpl)cloudSave;
        // A save with no server copy is only removed locally, and the listener is called on the
        // caller's thread before delete returns.
        if (!saveImpl.hasCopyOnServer()) {
            deleteFromClient(saveImpl);
            if (listener != null) {
                listener.onTaskSucceeded();
            }
        }
        else {
            deleteFromServer(saveImpl, listener);
        }
    }

    private void deleteFromClient(CloudSaveImpl cloudSave) {
        File file = cloudSave.getFile();
        if (file.exists()) {
            file.delete();
        }

        // The account id comes from SdkInternal.getAccount, the same way the stored entries got
        // theirs, so the lookup below matches.
        UUID accountId = SdkInternal.getAccount(cloudSave.getAccountId()).getId();

        synchronized (mCloudSaves) {
            CloudSave item = getSaveGameImpl(mCloudSaves, cloudSave.getIdentifier(), accountId);
            if (item != null) {
                mCloudSaves.remove(item);
            }
            // Called while the lock is held; storeCloudSaves locks the same monitor again, which
            // Java's reentrant monitors allow.
            storeCloudSaves();
        }
    }

    private void deleteFromServer(final CloudSaveImpl cloudSave, final AsyncTaskListener listener) {
        final AccountImpl account = SdkInternal.getAccount(cloudSave.getAccountId());

        final Handler handler = new Handler();

        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpHelper.sendDelete(-1, ClientConfig.getStorageDeleteUrl(cloudSave.getIdentifier()), account);
                } catch (final Exception ex) {
                    Log.e("Error deleting cloud save", ex);
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onTaskFailed(ex.getLocalizedMessage());
                            }
                        });
                    }
                    return;
                }

                // Local removal happens only after the server delete succeeds, on the executor
                // thread; on failure the save stays in the list and on disk.
                deleteFromClient(cloudSave);

                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTaskSucceeded();
                        }
                    });
                }
            }
        });
    }

    private static ServerItem findServerItemByName(List<ServerItem> items, String fileName) {
        for (ServerItem item: items) {
            // Case-insensitive, matching the rule getSaveGameImpl uses for identifiers.
            if (item.filename.equalsIgnoreCase(fileName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Merges in three passes for one account: update or mark local saves, add server items with no
     * local save, then remove the marked ones. Saves of other accounts are untouched. Removal
     * waits until after iteration, because removing from the list while iterating it would throw
     * ConcurrentModificationException.
     */
    private static void combineServerAndLocalItems(List<CloudSaveImpl> savesToSync,
                                                   List<ServerItem> items,
                                                   CloudSaveListStorage listStorage,
                                                   AccountImpl account) {
        if (savesToSync == null)
            throw new AssertionError("saves is null");
        if (items == null)
            throw new AssertionError("serverItems is null");
        if (account == null)
            throw new AssertionError("account is null");

        // Remove deleted on server items from local list
        List<CloudSaveImpl> itemsToRemove = new ArrayList<>();
        for (CloudSaveImpl cloudSave: savesToSync) {
            if (!EqualsHelper.equals(cloudSave.getAccountId(), account.getId())) {
                continue;
            }

            ServerItem serverItem = findServerItemByName(items, cloudSave.getIdentifier());

            // A local save missing from the server is dropped only if it was uploaded. For
            // example, uploaded "slot1" absent on the server is removed and its cache file
            // deleted, while "slot2", created locally and never uploaded, is kept for a later
            // upload.
            if (serverItem == null && cloudSave.uploadedToServer()) {
                itemsToRemove.add(cloudSave);
            }
            else if (serverItem != null) {
                cloudSave.updateServerItem(serverItem);
                Log.v("Cloud save updated: " + cloudSave);
            }
        }

        for (ServerItem serverItem: items) {
            CloudSave cloudSave = getSaveGameImpl(savesToSync, serverItem.filename, account.getId());
            if (cloudSave == null) {
                cloudSave = new CloudSaveImpl(serverItem, listStorage, account.getId());
                addItem(savesToSync, (CloudSaveImpl) cloudSave);
            }
        }

        for (CloudSaveImpl toRemove: itemsToRemove) {
            savesToSync.remove(toRemove);
            File file = toRemove.getFile();
            if (file.exists()) {
                file.delete();
            }
            Log.v("Cloud save removed: " + toRemove);
        }
    }

    private static String serializeCloudSaves(List<CloudSaveImpl> cloudSaves) {
        JSONArray array = new JSONArray();
        for (CloudSaveImpl save: cloudSaves) {
            try {
                // A save whose toJson fails is logged and left out, so it is missing from the list
                // restored next time.
                array.put(save.toJson());
            } catch (JSONException e) {
                Log.e("Can't convert object " + save.toString() + " to json");
            }
        }
        return array.toString();
    }

    private List<ServerItem> getServerItems(AccountImpl account) throws IOException, ServerSideException, JSONException {
        String json = HttpHelper.sendRequest(-1, HttpHelper.requestGet(ClientConfig.getStorageListUrl()), account);
        return parseServerItems(json);
    }

    /**
     * A malformed array is rethrown. Entries with a bad date or size are skipped, but an entry
     * lacking filename or md5 throws JSONException, which is not caught here and fails the whole
     * listing.
     */
    private List<ServerItem> parseServerItems(String json) throws JSONException {
        JSONArray jsArray;
        try {
            jsArray = new JSONArray(json);
        } catch (JSONException e) {
            Log.e("Can't parse json: " + json, e);
            throw e;
        }
        List<ServerItem> result = new ArrayList<>();
        for (int i = 0; i < jsArray.length(); ++i) {
            JSONObject obj = jsArray.getJSONObject(i);
            try {
                result.add(ServerItem.fromJson(obj));
            } catch (ParseException e) {
                Log.e("Can't parse server item from " + obj.toString(), e);
            } catch (NumberFormatException ne) {
                Log.e("Can't parse server item from " + obj.toString(), ne);
            }
        }
        return result;
    }

    /**
     * Null means nothing has been stored yet. Entries that fail to parse are logged and skipped,
     * and addItem drops duplicates.
     */
    private List<CloudSaveImpl> deserializeCloudSaves(String json) throws JSONException, ParseException {
        ArrayList<CloudSaveImpl> result = new ArrayList<>();
        if (json == null) {
            Log.d("Local cloud saves list not exists!");
            return result;
        }
        Log.v("Clouds saves json: '" + json + "'");
        JSONArray jsArray;
        try {
            jsArray = new JSONArray(json);
        } catch (JSONException e) {
            Log.e("Can't parse json: " + json, e);
            throw e;
        }
        for (int i = 0; i < jsArray.length(); ++i) {
            JSONObject obj = jsArray.getJSONObject(i);
            try {
                addItem(result, CloudSaveImpl.fromJson(obj, this));
            } catch (JSONException e) {
                Log.e("Can't parse cloud save from " + obj.toString(), e);
            } catch (ParseException e) {
                Log.e("Can't parse cloud save from " + obj.toString(), e);
            } catch (NumberFormatException e) {
                Log.e("Can't parse cloud save from " + obj.toString(), e);
            }
        }
        Log.d("Clouds saves list with " + result.size() + " item(s) restored");
        return result;
    }

    @Override
    public void flush() {
        Log.d("Flushing...");
        // The uploads run on their own thread, yet the join below makes flush block the caller for
        // their whole duration.
        Thread flushThread = flushAsync();
        try {
            // Blocks the caller until every pending upload finishes. On interrupt, it returns
            // early while the upload thread keeps running, and the interrupt flag is set again.
            flushThread.join();
        } catch (InterruptedException e) {
            Log.w("Interrupted exception", e);
            Thread.currentThread().interrupt();
        }
        Log.d("Flushing finished");
    }

    private Thread flushAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                CloudSaveImpl[] saves;
                synchronized (mCloudSaves) {
                    // Copied under the lock so slow uploads run without holding it; saves added
                    // after the copy are not uploaded in this pass.
                    saves = mCloudSaves.toArray(new CloudSaveImpl[0]);
                }

                for (CloudSaveImpl file : saves) {
                    if (!file.uploadedToServer()) {
                        file.uploadSync();
                    }
                }
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        return thread;
    }

    @Override
    public void clearCache() {
        List<CloudSaveImpl> temp;
        synchronized(mCloudSaves) {
            // The list is copied and emptied under the lock so other threads see an empty list at
            // once. The old files are deleted afterwards, outside the lock.
            temp = new ArrayList<>(mCloudSaves);
            mCloudSaves.clear();
        }

        SharedPreferences.Editor edit = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext()).edit();
        // Removes the stored list so a later constructor starts from the disk scan only.
        edit.remove(KeyName);
        edit.apply();

        for (CloudSave saveGame: temp) {
            // Deleted outside the lock; a failed delete is ignored.
            saveGame.getFile().delete();
        }
    }

    /**
     * Accepts only non-empty strings of ASCII letters, digits, '_' and '-'. For example
     * "save_01-a" passes, while "save 1" fails on the space and "" fails on length.
     */
    public boolean checkIdentifierValid(String identifier) {
        if (identifier == null || identifier.length() == 0) {
            return false;
        }

        for (int i = 0; i < identifier.length(); ++i) {
            if (!isValidChar(identifier.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidChar(char ch) {
        return ch >= 'a' && ch <= 'z'
                || ch >= 'A' && ch <= 'Z'
                || ch >= '0' && ch <= '9'
                || ch == '_' || ch == '-';
    }

    private static void addItem(List<CloudSaveImpl> list, CloudSaveImpl add) {
        // Duplicates are found with CloudSaveImpl.equals in a linear contains, so each add costs a
        // scan of the list.
        if (!list.contains(add)) {
            Log.v(Thread.currentThread().getStackTrace()[2].getMethodName() + ": clouds save added: " + add);
            list.add(add);
        }
    }
}

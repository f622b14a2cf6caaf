/*
 * Represents one account's cloud save as a local cache file paired with server metadata
 * (ServerItem). Sync direction is decided by comparing the server's updated_at with
 * mServerTimeStamp, the server time the local copy was last aligned to. Local edits via
 * updateFromFile or setCacheModified push that timestamp one millisecond past updated_at, so the
 * save looks newer locally and not yet uploaded. A successful upload or download sets both the
 * file's modification time and the timestamp to updated_at. Network work runs on RequestExecutor,
 * reports through a Handler on the calling thread, then persists the save list via weakly
 * referenced storage.
 */
package net.belnetec.androidsdk.storage;

import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.DownloadController;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudSaveImpl implements CloudSave {
    /**
     * Download progress is reported only when it exceeds the last reported percentage by more than
     * this many points.
     */
    private static final float PercentThreshold = 10.0F;
    public static final String SavesDirName = "saves";

    private UUID mAccountId;

    /**
     * Server metadata; replaced by each successful upload and by updateServerItem, which leaves
     * mServerTimeStamp unchanged.
     */
    private ServerItem mServerItem;
    /**
     * Baseline compared with mServerItem.updated_at in latestInCache and uploadedToServer.
     */
    private Date mServerTimeStamp;
    private File mFile;

    /**
     * Weak reference, so this save does not keep the storage alive; once collected, storeSavesList
     * does nothing.
     */
    private WeakReference<CloudSaveListStorage> mSaveListStorage;


    /**
     * The name goes through resolveCacheFile, so a name escaping the saves directory throws
     * IllegalArgumentException.
     */
    public CloudSaveImpl(String saveFileName, CloudSaveListStorage saveStorage, UUID accountId) {
        this(resolveCacheFile(accountId, saveFileName), saveStorage, accountId);
    }

    /**
     * Unlike the other constructors, the given file is used without a directory check. An existing
     * file's modification time becomes the baseline; otherwise the new ServerItem's updated_at is
     * used, making the two equal.
     */
    public CloudSaveImpl(File file, CloudSaveListStorage saveStorage, UUID accountId) {
        if(accountId == null)
            throw new AssertionError("accountId is null");

        mFile = file;
        mServerItem = new ServerItem();
        mServerItem.filename = mFile.getName();

        mServerTimeStamp = mFile.exists() ? new Date(mFile.lastModified()) : mServerItem.updated_at;
        mSaveListStorage = new WeakReference<CloudSaveListStorage>(saveStorage);
        mAccountId = accountId;

        Log.v("mServerTimeStamp from file: " + mServerTimeStamp);
    }

    /**
     * The baseline equals updated_at, so an existing cache file counts as both latest and
     * uploaded.
     */
    public CloudSaveImpl(ServerItem item, CloudSaveListStorage saveStorage, UUID accountId) {
        if(accountId == null)
            throw new AssertionError("accountId is null");

        mServerItem = item;
        mServerTimeStamp = item.updated_at;
        mSaveListStorage = new WeakReference<CloudSaveListStorage>(saveStorage);
        mFile = resolveCacheFile(accountId, item.filename);
        mAccountId = accountId;
    }

    /**
     * Leaves every field but the storage unset; fromJson fills them in.
     */
    private CloudSaveImpl(CloudSaveListStorage saveStorage) {
        mSaveListStorage = new WeakReference<CloudSaveListStorage>(saveStorage);
    }


    @Override
    public String getIdentifier() {
        return mFile.getName();
    }

    /**
     * Local values are used only while the cache holds the latest version.
     */
    @Override
    public Date getModified() {
        return latestInCache() ?
                new Date(mFile.lastModified()) :
                mServerItem.updated_at;
    }

    @Override
    public long getSize() {
        return latestInCache() ?
                mFile.length() :
                mServerItem.size;
    }

    @Override
    public String getRemoteHash() {
        return hasCopyOnServer() ? mServerItem.md5 : null;
    }

    /**
     * True when the file exists and updated_at <= baseline. For example, updated_at 1000 and
     * baseline 1001 after a local edit gives true; a newer server item with updated_at 2000 gives
     * false.
     */
    @Override
    public boolean latestInCache() {
        if (!mFile.exists())
            return false;

        boolean localFileNewer = mServerItem.updated_at.getTime() <= mServerTimeStamp.getTime();

        return localFileNewer;
    }

    /**
     * A missing file counts as uploaded because there is nothing to send. With updated_at 1000 and
     * baseline 1001, this returns false and upload proceeds.
     */
    @Override
    public boolean uploadedToServer() {
        if (!mFile.exists()) {
            Log.fd("file %s not exists", getFilePath());
            return true;
        }

        Log.fd("updated_at: %s, server_timestamp: %s", mServerItem.updated_at.toString(), mServerTimeStamp.toString());

        boolean fileUploaded = mServerItem.updated_at.getTime() >= mServerTimeStamp.getTime();
        return fileUploaded;
    }

    /**
     * Only a non-empty md5 counts as proof of a server copy; download depends on this.
     */
    public boolean hasCopyOnServer() {
        return mServerItem.md5 != null && !mServerItem.md5.equals("");
    }


    @Override
    public File getFile() {
        return mFile;
    }

    @Override
    public String getFilePath() {
        return mFile.getAbsolutePath();
    }

    public void updateServerItem(ServerItem item) {
        mServerItem = item;
    }

    public UUID getAccountId() {
        return mAccountId;
    }

    public UUID getUid() {
        return mServerItem.uid;
    }

    /**
     * When the source is the cache file itself, nothing is copied and the save is only marked
     * modified; otherwise the old cache is deleted before copying.
     */
    @Override
    public void updateFromFile(File file) throws IOException {
        if (!file.exists())
            throw new FileNotFoundException("File " + file.getAbsolutePath() + " does not exist!");

        if (!file.getPath().equals(mFile.getPath())) {
            if (mFile.exists()) {
                mFile.delete();
            }

            SdkUtils.ensureDirForFileExists(mFile);

            SdkUtils.copyFile(file, mFile);
        }

        setCacheModified();
    }

    @Override
    public void upload(final AsyncTaskListener callback) {
        // Already in sync: success is reported synchronously on the caller's thread without
        // network access.
        if (uploadedToServer()) {
            Log.d("Save already uploaded to server");

            if (callback != null) {
                callback.onTaskSucceeded();
            }

            return;
        }

        performUpload(callback);
    }

    @Override
    public void forceUpload(final AsyncTaskListener callback) {
        performUpload(callback);
    }


    /**
     * The account is resolved on the calling thread before the work is queued.
     */
    private void performUpload(final AsyncTaskListener callback) {
        final Handler handler = new Handler();
        final AccountImpl account = SdkInternal.getAccount(mAccountId);

        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkUtils.ensureDirForFileExists(mFile);

                    String resp = HttpHelper.uploadFile(
                            -1,
                            mFile,
                            new URL(ClientConfig.getStorageUploadUrl()),
                            account);

                    // The server response replaces the metadata; aligning the file time and
                    // baseline to updated_at makes latestInCache and uploadedToServer both true
                    // before the list is persisted.
                    mServerItem = ServerItem.fromJson(new JSONObject(resp));
                    mFile.setLastModified(mServerItem.updated_at.getTime());
                    mServerTimeStamp = mServerItem.updated_at;
                    storeSavesList();
                }
                catch (final Exception ex) {
                    Log.e("Error uploading cloud save", ex);

                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onTaskFailed(ex.getLocalizedMessage());
                            }
                        });
                    }

                    return; // error. Return it and ignore subsequent steps.
                }

                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTaskSucceeded();
                        }
                    });
                }
            }
        });
    }

    /**
     * Blocking form of performUpload on the calling thread; failures are only logged, and the
     * caller gets no signal.
     */
    public void uploadSync() {
        try {
            SdkUtils.ensureDirForFileExists(mFile);

            String resp = HttpHelper.uploadFile(
                    -1,
                    mFile,
                    new URL(ClientConfig.getStorageUploadUrl()),
                    SdkInternal.getAccount(mAccountId));

            mServerItem = ServerItem.fromJson(new JSONObject(resp));
            mFile.setLastModified(mServerItem.updated_at.getTime());
            mServerTimeStamp = mServerItem.updated_at;
            storeSavesList();
        }
        catch (Exception ex) {
            Log.e("Error uploading cloud save", ex);
        }
    }

    @Override
    public void download(final CloudSaveDownloadListener listener) {
        // A current cache is reported successful synchronously, without contacting the server.
        if (latestInCache()) {
            if (listener != null) {
                listener.onDownloadSucceeded(this);
            }

            return;
        }

        performDownload(listener);
    }

    @Override
    public void forceDownload(final CloudSaveDownloadListener listener) {
        performDownload(listener);
    }

    @Override
    public void setCacheModified() {
        // Example: updated_at 1000 gives baseline 1001, so latestInCache is true and
        // uploadedToServer false until the next sync.
        mServerTimeStamp = new Date(mServerItem.updated_at.getTime() + 1);
    }

    /**
     * Human-readable dump for logging; toJson is the persisted form.
     */
    @Override
    public String toString() {
        StringBuilder json = new StringBuilder();

        json.append("CloudSave: {\r\n");
        json.append("\tuid: " + getUid() + ",\r\n");
        json.append("\tname: " + getIdentifier() + ",\r\n");
        json.append("\tsize: " + getSize() + ",\r\n");
        json.append("\tmodified: " + getModified() + ",\r\n");
        json.append("\tin cache: " + latestInCache() + ",\r\n");
        json.append("\tuploaded: " + uploadedToServer() + ",\r\n");
        json.append("\ttimestamp: " + mServerTimeStamp + ",\r\n");
        json.append("\tserver_item: { " + mServerItem.toString() + " },\r\n");
        json.append("\tfile: { last_modified: " + new Date(mFile.lastModified()).toString() + ", size: " + mFile.length() + " },\r\n");
        json.append("}");

        return json.toString();
    }


    /**
     * The file path is not stored; fromJson derives it again from the account id and the server
     * file name.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("server_item", mServerItem.toJson());
        json.put("server_time_stamp", DateHelper.stringFromDate(mServerTimeStamp));
        json.put("account_id", mAccountId);
        return json;
    }

    public static CloudSaveImpl fromJson(JSONObject json, CloudSaveListStorage storage) throws JSONException, ParseException {
        CloudSaveImpl cloudSave = new CloudSaveImpl(storage);

        cloudSave.mServerItem = ServerItem.fromJson(json.getJSONObject("server_item"));
        cloudSave.mServerTimeStamp = DateHelper.dateFromString(json.optString("server_time_stamp"));
        // A record without an account id is assigned to the main account.
        cloudSave.mAccountId = JsonHelper.optUuid(json, "account_id", SdkInternal.getMainAccount().getId());
        try {
            cloudSave.mFile = resolveCacheFile(cloudSave.mAccountId, cloudSave.mServerItem.filename);
        }
        catch (IllegalArgumentException ex) {
            // Rethrown as JSONException so callers handle a bad file name like any malformed
            // record.
            throw new JSONException(ex.getMessage());
        }

        return cloudSave;
    }

    /**
     * Canonical paths resolve "..", so a name like "../x" ends up outside the saves directory and
     * is rejected. "." resolves to the directory itself and fails because the prefix requires a
     * trailing separator.
     */
    private static File resolveCacheFile(UUID accountId, String fileName) {
        File dir = getCacheDirForAccount(accountId);
        File file = new File(dir, fileName);
        try {
            String dirPath = dir.getCanonicalPath();
            if (!file.getCanonicalPath().startsWith(dirPath + File.separator)) {
                throw new IllegalArgumentException("Invalid save file name: " + fileName);
            }
        }
        catch (IOException ex) {
            throw new IllegalArgumentException("Invalid save file name: " + fileName, ex);
        }
        return file;
    }

    public static File getCacheDirForAccounts() {
        return ClientConfig.getFilesDirForAccounts();
    }

    public static File getCacheDirForAccount(UUID accountId) {
        return new File(ClientConfig.getFilesDirForAccount(accountId), SavesDirName);
    }

    public static boolean ensureCacheDirExistsForAccount(UUID accountId) {
        File rootDir = getCacheDirForAccount(accountId);
        // Returns false only when the directory is missing and mkdirs fails.
        if (!rootDir.exists() && !rootDir.mkdirs()) {
            Log.e("Can't create directory '" + rootDir.getAbsolutePath() + "'");
            return false;
        }

        return true;
    }

    private void performDownload(final CloudSaveDownloadListener listener) {
        // Without an md5 there is nothing to fetch, so failure is reported synchronously on the
        // caller's thread.
        if (!hasCopyOnServer()) {
            if (listener != null) {
                listener.onDownloadFailed(this, "Item " + getIdentifier() + " not found on server");
            }
            return;
        }

        final AccountImpl account = SdkInternal.getAccount(mAccountId);
        final Handler handler = new Handler();

        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                Log.d("Downloading file " + mServerItem.filename);

                try {
                    SdkUtils.ensureDirForFileExists(mFile);

                    HttpHelper.downloadContentToFile(
                            -1,
                            ClientConfig.getStorageDownloadUrl(mServerItem.filename),
                            mFile,
                            account,
                            new DownloadController() {
                                private float mPercent = 0;

                                @Override
                                public void onBytesDownloaded(long bytesCount) {
                                    // Percentage is taken against the server-reported size. With
                                    // size 1000 and bytesCount 150, 15 > 0 + 10 triggers a report
                                    // and sets mPercent to 15; the next report then needs more
                                    // than 25.
                                    final float newPercent = bytesCount * 100.0F / mServerItem.size;

                                    if (newPercent > mPercent + PercentThreshold) {
                                        if (listener != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    listener.onDownloadProgress(CloudSaveImpl.this, newPercent);
                                                }
                                            });
                                        }

                                        mPercent = newPercent;
                                    }
                                }

                                @Override
                                public boolean isInterrupted() {
                                    // Never requests cancellation, so a started download always
                                    // runs to completion or error.
                                    return false;
                                }
                            });

                    Log.d("File " + mServerItem.filename + " downloaded");

                    // Aligning both values to updated_at makes latestInCache true, so a later
                    // download call skips the network.
                    mFile.setLastModified(mServerItem.updated_at.getTime());
                    mServerTimeStamp = mServerItem.updated_at;
                    storeSavesList();
                }
                catch (final Exception ex) {
                    Log.e("Unexpected exception when downloading file " + mServerItem.filename, ex);

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadFailed(CloudSaveImpl.this, ex.getLocalizedMessage());
                            }
                        });
                    }

                    return; // Error. return it and ignore subsequent steps.
                }

                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadSucceeded(CloudSaveImpl.this);
                        }
                    });
                }
            }
        });
    }

    /**
     * Persists the whole save list after a sync so the new baseline survives restarts.
     */
    private void storeSavesList() {
        CloudSaveListStorage saveStorage = mSaveListStorage.get();
        if (saveStorage != null) {
            saveStorage.storeCloudSaves();
        }
    }
}

/*
 * Keeps the app's remote content items in a map keyed by title and persists that map as a JSON
 * array in shared preferences. The constructor restores the saved list, but only when external
 * storage is mounted. A refresh replaces the map with the server's list while keeping each title's
 * last download stamp, deletes cache files whose names no longer match a title, and saves.
 * Downloads by title use the known item or first ask the server for that title's info; each
 * ContentImpl calls saveContentList after its own successful download.
 */
package net.belnetec.androidsdk.rcontent;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.SdkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentManagerImpl implements ContentManager {

    private final ResourceListDownloader mListDownloader = new ResourceListDownloader();
    private final HashMap<String, ContentImpl> mContentMap = new HashMap<String, ContentImpl>();
    /**
     * Shared-preferences key under which the serialized content list is stored and removed.
     */
    private final static String KeyName = "e2afeb4b-7808-4e30-ab04-2f6f73f54cd0";

    public ContentManagerImpl(){
        // When storage is not mounted the map simply starts empty.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.i("External storage state: "+Environment.getExternalStorageState()+". Can't store remote content here");
            return;
        }
        loadContentList();
    }

    public void dispose() {
        // Saving runs before the items are disposed, so stamps from finished downloads are kept.
        saveContentList();
        mListDownloader.dispose();
        for (ContentImpl c: mContentMap.values())
            c.dispose();
	}

	/** Метод для очистки кеша */
	@Override
	public void clearCache() {
		// In-flight downloads are cancelled before their items are dropped, so they report no
		// further callbacks.
		for(ContentImpl c : mContentMap.values())
			c.dispose();
		mContentMap.clear();
		deleteContentList();

        // With the map empty this deletes every cached file, so the folder itself can go.
        removeOldFilesFromCache(mContentMap.values());
        ContentImpl.getCacheDir().delete();
	}

	/** Метод для обновления списка контента приложения */
	@Override
    public void refreshContentList(UUID accountId) {
        refreshContentList(accountId, null);
    }

    public void refreshContentList(UUID accountId, final ListDownloadFinishedListener listener){

		// Without a network the failure is reported synchronously and no request is made.
		if (!SdkUtils.isNetworkAvailable(CurrentContextStorage.getAppContext())){
   	    	Log.i("Network is not available. Can't download list of resources");
   	    	if (listener != null)
   	    		listener.onDownloadFailed("Network is not available");
			return;
		}

        AccountImpl a = SdkInternal.getAccount(accountId);
		mListDownloader.queryContentList(a, new ListDownloadFinishedListener() {
			
			@Override
			public void onDownloadSucceeded(Content[] newList) {
				// The map is rebuilt from the downloader's list, then unmatched cache files are
				// deleted, and the result is saved.
				setContentList(mListDownloader.getContentList());
		    	removeOldFilesFromCache(mContentMap.values());
		    	saveContentList();
		    	
		    	if (listener != null)
		    		listener.onDownloadSucceeded(newList);
			}
			
			@Override
			public void onDownloadFailed(String errorMessage) {
				if (listener != null)
		    		listener.onDownloadFailed(errorMessage);
			}
		});
	}

	/** Метод, возвращающий список контента */
	@Override
	public Content[] getContentList() {
		return mContentMap.values().toArray(new Content[0]);
	}

	/** Метод для получения файлов по их названию */
	@Override
    public void downloadFileByTitle(String  fileTitle, UUID accountId) {
        downloadFileByTitle(fileTitle, accountId, null);
    }

    /** Метод для получения файлов по их названию */
	@Override
	public void downloadFileByTitle(final String fileTitle, UUID accountId, final FileDownloadFinishedListener listener) {
		ContentImpl c = findContentByTitle(fileTitle);
		if (c != null)
			c.download(listener);
		else {
			// контент с указанным именем не обнаружен
			// попробуем запросить инфу о нем с сервера
			Log.w("Content info for file " + fileTitle + " not found. Trying to request it from server");

            AccountImpl a = SdkInternal.getAccount(accountId);
			mListDownloader.queryContentInfo(fileTitle, a, new ContentInfoQueryListener() {
				
				@Override
				public void querySucceeded(ContentImpl cc) {
					Log.d("Got content info for file " + fileTitle);
					// The fetched item is added to the map so later calls find it; the list is
					// saved once its download succeeds.
					mContentMap.put(cc.getTitle(), cc);
					cc.download(listener);
				}
				
				@Override
				public void queryFailed(String errorMessage) {
					Log.d("Can't get content info for " + fileTitle + ". Got message: " + errorMessage);
					if (listener != null)
						listener.onDownloadFailed(fileTitle, "Can't get file info from server");
				}
			});
		}
	}

	private ContentImpl findContentByTitle(String title) {
		return mContentMap.get(title);
	}


	/**
	 * Titles missing from the new list are dropped; a title that is kept inherits its old stamp,
	 * so with a stamp of 10:00 and a new update date of 11:00 latestInCache is false and the next
	 * download fetches it again.
	 */
	private void setContentList(List<ContentImpl> list) {
		// переносим серверные метки времени в новые элементы
		for(ContentImpl c : list) {
			ContentImpl old = mContentMap.get(c.getTitle());
			if (old != null && old.getServerTimeStamp() != null)
				c.setServerTimeStamp(old.getServerTimeStamp());
		}

		mContentMap.clear();
		for (ContentImpl c : list)
			mContentMap.put(c.getTitle(), c);
	}



	public void removeOldFilesFromCache(Collection<ContentImpl> contents) {
		File cacheDir = ContentImpl.getCacheDir();
		if (!cacheDir.exists())
			return;
		File[] files = cacheDir.listFiles();
        for(File f: files) {
            // Whether a file is kept depends on looking up its name in the title-keyed map.
            ContentImpl c = findContentByTitle(f.getName());
			if (c == null)
				f.delete();
		}
	}


	public void saveContentList() {
		SharedPreferences prefs = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
		SharedPreferences.Editor editor = prefs.edit();

		String serializedList = serializeContentList();
		editor.putString(KeyName, serializedList);
		
        // apply writes to storage asynchronously and returns at once.
        editor.apply();
	}


	private String serializeContentList() {
		JSONArray array = new JSONArray();
		for(ContentImpl c : mContentMap.values()) {
			try {
				JSONObject jsonContentObject = c.toJson();
				array.put(jsonContentObject);
			} catch (JSONException e) {
				Log.e("Can't convert object " + c.getTitle()+ " to json");
			}
		}
		
		return array.toString();
	}


	private void loadContentList() {

		SharedPreferences sp = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
		// With nothing saved, the default "[]" parses to an empty list.
		String serializedList = sp.getString(KeyName, "[]");
		try {
			List<ContentImpl> list = ContentImpl.parseContentInfoList(
					serializedList);
			setContentList(list);
        }

		catch (Exception e) {
			Log.e("Can't deserialize content list", e);
			// Any parse failure, including a stored title now outside the cache directory, leaves
			// the map empty.
			mContentMap.clear();
		}
	}


	private void deleteContentList() {
		SharedPreferences prefs = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(KeyName);
        editor.apply();
	}
}

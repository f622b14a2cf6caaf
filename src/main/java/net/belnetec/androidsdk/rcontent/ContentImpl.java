/*
 * Models one remotely hosted content item and its locally cached copy, and converts it to and from
 * JSON so the list can be persisted. fromJson builds an item from a server or stored object, and
 * toJson writes back the same keys. download either reports the cached file at once, or runs the
 * transfer on RequestExecutor and posts progress, success and failure through a Handler of the
 * calling thread. A successful download stamps the item with its update date and asks the content
 * manager to save the whole list; latestInCache checks that stamp on later calls.
 */
package net.belnetec.androidsdk.rcontent;

import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.DownloadController;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentImpl implements Content {

	/** Поле для хранения типа контента */
	private ContentType mType;

	/** Поле для хранения заголовка */
	private String mTitle;

	/** Поле для хранения ссылки на контент */
	private String mUrl;

	/** Поле для хранения даты обновления контента */
	private Date mUpdated;

	/** Поле для хранения размера файла */
	private long mSize;

	/** Поле для хранения метки времени скачанной версии */
	private Date mServerTimeStamp;

	/** Шаг прогресса в процентах, после которого мы сообщаем слушателю о прогрессе */
	private static final float PercentThreshold = 10;

	/** Поле для хранения файла */
	private File mFile;

	/** Метод инициализации ContentImpl */
	private ContentImpl(String title, ContentType type, String url, Date updatedAt, long size, Date serverTimeStamp) {

		mTitle = title;
		mType = type;
		mUrl = url;
		mUpdated = updatedAt;
		mSize = size;
		mServerTimeStamp = serverTimeStamp;
		// The cache path is fixed here from the title; the only caller, fromJson, has already
		// checked that the title resolves inside the cache directory.
		mFile = new File(getCacheDir(), getTitle());
	}

	/**
	 * dispose may run on any thread, while the worker thread reads this flag through isInterrupted
	 * and before posting each callback; volatile makes the write visible there.
	 */
	private volatile boolean mDisposed = false;

    /** Метод для отмены скачивания этого ресурса */
	public void dispose() {
		mDisposed = true;
	}

	/** Метод, который возвращает заголовок */
	public String getTitle() {
		return mTitle;
	}

	/** Метод, который возвращает тип данных */
	public ContentType getType() {
		return mType;
	}


	public String getUrl() {
		try
		{
			// The URL is built only to test whether mUrl is absolute; a relative value such as
			// "/files/a.png" has no protocol, so it is returned with ClientConfig.getMainUrl()
			// prefixed.
			new URL(mUrl);
		}
		catch(MalformedURLException e)
		{
			Log.e("Malformed url exception: " + e.getLocalizedMessage());
			return ClientConfig.getMainUrl() + mUrl;
		}
		return mUrl;
	}


	/** Метод, который возвращает дату обновления */
	public Date getUpdated() {
		return mUpdated;
	}

	/** Метод, который возвращает размер файла */
	public long getSize() {
		return mSize;
	}

	/** Метод, который возвращает индикатор наличия актуального файла в кеше */
	public boolean latestInCache() {
		// Fresh means the file exists and the last downloaded stamp is not older than the server's
		// update date; both are truncated to whole seconds by fromJson, so equal server values
		// compare equal.
		return getFile().exists() &&
						mServerTimeStamp != null &&
						mServerTimeStamp.getTime() >= mUpdated.getTime();
	}

	public String getCachedFilePath(){
		return mFile.getAbsolutePath();
	}

	public File getFile() {
		return mFile;
	}

	public Date getServerTimeStamp() {
		return mServerTimeStamp;
	}

	public void setServerTimeStamp(Date serverTimeStamp) {
		this.mServerTimeStamp = serverTimeStamp;
	}

	public void download(final FileDownloadFinishedListener listener) {

		// On a cache hit the listener is called synchronously on the caller's thread, not through
		// a Handler.
		if (latestInCache()) {
			Log.d("File " + getTitle() + " already in cache and up to date");
			if (listener != null)
				listener.onDownloadSucceeded(getTitle(), getFile());
			return;
		}

		File cacheFolder = getCacheDir();
		// The transfer writes into this folder, so it is created before the download starts.
		if (!cacheFolder.exists())
			cacheFolder.mkdirs();

		performDownload(listener);
	}


	private  void performDownload(final FileDownloadFinishedListener listener){
		// new Handler() binds to the calling thread's Looper, so download must be called from a
		// thread that has one, and every callback is delivered back on that thread.
		final Handler handler = new Handler();
		RequestExecutor.instance().execute(new Runnable() {
            public void run() {
                Log.d("Downloading file " + getTitle() + " from " + getUrl() + " started");
                try {
                    downloadFileContent(listener, handler);
                } catch (IOException e) {
                    Log.e("Downloading file " + getTitle() + " from " + getUrl() + " failed", e);
                    // After dispose, failures are still logged, but the listener is not called.
                    if (!mDisposed && listener != null)
                        handler.post(new Runnable() {
                            public void run() {
                                listener.onDownloadFailed(getTitle(), e.getMessage());
                            }
                        });
                    return;
                } catch (Exception e) {
                    Log.e("Unexpected exception when downloading file " + getTitle() + " from " + getUrl(), e);
                    if (!mDisposed && listener != null)
                        handler.post(new Runnable() {
                            public void run() {
                                listener.onDownloadFailed(getTitle(), e.getMessage());
                            }
                        });
                    return;
                }
                // Reached only when no exception was thrown; saving the list persists the new
                // stamp so the file still counts as fresh after a restart, and the cast requires
                // the content manager to be a ContentManagerImpl.
                mServerTimeStamp = getUpdated();
                ((ContentManagerImpl) SdkMain.getContentManager()).saveContentList();
                Log.d("Downloading file " + getTitle() + " from " + getUrl() + " succeeded");
                if (!mDisposed && listener != null)
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onDownloadSucceeded(getTitle(), getFile());
                        }
                    });
            }
        });
	}

	private void downloadFileContent(final FileDownloadFinishedListener listener, final Handler handler) throws IOException, ServerSideException {

		HttpHelper.downloadContentToFile(-1, getUrl(), getFile(), null, new DownloadController() {
			private float mPercent = 0;

			public void onBytesDownloaded(long totalBytesDownloaded) {
				if (listener == null)
					return;
                // Progress is reported only after a rise of more than PercentThreshold: for a size
                // of 1000, 150 bytes gives 15 (reported), 250 gives 25 (not above 15 + 10), and
                // 260 gives 26 (reported).
                final float newPercent = (float)totalBytesDownloaded * 100 / getSize();
				if (newPercent > mPercent + PercentThreshold) {
					handler.post(new Runnable() {
						public void run() {
							listener.onDownloadProgress(getTitle(), newPercent);
						}
					});
					mPercent = newPercent;
				}

			}

			// Exposes the dispose flag to HttpHelper as the interruption signal.
			public boolean isInterrupted() {
				return mDisposed;
			}
		});
	}

	public static File getCacheDir(){
		return ClientConfig.getResourcesCacheDir();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ContentImpl other = (ContentImpl) obj;
		if (mTitle == null) {
			if (other.mTitle != null)
				return false;
		} else if (!mTitle.equals(other.mTitle))
			return false;
		return true;
	}

	public static List<ContentImpl> parseContentInfoList(String json) throws JSONException, ParseException {

		JSONArray objects;
		try {
			objects = new JSONArray(json);
		} catch (JSONException e) {
			Log.e("Failed to parse json: " + json, e);
			throw e;
		}

		ArrayList<ContentImpl> contents = new ArrayList<ContentImpl>();

		for (int i = 0; i < objects.length(); i++) {

			JSONObject object;
			try {
				object = objects.getJSONObject(i);
			}
			catch (JSONException e) {
				Log.e("Failed to get json object #" + i, e);
				// An array element that is not an object is skipped, but an object that fails
				// fromJson aborts the whole list.
				continue;
			}

			ContentImpl c;
			try {
				c = ContentImpl.fromJson(object);
			}
			catch (JSONException e) {
				Log.e("Can't parse content info from " + object.toString(), e);
				throw e;
			} catch (ParseException e) {
				Log.e("Can't parse content info from " + object.toString(), e);
				throw e;
			}

			contents.add(c);
		}
		
		Log.d("Content list successfully parsed. Got " + contents.size() + " entities");
		return contents;
	}




	public JSONObject toJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("title", getTitle());
		
		switch(getType())
		{
		// These names are the inverse of parseContentType, so a saved item reads back with the
		// same type.
		case BINARY: object.put("type", "File"); break;
		case IMAGE: object.put("type", "Image"); break;
		case TEXT: object.put("type", "JSON"); break;
		}
		
		object.put("updated_at", DateHelper.stringFromDate(getUpdated()));
		if (mServerTimeStamp != null)
			object.put("server_time_stamp", DateHelper.stringFromDate(mServerTimeStamp));
		JSONObject attachment = new JSONObject();
		attachment.put("url", mUrl);
		object.put("attachment", attachment);
		// Size is written as a string; getLong in fromJson converts numeric strings back to a
		// long.
		object.put("size", Long.toString(getSize()));
		return object;
	}


	public static ContentImpl fromJson(JSONObject object) throws JSONException, ParseException {

		String title;
		try {
			title = object.getString("title");
		} catch (JSONException e) {
			Log.e("Can't get title from " + object.toString());
			throw e;
		}
		// Titles that resolve outside the cache directory, or to the directory itself, are
		// rejected before any other field is read.
		if (!isInCacheDir(title)) {
			Log.e("Invalid title in " + object.toString());
			throw new ParseException("Invalid content title: " + title, 0);
		}

		ContentType type;
		try {
			type = parseContentType(object.getString("type"));
		} catch (JSONException e) {
			Log.e("Can't get type from " + object.toString());
			throw e;
		} catch (ParseException e) {
			Log.e("Can't parse content type from " + object.toString());
			throw e;
		}

        String url;
        try {
            url = object.getJSONObject("attachment").getString("url");
        } catch (JSONException e) {
            Log.e("Can't get url from " + object.toString());
            throw e;
        }

		String updatedAt;
		try {
			updatedAt = object.getString("updated_at");
		} catch (JSONException e) {
			Log.e("Can't get updatedAt from " + object.toString());
			throw e;
		}
		Date date;
		try {
			Date sourceDate = DateHelper.dateFromStringUnsafe(updatedAt);
			// Milliseconds are dropped, so 1500000000750 becomes 1500000000000, keeping stamps
			// comparable after a round trip through the string format.
			date = new Date(sourceDate.getTime() - (sourceDate.getTime() % 1000));
		} catch (ParseException e) {
			Log.e("Can't parse date from " + updatedAt);
			throw e;
		}
		Date serverTimeStamp = null;
		// The stamp is optional: when it is absent or cannot be parsed it stays null, which makes
		// latestInCache false and forces a new download.
		String serverTimeStampStr = object.optString("server_time_stamp", "").trim();
		if (!serverTimeStampStr.equals("")) {
            try {
                Date sourceDate = DateHelper.dateFromStringUnsafe(serverTimeStampStr);
                serverTimeStamp = new Date(sourceDate.getTime() - (sourceDate.getTime() % 1000));
            } catch (ParseException e) {
                Log.e("Can't parse date from " + serverTimeStampStr);
            }
		}

		long size = object.getLong("size");

		return new ContentImpl(title, type, url, date, size, serverTimeStamp);
	}

	private static boolean isInCacheDir(String title) {
		try {
			String base = getCacheDir().getCanonicalPath();
			String target = new File(getCacheDir(), title).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			// With base "/c/res" the prefix is "/c/res/": title "a.png" passes, "../x" resolves to
			// "/c/x" and fails, and "." resolves to "/c/res", which fails both the prefix test and
			// the length test.
			return target.startsWith(prefix) && target.length() > prefix.length();
		} catch (IOException e) {
			return false;
		}
	}

	private static ContentType parseContentType(String string) throws ParseException {

        if (string != null) {
            if (string.equals("Image"))
                return ContentType.IMAGE;
            else if (string.equals("File"))
                return ContentType.BINARY;
            else if (string.equals("JSON"))
                return ContentType.TEXT;
		}
        // Reached for null as well as for any string other than the three known names.
        throw new ParseException("Can't parse content type from " + string, 0);
	}
}

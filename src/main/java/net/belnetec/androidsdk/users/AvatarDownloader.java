/*
 * Keeps a disk cache of avatar images, one file per user id, in the configured avatar cache
 * directory, capped at 1 MiB. downloadAvatar returns a cached file when its modification time is
 * not older than the requested timestamp; otherwise it downloads on RequestExecutor and posts the
 * result to a Handler on the calling thread. Each avatar has a sidecar ".lastaccess" file whose
 * modification time records its last use, and supersede evicts the least recently used avatars
 * when mBytesUsed goes over the cap. mBytesUsed is seeded in the constructor and adjusted after
 * each download. After dispose, downloads report as interrupted and no callbacks are posted.
 */
package net.belnetec.androidsdk.users;

import android.os.Handler;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.DownloadController;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;

public class AvatarDownloader 
{	
	/**
	 * Cap of 1,048,576 bytes; eviction starts only once mBytesUsed is strictly greater.
	 */
	static final long availableBytes = 1024 * 1024;
	/**
	 * Suffix of the empty sidecar files whose modification time stores an avatar's last access.
	 */
	static final String lastAccessExtension = ".lastaccess";
	private boolean mDisposed;
	private long mBytesUsed;
	
	/**
	 * Hides sidecar files, so usage totals and eviction candidates cover only avatar files.
	 */
	static final FilenameFilter filenameFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return !filename.endsWith(lastAccessExtension);
		}
	};
	
	/**
	 * Sums the sizes of existing avatars; if the directory can't be created or listFiles returns
	 * null, usage starts at 0.
	 */
	public AvatarDownloader() 
	{
        mBytesUsed = 0;
        if(ensureAvatarDirExists()) {
        	File[] files = ClientConfig.getAvatarCacheDir().listFiles(filenameFilter);
        	if(files != null) {
        		for(File file: files) {
        			mBytesUsed += file.length();
        		}
        	}
        }
        Log.fv("Avatars cache usage: %d of %d bytes ", mBytesUsed, availableBytes);
	}
	
	public void dispose() 
	{
		mDisposed = true;
	}

	/**
	 * For a cache hit, a setup failure or an empty URL, the listener is called synchronously, the
	 * first two with a file or an error and the last with null; otherwise the call returns at once
	 * and the result arrives later through the posted callback.
	 */
	public void downloadAvatar(String uid, String avatarUrl, Date date, AvatarListener listener) 
	{
		if(!ensureAvatarDirExists()) {
			Log.fe("Can't create avatars cache directory '%s'", ClientConfig.getAvatarCacheDir());
			listener.onDownloadFailed("Can't create avatars cache directory.");
			return;
		}

		// An empty name would make the File resolve to the cache directory itself, so "_" stands
		// in.
		File file = new File(ClientConfig.getAvatarCacheDir(), uid.length() > 0 ? uid : "_");
		// Rejects ids such as "../x" or "a/b" whose canonical path is not directly inside the
		// cache directory.
		if (!isDirectChildOf(ClientConfig.getAvatarCacheDir(), file)) {
			Log.fe("Avatar file for user '%s' is outside of avatars cache directory", uid);
			listener.onDownloadFailed("Invalid user id for avatar file.");
			return;
		}
		
		if (!file.exists() || !file.isFile())
		{
			Log.fv("Avatar file '%s' not exists", file.getAbsolutePath());
		}
		else
		{
			// Downloads stamp the file with timestamp + 1000 ms, so asking again with the same
			// timestamp T finds mtime T+1000 >= T and hits the cache; a newer timestamp T+5000
			// fails the test and forces a download.
			if (fileNotOlderThan(file, date)) 
			{
				Log.fv("Get avatar file '%s' from cache", file.getAbsolutePath());
				// Refreshes the sidecar so eviction sees this avatar as recently used.
				setLastAccess(file, new Date());
				listener.onDownloadSucceeded(file);
				return;
			}
			Log.fv("Avatar file '%s' exists but %s is older than %s", file.getAbsolutePath(), DateHelper.stringFromDate(new Date(file.lastModified())), DateHelper.stringFromDate(date));
		}
		
		// Checked only after the cache test, so a fresh cached file is still served with an empty
		// URL; a stale one stays on disk and the listener gets null.
		if (avatarUrl == null || avatarUrl.length() == 0) 
		{
			Log.fd("Avatar url is empty, so no avatar for user '%s'", uid);
			listener.onDownloadSucceeded(null);
			return;
		}

		downloadAvatarInternal(avatarUrl, file, date, listener);
	}

	/**
	 * Canonical paths resolve "..", "." and symlinks before comparing; an IOException counts as
	 * outside.
	 */
	private static boolean isDirectChildOf(File dir, File file) {
		try {
			File parent = file.getCanonicalFile().getParentFile();
			return parent != null && parent.equals(dir.getCanonicalFile());
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean fileNotOlderThan(File file, Date date) {
		// Without a timestamp the cached file is never considered fresh.
		return date!=null && (file.lastModified() >= date.getTime());
	}
	
	private boolean ensureAvatarDirExists() {
		File dir = ClientConfig.getAvatarCacheDir();
		
		if (dir.exists() && dir.isDirectory()) {
			return true;
		}

		Log.d("Creating avatar cache directory: '" + dir.getAbsolutePath() + "'");
		// True only if the directory now exists; mkdirs can return false when another caller
		// created it first, and then isDirectory is not reached.
		return dir.mkdirs() && dir.isDirectory();
	}

	/**
	 * Snapshot of a file and its last-access time, read once, so sorting uses fixed keys.
	 */
	class FileInfo {
		public final File file;
		public final long lastAccess;
		public FileInfo(File file, long lastAccess) {
			this.file = file;
			this.lastAccess = lastAccess;
		}
	}
	
	/**
	 * Adds the new file's size, then deletes the oldest avatars until usage is within the cap.
	 * Example: 1,000,000 used plus a 100,000-byte file gives 1,100,000; deleting a 60,000-byte
	 * oldest avatar leaves 1,040,000 and the loop ends. The directory is listed only if the cap is
	 * exceeded. If every other file is gone and usage is still too high, as with one avatar over 1
	 * MiB, the loop stops without deleting the new file.
	 */
	private void supersede(File file) {
		mBytesUsed += file.length();
		List<FileInfo> files = null;
		int index = 0;
		while(mBytesUsed > availableBytes) {
			if(files == null) {
				Log.fv("Avatars cache capacity is exhausted (%d B)", mBytesUsed);
				files = new ArrayList<FileInfo>();
				for(File f : ClientConfig.getAvatarCacheDir().listFiles(filenameFilter)) {
					files.add(new FileInfo(f, getLastAccess(f)));
				}
				// Most recently used first, so eviction walks from the end.
				Collections.sort(files, new Comparator<FileInfo>() {
					@Override
					public int compare(FileInfo a, FileInfo b) {
						if(a.lastAccess < b.lastAccess) return 1;
						if(a.lastAccess > b.lastAccess) return -1;
						return 0;
					}
				});
				// The index starts past the end and is decremented before each read, so the least
				// recently used entry goes first.
				index = files.size();
			}
			if(index<=0) {
				break;
			}
			--index;
			FileInfo f = files.get(index);
			// Never evicts the avatar that triggered this pass.
			if(f.file.equals(file)) {
				continue;
			}
			
			Log.fv("Delete not used for a long time avatar '%s'", f.file.getName());
			
			long len = f.file.length();
			// Only a successful delete lowers the count and removes the sidecar.
			if(f.file.delete()) {
				mBytesUsed -= len;
				deleteLastAccess(f.file);
				Log.fv("%d bytes freed", len);								
			}
		}
		Log.fv("Avatars cache usage: %d of %d bytes ", mBytesUsed, availableBytes);
	}
	
	private void setLastAccess(File file, Date date) {
		File lastAccessFile = new File(file + lastAccessExtension);
		try {
			if (!lastAccessFile.exists()) {
				lastAccessFile.createNewFile();
			}
			// Clamped to 0 because File.setLastModified throws IllegalArgumentException for
			// negative times.
			lastAccessFile.setLastModified(Math.max(date.getTime(), 0));
		} catch (IOException e) {
			Log.fw("Can't create timestamp file '" + lastAccessFile.getAbsolutePath() + "':", e);
		}
	}
	
	private long getLastAccess(File file) {
		File lastAccessFile = new File(file + lastAccessExtension);
		// An avatar without a sidecar falls back to its own modification time.
		return lastAccessFile.exists() ? lastAccessFile.lastModified() : file.lastModified();
	}
	
	private void deleteLastAccess(File file) {
		File lastAccessFile = new File(file + lastAccessExtension);
		lastAccessFile.delete();
	}

	/**
	 * The Handler is created on the calling thread, so that thread needs a Looper; listener
	 * callbacks run there.
	 */
	private void downloadAvatarInternal(final String avatarUrl, final File file, final Date timestamp, final AvatarListener listener) 
	{
		final Handler callbackHandler = new Handler();

		RequestExecutor.instance().execute(new Runnable() {
			@Override
			public void run() {
				Log.d("Downloading user avatar: " + avatarUrl);
				// A stale copy that this download replaces is counted already; its size comes off once
				// the new file is in place.
				long replacedBytes = file.length();
				
				try {
					HttpHelper.downloadContentToFile(-1, avatarUrl, file, null, new DownloadController() {
						@Override
						public void onBytesDownloaded(long size) {
							// do nothing
						}
						@Override
						public boolean isInterrupted() {
							// Lets dispose halt the transfer through the controller.
							return mDisposed;
						}
					});
				} catch (final Exception ex) {
					Log.e("Avatar download from '" + avatarUrl + "' failed:", ex);
					final String exMessage = ex.getMessage();
					// A disposed downloader posts nothing, even on failure.
					if (!mDisposed && listener != null) 
					{
						callbackHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onDownloadFailed(exMessage);
							}
						});
					}
					return;
				}
				Log.d("Downloading avatar '" + avatarUrl + "' succeeded");
				// With no timestamp the stamp is 0 + 1000 ms; a timestamp of 5,000 ms gives 6,000
				// ms.
				file.setLastModified(Math.max(timestamp != null ? timestamp.getTime() : 0, 0) + 1000L);
				setLastAccess(file, new Date());
				// Together with supersede adding the new length, usage changes by new minus old
				// size: 30,000 replaced by 45,000 adds 15,000.
				mBytesUsed -= replacedBytes;
				supersede(file);

				if (!mDisposed && listener != null) 
				{
					callbackHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onDownloadSucceeded(file);
						}
					});
				}
			}
		});
	}
}

/*
 * Runs queued download requests one at a time on the IntentService worker thread, saving each URI
 * to a file and reporting each stage as a local broadcast. onHandleIntent reads the request extras
 * and calls downloadFile, which holds a wifi lock, hands a ProgressListener to Downloader and
 * broadcasts DOWNLOADING, PROGRESS or ERROR. Cancel intents are handled at once in onStartCommand
 * on the main thread, which sets the shared volatile cancelled and stopped flags. The worker sees
 * those flags through onProgress and checks them after the download. Every broadcast first copies
 * the extras of the request intent so receivers can match it.
 */
package com.evretec.prank.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	final class ProgressListener implements Downloader.Listener {

		private String fromUri;
		private Intent requestIntent;
		private long totalBytes;

		/**
		 * Written from the main thread by onStartCommand or onDestroy while the worker reads it,
		 * so it is volatile.
		 */
		volatile boolean stopped;

		ProgressListener(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		/**
		 * At least 2MB, or 5% of the total bytes if that is larger.
		 */
		@Override
		public final int getChunkSize() {
			// For 100 MB in total, 5% is 5 MB, which is chosen. For 10 MB, 5% is 0.5 MB, so 2 MB
			// is used. While totalBytes is still 0, the result is 2 MB.
			return Math.max((int) ((double) totalBytes * 0.05), 1024 * 1024 * 2);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// No more progress is broadcast once stopped is set, and the returned flag tells the
			// caller to stop.
			if (!stopped) {
				broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
			}
			return stopped;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

	}

	/**
	 * Checked in onStartCommand to cancel, and again in onHandleIntent so a queued cancel intent
	 * is not treated as a download.
	 */
	private static final String ACTION_CANCEL = "com.evretec.prank.sounds.FileDownloader.action.CANCEL";
	/**
	 * URI of the download currently being handled.
	 */
	private volatile String fromUri;
	/**
	 * Set in onCreate; every broadcast method needs it before any intent is handled.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Set by a matching cancel or by onDestroy, and checked in onHandleIntent after downloadFile
	 * returns.
	 */
	private volatile boolean cancelled;
	volatile ProgressListener progressListener;
	/**
	 * Timestamp extra of the running request, 0 when absent; a cancel request is compared against
	 * it.
	 */
	private volatile long timestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File toFile = new File(toPath);
		// For a directory path the file name is guessed from the URI. If it cannot be guessed, the
		// exception is not caught here.
		if (toFile.isDirectory()) {
			String determinedFileName = URLUtil.guessFileName(fromUri, null, null);
			if (determinedFileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, determinedFileName);
		}

		// An existing file is returned without downloading, and onHandleIntent then reports it as
		// DOWNLOADED.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		// try to keep the wifi running
		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees it. A failed
				// acquire is only logged, and the download goes ahead without the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			// convert to absolute
			String absoluteDownloadPath = toFile.getAbsolutePath();
			// report we're starting
			broadcastDownloading(fromUri, absoluteDownloadPath, requestIntent);
			// download then
			ProgressListener progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
			// Published so that a cancel or onDestroy can reach the running listener and set
			// stopped.
			this.progressListener = progressListener;
			Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			// An I/O failure sends ERROR and returns null, so no DOWNLOADED follows.
			broadcastError(fromUri, e.getMessage(), requestIntent);
		} finally {
			// Released only if held, since acquire may have failed.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return null;
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.prank.sounds.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (requestIntent != null) {
			// The request extras go in first, so the FROM_URI and TO_PATH values set after them
			// replace any keys of the same name.
			intent.putExtras(requestIntent.getExtras());
		}

		intent.putExtra("com.evretec.prank.sounds.extra.FROM_URI", fromUri);
		intent.putExtra("com.evretec.prank.sounds.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.prank.sounds.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}

		intent.putExtra("com.evretec.prank.sounds.extra.FROM_URI", fromUri);
		intent.putExtra("com.evretec.prank.sounds.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.prank.sounds.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}

		intent.putExtra("com.evretec.prank.sounds.extra.FROM_URI", fromUri);
		intent.putExtra("com.evretec.prank.sounds.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.evretec.prank.sounds.extra.TOTAL_BYTES", totalBytes);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.prank.sounds.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}

		intent.putExtra("com.evretec.prank.sounds.extra.FROM_URI", fromUri);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.prank.sounds.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}

		intent.putExtra("com.evretec.prank.sounds.extra.FROM_URI", fromUri);
		intent.putExtra("com.evretec.prank.sounds.extra.ERROR_MESSAGE", errorMessage);

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the running download to stop when the service is destroyed.
		cancelled = true;
		ProgressListener progressListener = this.progressListener;
		if (progressListener != null) {
			progressListener.stopped = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was acted on in onStartCommand; it is no download.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Kept in fields so onStartCommand can match an incoming cancel against the running
		// download.
		fromUri = intent.getStringExtra("com.evretec.prank.sounds.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.evretec.prank.sounds.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.evretec.prank.sounds.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.evretec.prank.sounds.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.evretec.prank.sounds.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.evretec.prank.sounds.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation is checked first, so a cancelled run reports CANCELLED even if a file was
		// returned.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
		} else if (file != null) {
			broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					String cancelUri = intent.getStringExtra("com.evretec.prank.sounds.extra.FROM_URI");
					long cancelTimestamp = intent.getLongExtra("com.evretec.prank.sounds.extra.TIMESTAMP", 0);
					// if we have valid timestamps for both, the cancel request must not be older than the running download.
					boolean runningAgainst = cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= timestamp;
					// A null URI cancels whatever is running. An empty URI never matches.
					if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && runningAgainst)) {
						// it's not specified or matches the running download, then cancel it.
						cancelled = true;
						ProgressListener progressListener = this.progressListener;
						if (progressListener != null) {
							progressListener.stopped = true;
						}
						// broadcast that we've cancelled it
						broadcastCancelled(fromUri, intent);
						stopSelf();
					}
				}
			}
		}
		// The intent is still queued, cancel intents included; onHandleIntent drops those.
		return super.onStartCommand(intent, flags, startId);
	}

}

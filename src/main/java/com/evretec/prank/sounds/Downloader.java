/*
 * Streams an HTTP response body into a file, refusing non-2xx answers and listed MIME types before
 * any byte is written. The listener first hears the announced length, then a progress call each
 * time at least one more chunk has arrived, and a final call at the end; returning true from any
 * progress call stops the copy. The file is deleted whenever the copy is not complete, and the
 * connection is disconnected on every path.
 */
package com.evretec.prank.sounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HttpURLConnection, reporting progress to a Listener. A file that
 * is not completed (error, refused type or a stop) is removed.
 */
final class Downloader {

	interface Listener {
		/**
		 * Number of bytes between two onProgress calls.
		 */
		int getChunkSize();

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private Downloader() {
	}

	static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Parameters are cut and case is folded, so "Audio/MPEG; charset=x" becomes
				// "audio/mpeg"; the set must hold lowercase types without parameters.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}
			// HttpURLConnection gives -1 here when the server sends no length.
			listener.setTotalBytes(connection.getContentLengthLong());

			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[8192];
				long progress = 0;
				long nextReport = listener.getChunkSize();
				boolean stopped = false;
				int n;
				while (!stopped && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					progress += n;
					if (progress >= nextReport) {
						stopped = listener.onProgress(progress);
						// With a chunk size of 65536 and full 8192-byte reads, the first report
						// comes after the eighth read at 65536 and the next threshold is 131072.
						nextReport = progress + listener.getChunkSize();
					}
				}
				// The closing report runs even when earlier reports ran; true from it also counts
				// as a stop and discards the file.
				complete = !stopped && !listener.onProgress(progress);
			} finally {
				out.close();
				in.close();
				if (!complete) {
					toFile.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}

}

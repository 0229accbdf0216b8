/*
 * A service request that streams an HTTP response into a ".part" file beside the target and
 * renames it into place only after a complete read, so the target never holds a partial body.
 * Progress goes out through send after each buffer, and the returned string is the request's
 * result.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH: DOWNLOADING, PROGRESS while it writes, then
 * DOWNLOADED, or ERROR with ERROR_MESSAGE for a status other than 2xx, an unacceptable MIME type
 * or an I/O error, which leave no file at TO_PATH. An existing TO_PATH is replaced only when
 * OVERWRITE is set.
 */
public class FileDownloader extends ResultBroadcastingService {
	public FileDownloader() {
		super("FileDownloader", false);
	}

	@Override
	String handle(Intent request, Bundle result) {
		File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		// DOWNLOADING is sent even when an existing file ends the request at once.
		send(request, "DOWNLOADING", null);
		if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			return "DOWNLOADED";
		}
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Integer division keeps only the status class: 200 and 206 pass, while 304 and 404
			// fail.
			if (code / 100 != 2) {
				return error(result, "HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				return error(result, "Unacceptable MIME type " + type);
			}
			// getContentLength gives -1 when the server sends no length, and that value is passed
			// on unchanged as TOTAL_BYTES.
			long total = connection.getContentLength();
			long written = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[65536];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// Checked before each write, so a cancel stops within one 64 KiB buffer and
					// the finally block removes the partial file.
					if (cancelled) {
						return "CANCELLED";
					}
					out.write(buffer, 0, n);
					written += n;
					Bundle progress = new Bundle();
					progress.putLong(EXTRA + "PROGRESS_BYTES", written);
					progress.putLong(EXTRA + "TOTAL_BYTES", total);
					send(request, "PROGRESS", progress);
				}
			}
			if (!part.renameTo(target)) {
				return error(result, "Unable to write " + target);
			}
			return "DOWNLOADED";
		} catch (IOException e) {
			return error(result, e.toString());
		} finally {
			// Runs on every exit. After a successful rename no ".part" file is left, so this
			// cleans up only after errors and cancels.
			part.delete();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String error(Bundle result, String message) {
		result.putString(EXTRA + "ERROR_MESSAGE", message);
		return "ERROR";
	}
}

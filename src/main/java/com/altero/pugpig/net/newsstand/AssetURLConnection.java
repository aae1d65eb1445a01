package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLConnection;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one AssetDownload (an http: or file: URL) on a background thread into its temporary
 * file and reports to its delegate on the main thread. When the temporary file already holds bytes
 * of an earlier attempt, they are asked for again only from there on (a Range request); a server
 * that answers 206 gets the rest appended, any other answer starts the file anew. Whatever status
 * the server answers, the download finishes with the file (the delegate checks the response);
 * only a failure to connect or read is an error. The asset then leaves its issue's downloads.
 */
public class AssetURLConnection extends URLConnection {
	private final AssetDownload download;
	private final AssetURLConnectionDelegate delegate;

	AssetURLConnection(AssetDownload download, AssetURLConnectionDelegate delegate) {
		this.download = download;
		this.delegate = delegate;
		// Replaced below by a copy with a Range header, so the AssetDownload's own request, which
		// the Library saves, never carries one.
		originalRequest = download.URLRequest();
	}

	public AssetDownload newsstandAssetDownload() {
		return download;
	}

	void start() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				download();
			}
		}, "AssetURLConnection");
		// A daemon, so a running download does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	private void download() {
		final String path = download.temporaryPath();
		final long written = FileManager.fileSize(path);
		if (written > 0) {
			URLRequest request = new URLRequest(originalRequest.URL());
			request.setAllHTTPHeaderFields(originalRequest.allHTTPHeaderFields());
			// With 5000 bytes written this asks for "bytes=5000-", starting at the first byte not
			// yet written.
			request.setHTTPHeaderField("Range", "bytes=" + written + "-");
			originalRequest = request;
		}

		Exception error = null;
		try {
			InputStream in = connect();
			final URLResponse theResponse = response;
			// Only 206 means the Range was honoured. Any other answer carries the body from the
			// start, so the file is written anew instead of appended to.
			final boolean resumed = theResponse.statusCode() == 206;
			String length = (String)theResponse.allHeaderFields().objectForCaseInsensitiveStringKey("Content-Length");
			// A 206's Content-Length counts only the rest: 5000 bytes written and 3000 sent gives
			// 8000. It is -1 when the header is missing.
			final long expected = (length != null) ? StringUtils.stringIntegerValue(length) + (resumed ? written : 0) : -1;
			post(new Runnable() {
				public void run() {
					delegate.connectionDidReceiveResponse(AssetURLConnection.this, theResponse);
					if (resumed)
						delegate.connectionDidResumeDownloading(AssetURLConnection.this, written, expected);
				}
			});

			// The Downloads folder may not exist yet.
			FileManager.createDirectoryAtPath(new File(path).getParent(), true);
			SafeOutputStream out = SafeOutputStream.outputStreamToFileAtPath(path, resumed);
			if (out == null)
				throw new FileNotFoundException(path);
			long total = resumed ? written : 0;
			try {
				if (in != null) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
						total += n;
						// Copied, since the runnable runs later on the main thread, after total
						// has moved on.
						final long bytesWritten = n, totalBytesWritten = total;
						post(new Runnable() {
							public void run() {
								delegate.connectionDidWriteData(AssetURLConnection.this, bytesWritten, totalBytesWritten, expected);
							}
						});
					}
				}
			} finally {
				// Both streams close even when a read fails, and the IOException still reaches the
				// catch below.
				out.close();
				if (in != null)
					in.close();
			}
		} catch (IOException e) {
			// The FileNotFoundException thrown above is an IOException, so a file that cannot be
			// opened also reaches the delegate as an error.
			error = e;     // what was written stays, to be resumed
		}

		final Exception theError = error;
		post(new Runnable() {
			public void run() {
				if (theError == null) {
					URL destinationURL = URLUtils.URLWithString("file://" + path);
					// The delegate must move or copy the file during this call.
					delegate.connectionDidFinishDownloading(AssetURLConnection.this, destinationURL);
					FileManager.removeItemAtPath(path);    // where the delegate did not take it
				} else {
					delegate.connectionDidFailWithError(AssetURLConnection.this, theError);
				}
				// Runs after the delegate was told, for either outcome. A failed asset is not
				// tried again here.
				download.issue().assetFinished(download);
			}
		});
	}

	private static void post(Runnable runnable) {
		Dispatch.mainQueue().post(runnable);
	}
}

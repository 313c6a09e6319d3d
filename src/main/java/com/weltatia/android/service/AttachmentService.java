/*
 * Downloads a URL into a file on a background thread and reports progress, completion or failure
 * through the caller's IDownloadEvent. The body streams into fileName.tmp inside path and is
 * renamed to fileName after the copy. isInside refuses any name whose canonical path falls outside
 * path. All callbacks run on the download thread, not on the caller's thread.
 */
package com.weltatia.android.service;

import com.weltatia.android.utils.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AttachmentService {

	/**
	 * Returns at once. A 200 status ends in complete, even when the response has no entity and no
	 * file is written; any other status, or any exception, ends in onFailed.
	 */
	public void download(final String url, final String path, final String fileName, final IDownloadEvent idownload) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Both limits are 3000 ms: one for opening the connection and one for each
					// wait on socket data.
					int connectionTimeout = 3000;
					int soTimeout = 3000;

					HttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
					HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
					DefaultHttpClient client = new DefaultHttpClient(httpParams);

					HttpGet httpget = new HttpGet(url);
					httpget.setParams(httpParams);
					HttpResponse response = client.execute(httpget);
					Header[] headers = response.getAllHeaders();
					
					// This fallback total is used for progress only when no Content-Length header
					// arrives, so current may then grow past it.
					long totalLength = 1024000;
					long current = 0;
					for (Header header: headers) {
						// Header names are matched case-insensitively, and the last matching
						// header wins.
						if (header.getName().equalsIgnoreCase("Content-Length")) {
							totalLength = Long.valueOf(header.getValue());
							Log.i("YouX.in Messenger:AttachmentService", "content length=" + totalLength);
						}
					}
					
					if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
						byte[] bt = new byte[1024*32];
						int byteread = 0;
						HttpEntity httpentity = response.getEntity();
						if (httpentity != null) {
							idownload.progress(0, totalLength);
							File targetPath = new File(path);
							if(!targetPath.exists()){
								targetPath.mkdirs();
							}
							InputStream instream = httpentity.getContent();
							String tempFileName = path + "/" + fileName + ".tmp";
							String realFileName = path + "/" + fileName;
							// Canonical paths resolve ".." and links, so a fileName such as "../x"
							// maps outside path and is refused before any file is opened; the
							// IOException reaches the catch and onFailed.
							if (!isInside(targetPath, new File(tempFileName)) || !isInside(targetPath, new File(realFileName))) {
								instream.close();
								throw new IOException("invalid file name: " + fileName);
							}
							OutputStream os = new BufferedOutputStream(new FileOutputStream(tempFileName));
							// read returns -1 only at end of stream, and each chunk is at most 32
							// KiB; progress is reported after every chunk.
							while ((byteread=instream.read(bt))>=0) {
								os.write(bt,0,byteread);
								current += byteread;
								idownload.progress(current, totalLength);
								Log.i("YouX.in Messenger:AttachmentService", "blob process " + current + "/" + totalLength);
							}
							os.flush();
							os.close();
							
							// The rename happens only after the full copy, so fileName never holds
							// a partial body.
							File tmpFile = new File(tempFileName);
							if (tmpFile.exists()) {
								tmpFile.renameTo(new File(realFileName));
							}
						}
						client.getConnectionManager().shutdown();
						idownload.complete(path, fileName);
					} else {
						client.getConnectionManager().shutdown();
						idownload.onFailed("文件不存在！");
					}
				} catch (Exception e) {
					Log.printStackTrace(e);
					idownload.onFailed("下载失败！");
				}
			}
		}).start();
	}
	
	/**
	 * The separator is appended so that a sibling such as /data/dl2 does not match base /data/dl
	 * by prefix alone.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * progress receives bytes so far and the total; complete receives the same path and fileName
	 * given to download; onFailed receives a user-facing message.
	 */
	public interface IDownloadEvent {
		public void progress(long current, long total);
		public void complete(String path, String fileName);
		public void onFailed(String messeage);
	}

}

/*
 * Groups static helpers for attachment files that keep no state. Every decision about file type
 * goes through getExt and the extension tables. The map suffix is tested before the extension,
 * because its own leading dot would otherwise give an unknown type. Image work runs through
 * decodeScaled, which subsamples and then scales, and writeJpeg, which first creates missing
 * parent folders. I/O failures are logged and mostly turned into null or false results instead of
 * exceptions.
 */
package com.weltatia.android.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.weltatia.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * File helpers for attachments: sizes, thumbnails, down-sampled copies, icons, type labels,
 * opening and digests. A name ending in ".@tag[ext:map]" stands for a map location.
 */
public class FileUtils {

	private static final String TAG = "YouX.in Messenger:FileUtils";

	private static final String MAP_EXT = ".@tag[ext:map]";

	private static final String[] IMAGE_EXTS = { "jpg", "jpeg", "png", "gif", "bmp" };
	private static final String[] VIDEO_EXTS = { "mp4", "3gp", "avi", "wmv", "rmvb", "mkv", "flv", "mov" };
	private static final String[] AUDIO_EXTS = { "mp3", "wav", "ogg", "mid", "midi", "m4a", "aac", "wma" };
	private static final String[] RECORDING_EXTS = { "amr" };
	private static final String[] DOCUMENT_EXTS = { "txt", "doc", "docx", "pdf", "xls", "xlsx", "ppt", "pptx" };
	private static final String[] ARCHIVE_EXTS = { "zip", "rar", "7z", "gz", "tar" };

	/**
	 * Example: 500 gives "500B", 1536 gives "1.5KB", 3145728 gives "3.0MB".
	 */
	public static String getFileSizeDisplayString(long size) {
		// 1023 gives "1023B" and 1024 gives "1.0KB". Locale.US keeps the decimal point a dot on
		// every device, and 1024 * 1024 * 1024 still fits in an int, so the comparisons do not
		// overflow.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.1fKB", size / 1024.0);
		} else if (size < 1024 * 1024 * 1024) {
			return String.format(Locale.US, "%.1fMB", size / (1024.0 * 1024));
		} else {
			return String.format(Locale.US, "%.1fGB", size / (1024.0 * 1024 * 1024));
		}
	}

	/**
	 * Writes a JPEG of the image src scaled to fit w x h to dst and returns it; null when src is
	 * not a readable image or dst cannot be written.
	 */
	public static Bitmap createThumbnail(String src, String dst, int w, int h) {
		Bitmap bitmap = decodeScaled(src, w, h);
		if (bitmap == null) {
			return null;
		}
		// Thumbnails always use quality 80; the bitmap returned is the scaled one that was
		// written, not a re-read of dst.
		if (!writeJpeg(bitmap, dst, 80)) {
			return null;
		}
		return bitmap;
	}

	/**
	 * Leaves a file at dst: an image wider than maxW, higher than maxH or bigger than maxBytes
	 * becomes a JPEG scaled to fit maxW x maxH at the given quality; anything else is copied.
	 */
	public static void createDownSample(String src, String dst, int maxW, int maxH, int quality, int maxBytes) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, bounds);
		// A non-image leaves outWidth and outHeight at -1, so isImage fails and the file is only
		// copied.
		boolean isImage = bounds.outWidth > 0 && bounds.outHeight > 0;
		// An 800 x 600 image of 3 MB with limits 1024 x 1024 and 1 MB is over only by bytes; it is
		// re-encoded at its own size, because decodeScaled never enlarges.
		boolean over = bounds.outWidth > maxW || bounds.outHeight > maxH || new File(src).length() > maxBytes;
		if (isImage && over) {
			Bitmap bitmap = decodeScaled(src, maxW, maxH);
			// When decoding or writing fails, control falls through to copying the original.
			if (bitmap != null && writeJpeg(bitmap, dst, quality)) {
				return;
			}
		}
		copy(src, dst);
	}

	public static int getIcon(File file) {
		if (file.isDirectory()) {
			return R.drawable.icon_folder;
		}
		return getIcon(file.getName());
	}

	public static int getIcon(String fileName) {
		if (fileName.endsWith(MAP_EXT)) {
			return R.drawable.icon_map_64;
		}
		// pdf and txt are tested before DOCUMENT_EXTS, which also holds them, so they keep their
		// own icons.
		String ext = getExt(fileName);
		if (in(ext, IMAGE_EXTS)) {
			return R.drawable.picture;
		} else if (in(ext, VIDEO_EXTS)) {
			return R.drawable.icon_video_64;
		} else if (in(ext, AUDIO_EXTS)) {
			return R.drawable.icon_music_64;
		} else if (in(ext, RECORDING_EXTS)) {
			return R.drawable.icon_recorder_64;
		} else if (ext.equals("pdf")) {
			return R.drawable.icon_pdf_64;
		} else if (ext.equals("txt")) {
			return R.drawable.icon_txt_64;
		} else if (in(ext, DOCUMENT_EXTS)) {
			return R.drawable.icon_word_64;
		} else if (in(ext, ARCHIVE_EXTS)) {
			return R.drawable.icon_zip_64;
		} else if (ext.equals("apk")) {
			return R.drawable.icon_apk_64;
		}
		return R.drawable.icon_unknow_64;
	}

	/**
	 * Opens the file with the app that views its type; the callers pass their activity.
	 */
	public static void open(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), getMimeType(path));
		context.startActivity(intent);
	}

	/**
	 * The label an SMS shows in brackets before an attachment's link, e.g. "[Picture]", in the
	 * words of the file_ext_* strings.
	 */
	public static String getFileExtA(String path) {
		if (path.endsWith(MAP_EXT)) {
			return "Location";
		}
		String ext = getExt(path);
		if (in(ext, IMAGE_EXTS)) {
			return "Picture";
		} else if (in(ext, VIDEO_EXTS)) {
			return "Video";
		} else if (in(ext, AUDIO_EXTS) || in(ext, RECORDING_EXTS)) {
			// Recordings ("amr") get this label too.
			return "Music";
		} else if (in(ext, DOCUMENT_EXTS)) {
			return "Document";
		} else if (ext.equals("apk")) {
			return "Program";
		}
		return "File";
	}

	/**
	 * The MD5 of the file's bytes as 32 upper-case hex characters, like MD5Encoder; null when the
	 * file cannot be read.
	 */
	public static String fileMD5(File file) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			// read returns 0 only for an empty buffer, so with 8192 bytes the loop ends at -1, the
			// end of the file.
			while ((n = in.read(buffer)) > 0) {
				md.update(buffer, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// Upper-case hex here, unlike the lower-case access key of SystemService.
				sb.append(String.format("%02X", b & 0xFF));
			}
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Lower-case text after the last dot of the file name, "" when there is none.
	 */
	private static String getExt(String path) {
		// Only the last path segment is examined, so dots in folder names are ignored: "/a.b/c"
		// gives "", "x.JPG" gives "jpg" and "x." gives "".
		String name = new File(path).getName();
		int pos = name.lastIndexOf('.');
		if (pos < 0) {
			return "";
		}
		return name.substring(pos + 1).toLowerCase(Locale.US);
	}

	private static boolean in(String ext, String[] exts) {
		for (String e : exts) {
			if (e.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	private static String getMimeType(String path) {
		String ext = getExt(path);
		// jpg and jpeg map to "image/jpeg"; other image extensions are used as they are, e.g.
		// "image/png".
		if (ext.equals("jpg") || ext.equals("jpeg")) {
			return "image/jpeg";
		} else if (in(ext, IMAGE_EXTS)) {
			return "image/" + ext;
		} else if (ext.equals("3gp")) {
			return "video/3gpp";
		} else if (in(ext, VIDEO_EXTS)) {
			return "video/" + ext;
		} else if (ext.equals("mp3")) {
			return "audio/mpeg";
		} else if (in(ext, AUDIO_EXTS) || in(ext, RECORDING_EXTS)) {
			return "audio/" + ext;
		} else if (ext.equals("txt")) {
			return "text/plain";
		} else if (ext.equals("pdf")) {
			return "application/pdf";
		} else if (ext.equals("doc") || ext.equals("docx")) {
			return "application/msword";
		} else if (ext.equals("apk")) {
			return "application/vnd.android.package-archive";
		}
		return "*/*";
	}

	/**
	 * Decodes the image src at a size that fits w x h, keeping its proportions; null when it
	 * cannot be decoded.
	 */
	private static Bitmap decodeScaled(String src, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Doubles the sample while one more halving still leaves both sides at least w and h. For
		// 4000 x 3000 into 1024 x 1024 it stops at 2, since 4000 / 4 = 1000 < 1024.
		while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(src, options);
		if (bitmap == null) {
			return null;
		}
		// Finishes the fit exactly: the 2000 x 1500 decode gets scale min(0.512, 0.683) = 0.512
		// and becomes 1024 x 768. A scale of 1 or more returns the decode unchanged.
		float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		// Math.max keeps each side at least 1 pixel, since createScaledBitmap rejects a zero size.
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	private static boolean writeJpeg(Bitmap bitmap, String dst, int quality) {
		OutputStream out = null;
		try {
			// Parent folders are made first so that a dst in a new folder can be opened.
			makeParent(dst);
			out = new FileOutputStream(dst);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * Errors are only logged, so the caller, createDownSample, cannot tell whether dst was
	 * written.
	 */
	private static void copy(String src, String dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			makeParent(dst);
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			Log.e(TAG, "copy failed: " + src + " -> " + dst);
			e.printStackTrace();
		} finally {
			close(in);
			close(out);
		}
	}

	private static void makeParent(String path) {
		File parent = new File(path).getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	/**
	 * Accepts null so finally blocks can call it when opening the stream failed.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}

/*
 * Reads up to four leading bytes through a PushbackInputStream and chooses a charset from them. It
 * then pushes back every byte that is not part of a mark and hands the stream to an
 * InputStreamReader, which serves every read and close.
 */
package com.weltatia.android.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reads text that may start with a byte-order mark. A UTF-8, UTF-16 or UTF-32 mark is skipped
 * and decides the encoding; without one the text is read in defaultEncoding, or in the
 * platform's encoding when that is null.
 */
public class UnicodeReader extends Reader {

	private static final int BOM_SIZE = 4;

	private InputStreamReader reader;

	public UnicodeReader(InputStream in, String defaultEncoding) throws IOException {
		// The pushback capacity must be at least BOM_SIZE, the most bytes that may need unreading.
		PushbackInputStream pin = new PushbackInputStream(in, BOM_SIZE);
		byte[] bom = new byte[BOM_SIZE];
		int n = 0;
		// A single read may return fewer bytes, so this loops until four are in or the stream
		// ends; a 1-byte stream leaves n = 1 and matches no mark.
		while (n < BOM_SIZE) {
			int r = pin.read(bom, n, BOM_SIZE - n);
			if (r < 0) {
				break;
			}
			n += r;
		}

		String encoding;
		int bomLength;
		// UTF-32LE is tested before UTF-16LE because its mark starts with the same two bytes; in
		// the other order such text would be read as UTF-16LE with two extra bytes.
		if (n >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
			encoding = "UTF-8";
			bomLength = 3;
		} else if (n >= 4 && bom[0] == 0 && bom[1] == 0 && (bom[2] & 0xFF) == 0xFE && (bom[3] & 0xFF) == 0xFF) {
			encoding = "UTF-32BE";
			bomLength = 4;
		} else if (n >= 4 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE && bom[2] == 0 && bom[3] == 0) {
			encoding = "UTF-32LE";
			bomLength = 4;
		} else if (n >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
			encoding = "UTF-16BE";
			bomLength = 2;
		} else if (n >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
			encoding = "UTF-16LE";
			bomLength = 2;
		} else {
			encoding = defaultEncoding != null ? defaultEncoding : Charset.defaultCharset().name();
			bomLength = 0;
		}

		// The bytes read past the mark go back to the stream.
		if (n > bomLength) {
			// A UTF-8 mark with n = 4 unreads only the fourth byte; with no mark, all n bytes go
			// back.
			pin.unread(bom, bomLength, n - bomLength);
		}
		reader = new InputStreamReader(pin, encoding);
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return reader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

}

/*
 * Replacement for the maker's outside library de.dalrefen.ecard, which no registry serves: only the members
 * that this project calls.
 */
package de.dalrefen.ecard.utilities;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ECardStreamUtilities {

	private ECardStreamUtilities() {
	}

	/**
	 * Copies the stream to its end; closes neither stream.
	 */
	public static void toOutputStream(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
	}

	/**
	 * Reads the stream to its end; does not close it.
	 */
	public static byte[] toByteArray(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	/**
	 * Closes the stream, if there is one, and swallows an IOException.
	 */
	public static void closeStream(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing to be done
		}
	}
}

package de.dalrefen.cadestoolbox.signature;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Feeds every byte written to it into the {@link Signature} it was made with.
 */
public class SignatureOutputStream extends OutputStream {

	private final Signature signature;

	public SignatureOutputStream(Signature signature) {
		this.signature = signature;
	}

	@Override
	public void write(int b) throws IOException {
		try {
			signature.update((byte) b);
		} catch (SignatureException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			signature.update(b, off, len);
		} catch (SignatureException e) {
			throw new IOException(e);
		}
	}

	/**
	 * @return the signature over all bytes written
	 */
	public byte[] getSignature() throws SignatureException {
		return signature.sign();
	}
}

/*
 * Stand-in for a signature card, a device that can't be had here: a KeySupplier over one entry of
 * a PKCS#12 keystore, whose JCE provider is BouncyCastle ("BC").
 */
package standin;

import de.dalrefen.ecard.KeySupplier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SoftwareSignatureCard implements KeySupplier {

	private final KeyStore.PrivateKeyEntry entry;

	private final String signatureAlgorithm;

	private final AlgorithmIdentifier algorithmIdentifier;

	/**
	 * @param signatureAlgorithm
	 *            JCA name of the signature algorithm, e.g. SHA256withRSA
	 * @param algorithmIdentifier
	 *            the card's own signature algorithm identifier, or null when it has none
	 */
	public SoftwareSignatureCard(File keystore, char[] password, String alias,
			String signatureAlgorithm, AlgorithmIdentifier algorithmIdentifier)
			throws GeneralSecurityException, IOException {
		this.entry = loadEntry(keystore, password, alias);
		this.signatureAlgorithm = signatureAlgorithm;
		this.algorithmIdentifier = algorithmIdentifier;
	}

	/**
	 * Reads the key entry of that alias from a PKCS#12 keystore.
	 */
	static KeyStore.PrivateKeyEntry loadEntry(File keystore, char[] password, String alias)
			throws GeneralSecurityException, IOException {
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keyStore.load(in, password);
		}
		final KeyStore.Entry found = keyStore.getEntry(alias, new KeyStore.PasswordProtection(password));
		if (!(found instanceof KeyStore.PrivateKeyEntry)) {
			throw new GeneralSecurityException("No key entry " + alias + " in " + keystore);
		}
		return (KeyStore.PrivateKeyEntry) found;
	}

	@Override
	public Certificate getCertificate() {
		return entry.getCertificate();
	}

	@Override
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	@Override
	public Object getProviderImplementation(Class<?> type, Provider provider) {
		return type == AlgorithmIdentifier.class ? algorithmIdentifier : null;
	}

	@Override
	public String getJCEProviderName() {
		return "BC";
	}

	@Override
	public PrivateKey getKey() {
		return entry.getPrivateKey();
	}
}

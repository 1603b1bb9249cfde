/*
 * Stand-in for a time-stamp authority, a server that can't be had here: an ECardTimeStampSupplier
 * that makes real RFC 3161 time-stamp tokens with a TSA key entry of a PKCS#12 keystore.
 */
package standin;

import de.dalrefen.ecard.ECardTimeStampSupplier;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class LocalTimeStampAuthority implements ECardTimeStampSupplier {

	/** The policy under which the tokens are issued: anyPolicy. */
	private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("2.5.29.32.0");

	private final TimeStampTokenGenerator generator;

	private long serialNumber;

	/**
	 * @param alias
	 *            the TSA entry, whose certificate has the critical extended key usage
	 *            timeStamping
	 */
	public LocalTimeStampAuthority(File keystore, char[] password, String alias)
			throws GeneralSecurityException, IOException, OperatorCreationException, TSPException {
		final KeyStore.PrivateKeyEntry entry = SoftwareSignatureCard.loadEntry(keystore, password, alias);
		this.generator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
						entry.getPrivateKey(), (X509Certificate) entry.getCertificate()),
				new JcaDigestCalculatorProviderBuilder().build()
						.get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				POLICY);
	}

	@Override
	public synchronized byte[] generateTimestamp(String digestAlgorithmJcaName, byte[] digest)
			throws IOException {
		final ASN1ObjectIdentifier digestAlgorithm = new DefaultDigestAlgorithmIdentifierFinder()
				.find(digestAlgorithmJcaName).getAlgorithm();
		try {
			return generator.generate(new TimeStampRequestGenerator().generate(digestAlgorithm, digest),
					BigInteger.valueOf(++serialNumber), new Date()).getEncoded();
		} catch (TSPException e) {
			throw new IOException(e);
		}
	}
}

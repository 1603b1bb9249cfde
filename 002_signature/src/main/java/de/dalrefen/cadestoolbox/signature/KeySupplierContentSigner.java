/*
 * Adapts a KeySupplier to BouncyCastle's ContentSigner. The constructor resolves the algorithm
 * identifier written into the signature and a JCA Signature initialised with the supplier's key.
 * Bytes written to getOutputStream feed that Signature, and getSignature completes it.
 */
package de.dalrefen.cadestoolbox.signature;

import de.dalrefen.algorithm_identifier.AlgorithmService;
import de.dalrefen.algorithm_identifier.DigestAlgorithm;
import de.dalrefen.algorithm_identifier.SignatureAlgorithm;
import de.dalrefen.cadestoolbox.signature.exception.CMSSignCreationException;
import de.dalrefen.ecard.KeySupplier;
import de.dalrefen.ecard.core.ECardException;

import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.util.List;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.RuntimeOperatorException;

/**
 * Utility class to use a KeySupplier as a BouncyCastle ContentSigner.
 * 
 * 
 */
public class KeySupplierContentSigner implements ContentSigner {

	/**
	 * Logs under CMSSignatureWorker's logger name, so these messages follow that logger's
	 * configuration.
	 */
	private static final Logger LOGGER = Logger.getLogger(CMSSignatureWorker.class.getName());

	private final Signature signature;

	private final AlgorithmIdentifier signatureAlgorithm;

	private final SignatureOutputStream ostream;

	/**
	 * If the supplier yields an AlgorithmIdentifier for the "BC" provider, that OID is kept. The
	 * JCA name is then chosen from the algorithms registered for that OID whose digest matches the
	 * digest of the supplier's named algorithm. For example, a supplier algorithm with SHA-256 and
	 * an OID registered for several digests selects the SHA-256 entry. Otherwise the OID of the
	 * named algorithm is used.
	 */
	public KeySupplierContentSigner(KeySupplier keysup) throws ECardException,
			NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, CMSSignCreationException {

		String keySupSigAlgo = keysup.getSignatureAlgorithm();
		SignatureAlgorithm signatureForJCAName = AlgorithmService.getSignatureForJCAName(keySupSigAlgo);

		// A name unknown to AlgorithmService fails with UNKNOWN_ALGORITHM, carrying that name.
		if (signatureForJCAName == null) {
			throw new CMSSignCreationException(
					CMSSignCreationException.ErrorCode.UNKNOWN_ALGORITHM,
					keySupSigAlgo);
		}
		DigestAlgorithm digestAlgorithm = signatureForJCAName.getDigestAlgorithm();


		LOGGER.info("keysup.getSignatureAlgorithm() = " + keySupSigAlgo);
		AlgorithmIdentifier signatureAlgorithmIdentifier = (AlgorithmIdentifier) keysup.getProviderImplementation(
				AlgorithmIdentifier.class, Security.getProvider("BC"));

		if (signatureAlgorithmIdentifier != null) {
			LOGGER.info("Card supplied signature algorithm = " + signatureAlgorithmIdentifier.getAlgorithm().getId());
			signatureAlgorithm = signatureAlgorithmIdentifier;

			String id = signatureAlgorithmIdentifier.getAlgorithm().getId();
			List<SignatureAlgorithm> signatureAlgorithmForOIDList =
					AlgorithmService.getSignatureForOID(id);

			String jcaName = null;

			for (SignatureAlgorithm signatureAlgorithmForOID : signatureAlgorithmForOIDList) {
				if (signatureAlgorithmForOID.getDigestAlgorithm().equals(digestAlgorithm)) {
					jcaName = signatureAlgorithmForOID.getJCAName();
					break;
				}
			}

			// No algorithm for the OID shares the supplier's digest, so the OID is reported as
			// unknown.
			if (jcaName == null) {
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.UNKNOWN_ALGORITHM,
						id);
			}

			signature = Signature.getInstance(jcaName, keysup.getJCEProviderName());
		} else {
			String oid = signatureForJCAName.getOID();
			// This identifier is built from the OID alone, without parameters.
			signatureAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid));
			signature = Signature.getInstance(keySupSigAlgo, keysup.getJCEProviderName());
		}


		// initSign must come before the stream is created, so that every byte written updates a
		// signing Signature.
		signature.initSign(keysup.getKey());
		ostream = new SignatureOutputStream(signature);
	}

	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return signatureAlgorithm;
	}

	@Override
	public OutputStream getOutputStream() {
		return ostream;
	}

	/**
	 * SignatureException is rethrown as RuntimeOperatorException, which CMSSignatureWorker's
	 * private sign catches and wraps in CMSWrapperException.
	 */
	@Override
	public byte[] getSignature() {
		try {
			return ostream.getSignature();
		} catch (SignatureException e) {
			throw new RuntimeOperatorException(
					"exception obtaining signature: " + e.getMessage(), e);
		}
	}

}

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
 * Dient der Signatur mit den Daten vom KeySupplier {@link KeySupplier}.
 * stellt Algorithm-Identifier bereit.
 *
 */
public class KeySupplierContentSigner
		implements ContentSigner {

	/**
	 * Logs under CMSSignatureWorker's name, so these messages share that logger's level and
	 * handlers.
	 */
	private static final Logger LOGGER = Logger.getLogger(CMSSignatureWorker.class
			.getName());

	/** signature instance of the key supplier's JCE provider. */
	private final Signature signature;

	/** algorithm identifier for digest algorithm and signature. */
	private final AlgorithmIdentifier signatureAlgorithm;

	/** der OutputStream in dem die signaturen und die signierten Daten liegen. */
	private final SignatureOutputStream ostream;

	// ==========================================================================
	/**
	 * Manchmal mag der Kartenanbieter eine explizite Angabe des verwendeten
	 * Algorithmus ueber getProviderImplementation.
	 * Diese ist vorzuziehen; der JCA-Name wird dann ueber die OID und den
	 * Digest-Algorithmus des KeySuppliers ermittelt. Andernfalls wird der
	 * Signaturalgorithmus des KeySuppliers direkt verwendet.
	 * 
	 * @param keysup
	 *            Der Container mit den Informationen zur Smartcard
	 * @throws ECardException
	 * @throws SignatureException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws CMSSignCreationException
	 * 
	 */
	// --------------------------------------------------------------------------
	public KeySupplierContentSigner(KeySupplier keysup) throws ECardException,
			SignatureException, NoSuchProviderException, NoSuchAlgorithmException,
			InvalidKeyException, CMSSignCreationException {

		// The key supplier's JCA name must be known to AlgorithmService. Its digest algorithm is
		// later used to pick among algorithms sharing one OID.
		final String keySupSigAlgo = keysup.getSignatureAlgorithm();
		final SignatureAlgorithm sa = AlgorithmService
				.getSignatureForJCAName(keySupSigAlgo);
		if (sa == null) {
			throw new CMSSignCreationException(
					CMSSignCreationException.ErrorCode.UNKNOWN_ALGORITHM)
							.addParams(keySupSigAlgo);
		}
		final DigestAlgorithm digestAlgorithm = sa.getDigestAlgorithm();

		LOGGER.info("keysup.getSignatureAlgorithm() = " + keySupSigAlgo);

		// The key supplier may supply its own AlgorithmIdentifier. Security.getProvider returns
		// null when no provider named BC is registered.
		final AlgorithmIdentifier signatureAlgorithmIdentifier =
				(AlgorithmIdentifier) keysup.getProviderImplementation(
						AlgorithmIdentifier.class,
						Security.getProvider("BC"));

		if (signatureAlgorithmIdentifier != null) {

			LOGGER.info("Card supplied signature algorithm = "
					+ signatureAlgorithmIdentifier.getAlgorithm().getId());
			// The card's identifier, with any parameters, goes into the signature unchanged. The
			// JCA name found below only selects the local Signature instance.
			this.signatureAlgorithm = signatureAlgorithmIdentifier;
			// JCA-Namen suchen, der zur OID und zum Digest-Algorithmus passt
			final String id = signatureAlgorithmIdentifier.getAlgorithm().getId();

			List<SignatureAlgorithm> signatureAlgorithmForOIDList =
					AlgorithmService.getSignatureForOID(id);
			String jcaName = null;
			// One OID may map to several algorithms that differ by digest; the first whose digest
			// equals the key supplier's wins.
			for (SignatureAlgorithm signatureAlgorithmForOID : signatureAlgorithmForOIDList) {
				if (signatureAlgorithmForOID.getDigestAlgorithm().equals(digestAlgorithm)) {
					jcaName = signatureAlgorithmForOID.getJCAName();
					break;
				}
			}

			// An OID without a matching digest is reported as UNKNOWN_ALGORITHM with the OID as
			// parameter.
			if (jcaName == null) {
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.UNKNOWN_ALGORITHM)
								.addParams(id);
			}

			this.signature = Signature.getInstance(jcaName,
					keysup.getJCEProviderName());
		} else {
			// Without a card identifier the OID comes from the lookup of the key supplier's own
			// name, with no parameters.
			final String oid = sa.getOID();
			this.signatureAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(
					oid));
			this.signature = Signature.getInstance(keySupSigAlgo,
					keysup.getJCEProviderName());
		}

		// Initialized once here, so every byte written to ostream feeds this one signing
		// operation.
		signature.initSign(keysup.getKey());
		this.ostream = new SignatureOutputStream(signature);
	}

	// --------------------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 *
	 * @see org.bouncycastle.operator.ContentSigner#getAlgorithmIdentifier()
	 */
	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return this.signatureAlgorithm;
	}

	// --------------------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 *
	 * @see org.bouncycastle.operator.ContentSigner#getOutputStream()
	 */
	@Override
	public OutputStream getOutputStream() {
		// ein OutputStream fuer Signatur und eigendlichen Dateiinhalt
		return this.ostream;
	}

	// --------------------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 *
	 * @see org.bouncycastle.operator.ContentSigner#getSignature()
	 */
	@Override
	public byte[] getSignature() {
		try {
			// ContentSigner.getSignature cannot throw a checked exception, so SignatureException
			// is rethrown unchecked. CMSSignatureWorker wraps it as CMSWrapperException.
			return this.ostream.getSignature();
		} catch (SignatureException e) {
			throw new RuntimeOperatorException(
					"exception obtaining signature: " + e.getMessage(),
					e);
		}
	}

	// --------------------------------------------------------------------------
}

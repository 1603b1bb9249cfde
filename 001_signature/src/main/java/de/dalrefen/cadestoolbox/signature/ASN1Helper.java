/*
 * Builds the ASN.1 pieces a CMS signature needs. It computes digests through the "BC" provider,
 * turns algorithm names and OIDs into AlgorithmIdentifier objects and back through
 * AlgorithmService, and wraps encodables into DER sequences and sets. The overloads of
 * calculateDigest and getDigestAlgorithm each unwrap their argument down to a dotted OID string
 * and delegate to the next form. The class holds no state and cannot be instantiated.
 */
package de.dalrefen.cadestoolbox.signature;

import de.dalrefen.algorithm_identifier.Algorithm;
import de.dalrefen.algorithm_identifier.AlgorithmService;
import de.dalrefen.algorithm_identifier.DigestAlgorithm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * This is a helper class for the typical asn.1 structure creation.
 *
 */
public final class ASN1Helper {

	private ASN1Helper() {
	}

	public static byte[] calculateDigest(
			final AlgorithmIdentifier digestAlgorithmIdentifier,
			final byte[] data) throws NoSuchAlgorithmException,
					NoSuchProviderException {
		return calculateDigest(digestAlgorithmIdentifier.getAlgorithm(), data);
	}

	public static byte[] calculateDigest(
			final ASN1ObjectIdentifier digestAlgorithmIdentifier,
			final byte[] data) throws NoSuchAlgorithmException,
					NoSuchProviderException {
		return calculateDigest(digestAlgorithmIdentifier.getId(), data);
	}

	public static byte[] calculateDigest(final String digestAlgorithm,
			final byte[] data) throws NoSuchAlgorithmException,
					NoSuchProviderException {
		// The lookup is bound to the provider named "BC", so that provider must already be
		// registered with the JCA, otherwise NoSuchProviderException is thrown. When called from
		// the OID overloads, the name passed here is the dotted OID string, so the provider must
		// also know the algorithm under that form.
		final MessageDigest messageDigest = MessageDigest.getInstance(
				digestAlgorithm, DEFAULT_ROVIDER_NAME);
		return messageDigest.digest(data);
	}

	/**
	 * Get an {@link AlgorithmIdentifier} for the given MessageDigest string.
	 *
	 * @param digestAlgorithmName
	 *            The name of the digest algorithm. Either in JCA or as
	 *            abbreviation of the most simple string representation.
	 * @return The associated {@link AlgorithmIdentifier}.
	 */
	public static AlgorithmIdentifier getDigestAlgorithmIdentifier(
			final String digestAlgorithmName) {
		// The name is first matched as a JCA name, for example "SHA-256". Only if that fails is it
		// matched as a plain algorithm name.
		DigestAlgorithm digestAlgorithm = AlgorithmService
				.getDigestForJCAName(digestAlgorithmName);
		if (digestAlgorithm == null) {
			digestAlgorithm = AlgorithmService
					.getDigestForName(digestAlgorithmName);
		}
		return getAlgorithmIdentifier(digestAlgorithm);
	}

	/**
	 * Get the {@link AlgorithmIdentifier} for the given algorithm, without
	 * parameters.
	 *
	 * @param algorithm
	 *            The algorithm
	 * @return The associated {@link AlgorithmIdentifier}
	 */
	public static AlgorithmIdentifier getAlgorithmIdentifier(
			Algorithm algorithm) {
		return getAlgorithmIdentifier(algorithm, false);
	}

	/**
	 * Get the {@link AlgorithmIdentifier} for the given algorithm.
	 *
	 * @param algorithm
	 *            The algorithm
	 * @param useNullParameters
	 *            Set this to true, if you want to add NULL parameters to the
	 *            resulting AlgorithmIdentifier
	 * @return The associated {@link AlgorithmIdentifier}
	 */
	public static AlgorithmIdentifier getAlgorithmIdentifier(Algorithm algorithm,
			boolean useNullParameters) {
		// With true, the parameters field is written as an explicit DER NULL. With false, the
		// parameters field is left out entirely, and the two encodings differ.
		if (useNullParameters) {
			return new AlgorithmIdentifier(
					new ASN1ObjectIdentifier(algorithm.getOID()),
					DERNull.INSTANCE);
		}
		return new AlgorithmIdentifier(
				new ASN1ObjectIdentifier(algorithm.getOID()));
	}

	public static DigestAlgorithm getDigestAlgorithm(
			final AlgorithmIdentifier digestAlgorithmIdentifier) {
		return getDigestAlgorithm(digestAlgorithmIdentifier.getAlgorithm());
	}

	public static DigestAlgorithm getDigestAlgorithm(
			final ASN1ObjectIdentifier digestAlgorithmObjectIdentifier) {
		return AlgorithmService
				.getDigestForOID(digestAlgorithmObjectIdentifier.getId());
	}

	/**
	 * Every occurrence of this separator is stripped from JCA names that are resolved through an
	 * OID in getDigestAlgorithmJcaName.
	 */
	public static final String SHA2_JCA_NAME_LENGTH_SEPARATOR = "-";
	/**
	 * This provider name is used by every calculateDigest call.
	 */
	public static final String DEFAULT_ROVIDER_NAME = "BC";

	/**
	 * A string that is already a known JCA name is returned unchanged. Any other string is treated
	 * as an OID, and its JCA name comes back with every "-" removed, so an OID whose name is
	 * "SHA-256" yields "SHA256".
	 */
	public static String getDigestAlgorithmJcaName(String digestAlgorithm) {
		DigestAlgorithm tmpDigestAlgorithm = AlgorithmService
				.getDigestForJCAName(digestAlgorithm);
		if (tmpDigestAlgorithm != null) {
			return digestAlgorithm;
		}

		tmpDigestAlgorithm = AlgorithmService.getDigestForOID(digestAlgorithm);
		String digestJCAName = tmpDigestAlgorithm.getJCAName();

		if (digestJCAName.contains(SHA2_JCA_NAME_LENGTH_SEPARATOR)) {
			digestJCAName = digestJCAName.replaceAll(
					SHA2_JCA_NAME_LENGTH_SEPARATOR, "");
		}

		return digestJCAName;
	}

	// -------------------------- DERSequence

	public static DERSequence toSequence(ASN1Encodable... asn1encodables) {
		final ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
		// A null array and null elements are skipped, so calling with no usable element yields an
		// empty SEQUENCE.
		if (asn1encodables != null && asn1encodables.length > 0) {
			for (ASN1Encodable asn1encodable : asn1encodables) {
				if (asn1encodable != null) {
					asn1EncodableVector.add(asn1encodable);
				}
			}
		}
		return toSequence(asn1EncodableVector);
	}

	public static DERSequence toSequence(
			final ASN1EncodableVector asn1EncodableVector) {
		return new DERSequence(asn1EncodableVector);
	}

	// -------------------------- DERSet

	public static DERSet toSequenceSet(ASN1Encodable... asn1encodables) {
		final ASN1EncodableVector result = new ASN1EncodableVector();
		if (asn1encodables != null) {
			for (ASN1Encodable asn1encodable : asn1encodables) {
				if (asn1encodable != null) {
					result.add(toSequence(asn1encodable));
				}
			}
		}
		return new DERSet(result);
	}

	public static DERSet toSet(final ASN1Encodable... asn1encodables) {
		final ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
		// Null entries are dropped here just as in toSequence, but the elements go into the set
		// unwrapped.
		if (asn1encodables != null) {
			for (ASN1Encodable asn1encodable : asn1encodables) {
				if (asn1encodable != null) {
					asn1EncodableVector.add(asn1encodable);
				}
			}
		}
		return toSet(asn1EncodableVector);
	}

	public static DERSet toSet(final ASN1EncodableVector asn1EncodableVector) {
		return new DERSet(asn1EncodableVector);
	}

}

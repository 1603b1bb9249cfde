/*
 * Replacement for the maker's outside library de.dalrefen.algorithm_identifier, which no registry
 * serves: only the members that this project calls.
 */
package de.dalrefen.algorithm_identifier;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Look-ups over the table of known algorithms: the SHA digests, and RSA, RSASSA-PSS and ECDSA
 * with each of them. One object exists per algorithm, and all RSASSA-PSS entries share one OID.
 */
public final class AlgorithmService {

	private static final String RSASSA_PSS = "1.2.840.113549.1.1.10";

	/** JCA name, digest OID, OID of RSA and of ECDSA with that digest. */
	private static final String[][] TABLE = {
			{"SHA-1", "1.3.14.3.2.26", "1.2.840.113549.1.1.5", "1.2.840.10045.4.1"},
			{"SHA-224", "2.16.840.1.101.3.4.2.4", "1.2.840.113549.1.1.14", "1.2.840.10045.4.3.1"},
			{"SHA-256", "2.16.840.1.101.3.4.2.1", "1.2.840.113549.1.1.11", "1.2.840.10045.4.3.2"},
			{"SHA-384", "2.16.840.1.101.3.4.2.2", "1.2.840.113549.1.1.12", "1.2.840.10045.4.3.3"},
			{"SHA-512", "2.16.840.1.101.3.4.2.3", "1.2.840.113549.1.1.13", "1.2.840.10045.4.3.4"}};

	private static final List<DigestAlgorithm> DIGESTS = new ArrayList<DigestAlgorithm>();

	private static final List<SignatureAlgorithm> SIGNATURES = new ArrayList<SignatureAlgorithm>();

	static {
		for (String[] row : TABLE) {
			final DigestAlgorithm digest = new DigestAlgorithm(row[1], row[0]);
			final String name = plainName(digest);
			DIGESTS.add(digest);
			SIGNATURES.add(new SignatureAlgorithm(row[2], name + "withRSA", digest));
			SIGNATURES.add(new SignatureAlgorithm(RSASSA_PSS, name + "withRSAandMGF1", digest));
			SIGNATURES.add(new SignatureAlgorithm(row[3], name + "withECDSA", digest));
		}
	}

	private AlgorithmService() {
	}

	/** The name without the dash, e.g. SHA256 for SHA-256. */
	private static String plainName(DigestAlgorithm digest) {
		return digest.getJCAName().replace("-", "");
	}

	private static DigestAlgorithm findDigest(Function<DigestAlgorithm, String> key, String value) {
		for (DigestAlgorithm digest : DIGESTS) {
			if (key.apply(digest).equalsIgnoreCase(value)) {
				return digest;
			}
		}
		return null;
	}

	/** @return the digest of that JCA name (e.g. SHA-256), or null */
	public static DigestAlgorithm getDigestForJCAName(String jcaName) {
		return findDigest(Algorithm::getJCAName, jcaName);
	}

	/** @return the digest of that plain name (e.g. SHA256), or null */
	public static DigestAlgorithm getDigestForName(String name) {
		return findDigest(AlgorithmService::plainName, name);
	}

	/** @return the digest of that OID, or null */
	public static DigestAlgorithm getDigestForOID(String oid) {
		return findDigest(Algorithm::getOID, oid);
	}

	/** @return the signature algorithm of that JCA name (e.g. SHA256withRSA), or null */
	public static SignatureAlgorithm getSignatureForJCAName(String jcaName) {
		for (SignatureAlgorithm signature : SIGNATURES) {
			if (signature.getJCAName().equalsIgnoreCase(jcaName)) {
				return signature;
			}
		}
		return null;
	}

	/** @return every signature algorithm of that OID; empty when there is none */
	public static List<SignatureAlgorithm> getSignatureForOID(String oid) {
		final List<SignatureAlgorithm> result = new ArrayList<SignatureAlgorithm>();
		for (SignatureAlgorithm signature : SIGNATURES) {
			if (signature.getOID().equals(oid)) {
				result.add(signature);
			}
		}
		return result;
	}
}

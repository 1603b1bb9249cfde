/*
 * Replacement for the maker's outside library de.dalrefen.algorithm_identifier, which no registry
 * serves: only the members that this project calls.
 */
package de.dalrefen.algorithm_identifier;

public class SignatureAlgorithm extends Algorithm {

	private final DigestAlgorithm digestAlgorithm;

	SignatureAlgorithm(String oid, String jcaName, DigestAlgorithm digestAlgorithm) {
		super(oid, jcaName);
		this.digestAlgorithm = digestAlgorithm;
	}

	public DigestAlgorithm getDigestAlgorithm() {
		return digestAlgorithm;
	}
}

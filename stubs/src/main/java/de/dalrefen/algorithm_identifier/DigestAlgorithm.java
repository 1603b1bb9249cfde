/*
 * Replacement for the maker's outside library de.dalrefen.algorithm_identifier, which no registry
 * serves: only the members that this project calls.
 */
package de.dalrefen.algorithm_identifier;

public class DigestAlgorithm extends Algorithm {

	DigestAlgorithm(String oid, String jcaName) {
		super(oid, jcaName);
	}
}

/*
 * Replacement for the maker's outside library de.dalrefen.algorithm_identifier, which no registry
 * serves: only the members that this project calls.
 */
package de.dalrefen.algorithm_identifier;

/**
 * An algorithm known by its object identifier and its JCA name.
 */
public class Algorithm {

	private final String oid;

	private final String jcaName;

	Algorithm(String oid, String jcaName) {
		this.oid = oid;
		this.jcaName = jcaName;
	}

	public String getOID() {
		return oid;
	}

	public String getJCAName() {
		return jcaName;
	}
}

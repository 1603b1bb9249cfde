/*
 * Replacement for the maker's outside library de.dalrefen.ecard, which no registry serves: only the members
 * that this project calls.
 */
package de.dalrefen.ecard;

import java.io.IOException;

/**
 * Supplies RFC 3161 time-stamps.
 */
public interface ECardTimeStampSupplier {

	/**
	 * @return the DER encoding of a TimeStampToken over the given digest
	 */
	byte[] generateTimestamp(String digestAlgorithmJcaName, byte[] digest) throws IOException;
}

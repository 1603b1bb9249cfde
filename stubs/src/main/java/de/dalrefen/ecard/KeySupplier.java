/*
 * Replacement for the maker's outside library de.dalrefen.ecard, which no registry serves: only the members
 * that this project calls.
 */
package de.dalrefen.ecard;

import de.dalrefen.ecard.core.ECardException;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;

/**
 * Supplies the key of a signature card and what belongs to it.
 */
public interface KeySupplier {

	Certificate getCertificate() throws ECardException;

	/**
	 * @return the JCA name of the signature algorithm, e.g. SHA256withRSA
	 */
	String getSignatureAlgorithm() throws ECardException;

	/**
	 * @return the card's own implementation of the given type (e.g. an AlgorithmIdentifier), or
	 *         null when it has none
	 */
	Object getProviderImplementation(Class<?> type, Provider provider) throws ECardException;

	String getJCEProviderName() throws ECardException;

	PrivateKey getKey() throws ECardException;
}

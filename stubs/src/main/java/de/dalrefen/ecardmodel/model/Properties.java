/*
 * Replacement for the maker's outside library de.dalrefen.ecardmodel, which no registry serves: only the members
 * that this project calls, and what a caller needs to fill them.
 */
package de.dalrefen.ecardmodel.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties asked for a signature.
 */
public class Properties {

	private final List<Property> signedProperties = new ArrayList<Property>();

	public List<Property> getSignedProperties() {
		return signedProperties;
	}
}

/*
 * Replacement for the maker's outside library de.dalrefen.ecardmodel, which no registry serves: only the members
 * that this project calls, and what a caller needs to fill them.
 */
package de.dalrefen.ecardmodel.model;

/**
 * A property whose value lies in a data set of the signature card.
 */
public class DSIProperty extends Property {

	public DSIProperty(PropertyID identifier) {
		super(identifier);
	}
}

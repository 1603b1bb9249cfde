/*
 * Replacement for the maker's outside library de.dalrefen.ecardmodel, which no registry serves: only the members
 * that this project calls, and what a caller needs to fill them.
 */
package de.dalrefen.ecardmodel.model;

/**
 * A property of a signature, named by its identifier.
 */
public abstract class Property {

	private final PropertyID identifier;

	protected Property(PropertyID identifier) {
		this.identifier = identifier;
	}

	public PropertyID getIdentifier() {
		return identifier;
	}
}

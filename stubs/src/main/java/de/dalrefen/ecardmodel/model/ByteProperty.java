/*
 * Replacement for the maker's outside library de.dalrefen.ecardmodel, which no registry serves: only the members
 * that this project calls, and what a caller needs to fill them.
 */
package de.dalrefen.ecardmodel.model;

/**
 * A property whose value is given as bytes.
 */
public class ByteProperty extends Property {

	private final byte[] value;

	public ByteProperty(PropertyID identifier, byte[] value) {
		super(identifier);
		this.value = value;
	}

	public byte[] getValue() {
		return value;
	}
}

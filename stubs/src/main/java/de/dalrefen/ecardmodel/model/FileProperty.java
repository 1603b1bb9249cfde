/*
 * Replacement for the maker's outside library de.dalrefen.ecardmodel, which no registry serves: only the members
 * that this project calls, and what a caller needs to fill them.
 */
package de.dalrefen.ecardmodel.model;

import java.io.File;

/**
 * A property whose value is held in a file.
 */
public class FileProperty extends Property {

	private final File value;

	public FileProperty(PropertyID identifier, File value) {
		super(identifier);
		this.value = value;
	}

	public File getValue() {
		return value;
	}
}

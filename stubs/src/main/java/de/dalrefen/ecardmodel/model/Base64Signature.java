/*
 * Replacement for the maker's outside library de.dalrefen.ecardmodel, which no registry serves: only the members
 * that this project calls, and what a caller needs to fill them.
 */
package de.dalrefen.ecardmodel.model;

import java.io.File;

/**
 * A signature kept in a file.
 */
public class Base64Signature extends SignatureObject {

	private final File file;

	private SignatureType type;

	Base64Signature(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public SignatureType getType() {
		return type;
	}

	public void setType(SignatureType type) {
		this.type = type;
	}
}

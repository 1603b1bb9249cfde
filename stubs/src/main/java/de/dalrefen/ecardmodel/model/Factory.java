/*
 * Replacement for the maker's outside library de.dalrefen.ecardmodel, which no registry serves: only the members
 * that this project calls, and what a caller needs to fill them.
 */
package de.dalrefen.ecardmodel.model;

import java.io.File;

/**
 * Creates the model objects.
 */
public final class Factory {

	private static final Factory FACTORY = new Factory();

	private Factory() {
	}

	public static Factory getFactory() {
		return FACTORY;
	}

	public Base64Signature createBase64Signature(File file) {
		return new Base64Signature(file);
	}
}

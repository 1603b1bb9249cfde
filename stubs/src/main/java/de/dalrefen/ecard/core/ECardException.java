/*
 * Replacement for the maker's outside library de.dalrefen.ecard, which no registry serves: only the members
 * that this project calls.
 */
package de.dalrefen.ecard.core;

import de.dalrefen.ecard.utilities.ECardCommonErrorCodes;

import java.util.Arrays;

public class ECardException extends Exception {

	private static final long serialVersionUID = 1L;

	private Object[] params;

	public ECardException(ECardCommonErrorCodes errorCode) {
		super("[" + errorCode.name() + "]");
	}

	public ECardException addParams(Object... objects) {
		this.params = objects;
		return this;
	}

	@Override
	public String getMessage() {
		return params == null ? super.getMessage() : super.getMessage() + " - " + Arrays.toString(params);
	}
}

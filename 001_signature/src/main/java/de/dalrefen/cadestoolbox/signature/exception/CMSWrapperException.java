/*
 * Wraps an exception, passing on its cause instead when it has one, so one layer of wrapping is
 * dropped.
 */
package de.dalrefen.cadestoolbox.signature.exception;

public class CMSWrapperException extends CMSSignCreationException {

	private static final long serialVersionUID = 1619940234683437653L;

	public CMSWrapperException(String message, Throwable e) {
		super(message, e.getCause() == null ? e : e.getCause());
	}

	public CMSWrapperException(Throwable e) {
		super(e.getCause() == null ? e : e.getCause());
	}

}

/*
 * Signals a failure while creating a signature, optionally tagged with an ErrorCode and a list of
 * parameters. The ErrorCode constructors use the code name in brackets as the message, and
 * getMessage appends any parameters set through addParams.
 */
package de.dalrefen.cadestoolbox.signature.exception;

import java.util.Arrays;

public class CMSSignCreationException extends Exception {

	private static final long serialVersionUID = 5915662060149501177L;

	public enum ErrorCode {
		CERTIFICATE_NOT_FOUND, CERTIFICATE_FORMAT_ERROR, REVALIDATION_FAILED
		, UNKNOWN_ALGORITHM, MISSING_CRYPTO_PROVIDER, MISSING_SIGNATURE_ALGORITHM
		, MISSING_PRIVATE_KEY, MISSING_PARAMETER
	}
	
	private ErrorCode errorCode;
	private Object[] params;
	
	public CMSSignCreationException(){
		super();
	}

	public CMSSignCreationException(String string) {
		super(string);
	}
	
	public CMSSignCreationException(String message, Throwable t) {
		super(message, t);
	}

	public CMSSignCreationException(ErrorCode errorCode, Throwable cause) {
		super("["+errorCode.name()+"]", cause);
		this.errorCode = errorCode;
	}

	public CMSSignCreationException(ErrorCode errorCode) {
		super("["+errorCode.name()+"]");
		this.errorCode = errorCode;
	}
	
	/**
	 * Convenience Method
	 * @param t Throwable
	 */
	public CMSSignCreationException(Throwable t) {
		super(t);
	}

	/**
	 * Returns null when the exception was built without an ErrorCode.
	 */
	public ErrorCode getErrorCode(){
		return this.errorCode;
	}
	
	@Override
	public String getMessage() {
		String message = super.getMessage();
		if ( params == null){
			return message;
		}
		// For example, MISSING_PARAMETER with addParams("x", 3) yields "[MISSING_PARAMETER] - [x,
		// 3]".
		return message + " - " + Arrays.toString(params);
	}

	/**
	 * Replaces any earlier params and returns this, so it can be chained onto a throw.
	 */
	public CMSSignCreationException addParams(Object... objects) {
		this.params = objects;
		return this;
	}

}

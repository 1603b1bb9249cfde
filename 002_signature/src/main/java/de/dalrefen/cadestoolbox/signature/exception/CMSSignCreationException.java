/*
 * Signals a failure while creating a CMS signature, optionally tagged with an ErrorCode and extra
 * parameters. Constructors that take a code build the message as the code name in brackets and
 * require a non-null code, because they call name() on it. getMessage adds any parameters to that
 * message, so callers can read the code from getErrorCode and the details from the text.
 */
package de.dalrefen.cadestoolbox.signature.exception;

import java.util.Arrays;

public class CMSSignCreationException extends Exception {

    private static final long serialVersionUID = 5915662060149501177L;

    public enum ErrorCode {

        CERTIFICATE_NOT_FOUND,
        CERTIFICATE_FORMAT_ERROR,
        REVALIDATION_FAILED,
        UNKNOWN_ALGORITHM,
        MISSING_CRYPTO_PROVIDER,
        MISSING_SIGNATURE_ALGORITHM,
        MISSING_PRIVATE_KEY,
        MISSING_PARAMETER
    }

    private final ErrorCode errorCode;
    /**
     * Transient, so it is not serialized; a deserialized instance has null here, and its
     * getMessage returns only the base message.
     */
    private final transient Object[] params;

    public CMSSignCreationException() {
        super();
        this.errorCode = null;
        this.params = null;
    }

    public CMSSignCreationException(String message) {
        super(message);
        this.errorCode = null;
        this.params = null;
    }

    public CMSSignCreationException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = null;
        this.params = null;
    }

    public CMSSignCreationException(ErrorCode errorCode, Throwable cause) {
        super("[" + errorCode.name() + "]", cause);
        this.errorCode = errorCode;
        this.params = null;
    }

    public CMSSignCreationException(ErrorCode errorCode) {
        super("[" + errorCode.name() + "]");
        this.errorCode = errorCode;
        this.params = null;
    }

    /**
     * With no extra arguments, a call resolves to the single-argument ErrorCode constructor, and
     * with one Throwable it resolves to the cause constructor, so params are set only here.
     */
    public CMSSignCreationException(ErrorCode errorCode, Object... params) {
        super("[" + errorCode.name() + "]");
        this.errorCode = errorCode;
        this.params = params;
    }

    public CMSSignCreationException(Throwable cause) {
        super(cause);
        this.errorCode = null;
        this.params = null;
    }

    /**
     * Returns null for instances built from a message or cause alone.
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        // For example, UNKNOWN_ALGORITHM with params "SHA1" and 3 gives "[UNKNOWN_ALGORITHM] -
        // [SHA1, 3]"; an empty params array still adds " - []".
        if (params == null) {
            return message;
        } else {
            return message + " - " + Arrays.toString(params);
        }
    }
}

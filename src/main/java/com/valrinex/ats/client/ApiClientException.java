package com.valrinex.ats.client;

/**
 * Indicates a client-side problem.
 */
public class ApiClientException extends Exception {
    /**
     * Fixed so that serialized instances stay readable for as long as this value is left
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new exception.
     *
     * @param pMessage
     *            the detail message
     * @param pCause
     *            the root cause
     */
    public ApiClientException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }

    /**
     * Constructs a new exception.
     *
     * @param pMessage
     *            the detail message
     */
    public ApiClientException(String pMessage) {
        super(pMessage);
    }

    /**
     * Constructs a new exception.
     *
     * @param pCause
     *            the root cause
     */
    public ApiClientException(Throwable pCause) {
        super(pCause);
    }
}

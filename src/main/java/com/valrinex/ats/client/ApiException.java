package com.valrinex.ats.client;

import com.valrinex.ats.client.model.ApiError;

/**
 * Indicates an error on the API server, wrapping a server-side error object.
 */
public class ApiException extends ApiClientException {
    private static final long serialVersionUID = 1L;

    private final ApiError mApiError;

    /**
     * Constructs a new exception.
     *
     * @param pError
     *            API server error details
     * @param pCause
     *            error cause
     */
    public ApiException(ApiError pError, Throwable pCause) {
        // With a null message, the exception text is only the formatted server error.
        this(null, pError, pCause);
    }

    /**
     * Constructs a new exception.
     *
     * @param pMsg
     *            error message
     * @param pError
     *            API server error details
     */
    public ApiException(String pMsg, ApiError pError) {
        this(pMsg, pError, null);
    }

    /**
     * Constructs a new exception.
     *
     * @param pMsg
     *            error message
     * @param pCause
     *            error cause
     */
    public ApiException(String pMsg, Throwable pCause) {
        this(pMsg, null, pCause);
    }

    /**
     * Constructs a new exception.
     *
     * @param pMsg
     *            error message
     * @param pError
     *            API server error details
     * @param pCause
     *            error cause
     */
    public ApiException(String pMsg, ApiError pError, Throwable pCause) {
        super(toErrorMsg(pMsg, pError), pCause);
        mApiError = pError;
    }

    /**
     * Returns the details of the API server error.
     *
     * @return details of the API server error
     */
    public ApiError getApiError() {
        return mApiError;
    }

    /**
     * Both null gives a null message. A message alone is returned as is. An error alone gives only
     * the error text. Both give "msg: ATS API error: ...". An ApiError without an inner Error
     * leaves "msg: " with nothing after it.
     */
    private static String toErrorMsg(String pMsg, ApiError pCause) {
        if (pCause == null) {
            return pMsg;
        }
        return (pMsg == null ? "" : pMsg + ": ")
                + toErrorMsg(pCause);
    }

    private static String toErrorMsg(ApiError pApiError) {
        if (pApiError == null) {
            return "";
        }
        com.valrinex.ats.client.model.Error err = pApiError.getError();
        if (err == null) {
            return "";
        }
        // A null description becomes empty. The type is concatenated as given, so a null type
        // prints "(null)".
        return "ATS API error: " + (err.getDescription() == null ? "" : err.getDescription()) + " (" + err.getType() + ")";
    }
}

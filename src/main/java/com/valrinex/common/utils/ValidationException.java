/*
 * Unchecked exception for failed validation. It can prefix the cause's message with the offending
 * value's class name in snake case, so nested failures read as a path.
 */
package com.valrinex.common.utils;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;

public class ValidationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ValidationException(String pMessage) {
        super(pMessage);
    }

    public ValidationException(String pMessage, Exception pEx) {
        super(pMessage, pEx);
    }

    public ValidationException(Object pValue, Exception pEx) {
        super(message(pValue, pEx), pEx);
    }

    /**
     * "UserFields" becomes "user_fields". When an Item throws "x", the message is "item: x". When
     * that exception then escapes an Order's validate, the message is "order.item: x". With no
     * value, the cause's message is used unchanged, or null when there is no cause.
     */
    private static String message(Object pValue, Exception pEx) {
        if (pValue != null) {
            String fieldName = PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES
                    .nameForField(null, null, pValue.getClass().getSimpleName());
            if (pEx instanceof ValidationException) {
                return fieldName + "." + pEx.getMessage();
            }

            return fieldName + ": " + pEx.getMessage();
        } else {
            return pEx == null ? null : pEx.getMessage();
        }
    }
}

package com.calrozo.myutillibrary.otherUtils;

public class MyTextUtils {

    /**
     * The exception's message, or its class name when it has none.
     */
    public static String getErrorMessageFromException(Exception e) {
        String message = e.getLocalizedMessage();
        // The simple name, e.g. "IOException", without the package.
        return message != null ? message : e.getClass().getSimpleName();
    }
}

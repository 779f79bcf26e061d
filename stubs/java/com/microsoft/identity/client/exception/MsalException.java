// Stand-in for MSAL (Microsoft Authentication Library, com.microsoft.identity.client), which can't
// be had here: the error every MSAL callback reports. Only the members the app calls.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    private final String errorCode;

    public MsalException(String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}

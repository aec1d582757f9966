/*
 * Copies the HTTP status, PassMarket error code and message out of a BaseResponse once, when
 * built, so a caller can read a response's outcome on its own without the rest of it.
 */
package com.selbetia.passconnect.api;

import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;

/**
 * The outcome part of a response: HTTP status, PassMarket error code and message.
 */
public final class PMStatus {
    private final HttpStatusCode mHttpStatusCode;
    private final PMTypes.ErrorType mErrorCode;
    private final String mMessage;

    /**
     * Package-private, so only classes in this package can build a status, from a response they
     * already hold.
     */
    PMStatus(BaseResponse response) {
        mHttpStatusCode = response.getStatusCode();
        mErrorCode = response.getErrorCode();
        mMessage = response.getMessage();
    }

    public HttpStatusCode getHttpStatusCode() { return mHttpStatusCode; }
    public PMTypes.ErrorType getErrorCode() { return mErrorCode; }
    public String getMessage() { return mMessage; }
}

package com.selbetia.passconnect.domainobjects;

/**
 * The device web service's answer: its HTTP status code, 0 when no answer came.
 */
public class WebServiceResponse {
    private final int mStatusCode;

    public WebServiceResponse(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}

package com.selbetia.passconnect.api;

import com.selbetia.toolkit.network.iM3HttpResponse;

/**
 * A failed API call: the HTTP response that failed it. A call that reached no server carries a
 * response with status NO_CONNECTION.
 */
public class PMError {
    private final iM3HttpResponse mHttpResponse;

    public PMError(iM3HttpResponse httpResponse) {
        mHttpResponse = httpResponse;
    }

    public iM3HttpResponse getHttpResponse() {
        return mHttpResponse;
    }
}

/*
 * Base type for the response classes in this package. It holds three values: an HTTP status that
 * the caller sets after the request, and an error code and message that only Gson's reflective
 * parsing can fill. It also gives each subclass a Gson built with this package's own type adapter
 * factory and field naming strategy.
 */
package com.selbetia.passconnect.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.toolkit.network.iM3HttpResponse;

/**
 * @hide
 */
@SuppressWarnings("unused")
abstract class BaseResponse {
    private HttpStatusCode mHttpStatusCode;

    private PMTypes.ErrorType mErrorCode;
    private String mMessage;

    public HttpStatusCode getStatusCode() { return mHttpStatusCode; }
    public PMTypes.ErrorType getErrorCode() { return mErrorCode; }

    /**
     * The message is reported only when an error code was parsed. With no error code this returns
     * null even if a message was present.
     */
    public String getMessage() { return (mErrorCode != null) ? mMessage : null; }

    public PMStatus getStatus() { return new PMStatus(this); }


    public void setHttpStatusCode(iM3HttpResponse.iM3HttpStatus statusCode) {
        mHttpStatusCode = HttpStatusCode.getByStatusCode(statusCode);
    }

    /**
     * A new Gson is built on every call, so every fromJson in the subclasses pays for the builder
     * setup.
     */
    protected static Gson getGson() {
        return new GsonBuilder()
                .registerTypeAdapterFactory(new PMTypeAdapterFactory())
                .setFieldNamingStrategy(new PMFieldNamingStrategy())
                .create();
    }
}

package com.selbetia.passconnect.webservices;

import com.selbetia.passconnect.domainobjects.WebServiceRequest;
import com.selbetia.passconnect.domainobjects.WebServiceResponse;
import com.selbetia.toolkit.network.ContentType;
import com.selbetia.toolkit.network.iM3HttpClient;
import com.selbetia.toolkit.network.iM3HttpResponse;
import com.selbetia.toolkit.utils.iM3Logger;

import java.util.HashMap;

/**
 * The device web service, which sends pushes to registered devices. Calls are synchronous: make
 * them off the main thread.
 */
public final class WebServices {

    private WebServices() {
    }

    /** Registers the device for push: POST of the request as JSON to the request's URL + "register". */
    public static WebServiceResponse registerDevice(WebServiceRequest request) {
        return post(request.getUrl() + "register", request);
    }

    /** Stops push for the device: POST of the request as JSON to the request's URL + "unregister". */
    public static WebServiceResponse unregisterDevice(WebServiceRequest request) {
        return post(request.getUrl() + "unregister", request);
    }

    private static WebServiceResponse post(String url, WebServiceRequest request) {
        iM3HttpResponse response = iM3HttpClient.post(url, request.toJson(), ContentType.JSON, new HashMap<String, String>());
        int statusCode = (response.getStatusCode() != null) ? response.getStatusCode().getCode() : 0;
        iM3Logger.debug(url + " answered " + statusCode);
        return new WebServiceResponse(statusCode);
    }
}

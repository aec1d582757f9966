package com.selbetia.passconnect.utils;

import android.text.TextUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

import java.io.IOException;

/** Plain HTTP requests outside the PassMarket API, such as resolving short links */
public final class NetHelper {

    private NetHelper() {
    }

    /**
     * GETs the URL without following redirects, so a redirect's Location header can be read. The
     * body is read into memory. When the system property "passconnect.server" is set, the
     * request goes to that origin with the URL's path and query.
     */
    public static HttpResponse getResponse(String url) throws IOException {
        String server = System.getProperty("passconnect.server");
        if (!TextUtils.isEmpty(server)) {
            url = url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", server.replaceAll("/+$", ""));
        }
        try (CloseableHttpClient client = HttpClientBuilder.create().disableRedirectHandling().build()) {
            HttpResponse response = client.execute(new HttpGet(url));
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        }
    }
}

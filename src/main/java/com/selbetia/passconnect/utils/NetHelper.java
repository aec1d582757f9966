package com.selbetia.passconnect.utils;

import com.selbetia.toolkit.network.iM3HttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/** Plain HTTP requests outside the PassMarket API, such as resolving short links */
public final class NetHelper {

    private NetHelper() {
    }

    /**
     * GETs the URL without following redirects and answers its status and headers, so a
     * redirect's Location header can be read. The toolkit's iM3HttpClient.target applies the
     * passconnect.server setting.
     */
    public static HttpResponse getResponse(String url) throws IOException {
        // HttpURLConnection rather than HttpClient: Android's own copies of HttpClient's old SSL
        // classes shadow the library's
        HttpURLConnection connection = (HttpURLConnection) new URL(iM3HttpClient.target(url)).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, connection.getResponseCode(), connection.getResponseMessage());
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    for (String value : header.getValue()) {
                        response.addHeader(header.getKey(), value);
                    }
                }
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }
}

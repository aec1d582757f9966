// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.network;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Synchronous HTTP calls over Apache HttpClient. Redirects are not followed: a 302 reaches the
 * caller as FOUND. When the system property {@code passconnect.server} is set (for example
 * {@code http://127.0.0.1:8085}), every request goes to that origin, keeping its path and query.
 * A call that gets no answer returns a response with status NO_CONNECTION and a null body.
 */
public final class iM3HttpClient {

    /** The HTTP library the client runs on. */
    public enum Adapter { APACHE }

    private static int sConnectionTimeout = 30000;
    private static CloseableHttpClient sClient;

    private iM3HttpClient() {
    }

    /**
     * Chooses the HTTP library; the client is (re)built with the current settings.
     */
    public static synchronized void init(Adapter adapter) {
        sClient = null;
    }

    /**
     * Sets how long a call waits to connect, in milliseconds.
     */
    public static synchronized void setConnectionTimeout(int millis) {
        sConnectionTimeout = millis;
        sClient = null;
    }

    public static iM3HttpResponse get(String url, ContentType type, Map<String, String> headers) {
        return execute(new HttpGet(target(url)), null, type, headers);
    }

    /**
     * A GET without a content type, with only the given headers.
     */
    public static iM3HttpResponse get(String url, Map<String, String> headers) {
        return execute(new HttpGet(target(url)), null, null, headers);
    }

    public static iM3HttpResponse post(String url, String body, ContentType type, Map<String, String> headers) {
        return execute(new HttpPost(target(url)), body, type, headers);
    }

    public static iM3HttpResponse put(String url, String body, ContentType type, Map<String, String> headers) {
        return execute(new HttpPut(target(url)), body, type, headers);
    }

    public static iM3HttpResponse delete(String url, ContentType type, Map<String, String> headers) {
        return execute(new HttpDelete(target(url)), null, type, headers);
    }

    /**
     * The URL to call: the given one, or its path and query on the {@code passconnect.server} origin.
     */
    public static String target(String url) {
        String origin = System.getProperty("passconnect.server");
        if (origin == null || origin.isEmpty()) {
            return url;
        }
        if (origin.endsWith("/")) {
            origin = origin.substring(0, origin.length() - 1);
        }
        return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", origin);
    }

    private static synchronized CloseableHttpClient client() {
        if (sClient == null) {
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(sConnectionTimeout)
                    .setConnectionRequestTimeout(sConnectionTimeout)
                    .build();
            // Android's own copies of HttpClient's old SSL classes shadow the library's, so TLS
            // goes through the platform's socket factory instead of SSLConnectionSocketFactory.
            PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.INSTANCE)
                            .register("https", new TlsSocketFactory())
                            .build());
            sClient = HttpClientBuilder.create()
                    .setConnectionManager(connections)
                    .disableRedirectHandling()
                    .setDefaultRequestConfig(config)
                    .build();
        }
        return sClient;
    }

    private static iM3HttpResponse execute(HttpRequestBase request, String body, ContentType type,
                                           Map<String, String> headers) {
        if (type != null) {
            request.setHeader("Accept", type.mMimeType);
        }
        if (body != null && request instanceof HttpEntityEnclosingRequestBase) {
            StringEntity entity = new StringEntity(body, StandardCharsets.UTF_8);
            entity.setContentType((type != null ? type.mMimeType : "text/plain") + "; charset=UTF-8");
            ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        try {
            HttpResponse response = client().execute(request);
            HttpEntity entity = response.getEntity();
            String text = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : null;
            return new iM3HttpResponse(iM3HttpResponse.iM3HttpStatus.getByCode(response.getStatusLine().getStatusCode()), text);
        } catch (IOException e) {
            return new iM3HttpResponse(iM3HttpResponse.iM3HttpStatus.NO_CONNECTION, null);
        } finally {
            request.releaseConnection();
        }
    }

    /**
     * TLS over the platform's socket factory; JSSE checks the host name.
     */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                                    InetSocketAddress local, HttpContext context) throws IOException {
            Socket plain = PlainConnectionSocketFactory.INSTANCE.connectSocket(timeout, socket, host, remote, local, context);
            return createLayeredSocket(plain, host.getHostName(), remote.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters params = ssl.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            ssl.startHandshake();
            return ssl;
        }
    }
}

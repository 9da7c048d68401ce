/*
 * Wraps an Apache HttpClient so that callers can send GET, PUT, POST, DELETE and other requests
 * and get back text, bytes, files or JSON mapped to objects. Each request is built by a newX
 * helper or by executeMethod, which resolves relative URLs against the base URL and then applies
 * the default headers, timeouts and proxy through applyDefaults. execute and executeChecked send
 * the request and turn error statuses into typed exceptions: an expired session, Salesforce API
 * errors or a generic HTTP error. executeMethod is the exception, returning error statuses as a
 * result. Methods that read a body release the response in a finally block so the pooled
 * connection can be reused. A shared static instance can be swapped out with reset.
 */
package com.raldefen.realfire.internal.restclient;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.exception.SfdcError;
import com.raldefen.realfire.internal.connection.ConnectionException;
import com.raldefen.realfire.internal.connection.RequestTimeoutException;
import com.raldefen.realfire.internal.connection.SessionExpiredException;
import com.raldefen.realfire.internal.connection.api.SfdcApiException;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.restclient.model.HttpMethod;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.preferences.ProxyProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.config.RequestConfig.Builder;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

public class RestClient {

    private static final Logger2 logger = new Logger2(RestClient.class.getName());

    /**
     * Shared client built with no base URL and only the default Content-type header; reset
     * replaces it with a new one, and construction reads the timeout, proxy and certificate
     * preferences again.
     */
    public static RestClient instance = new RestClient();

    /**
     * Each instance owns its own client and its own connection pool, created in the constructor.
     */
    private HttpClient httpClient;
    private String baseUrl;
    /**
     * Default headers that applyDefaults adds to every request it builds; setHeaders may replace
     * this map, including with null.
     */
    private Map<String, String> headers;
    /**
     * When true, applyDefaults gives each request connect, pool-wait and read timeouts from the
     * current preferences, converted from seconds to milliseconds.
     */
    private boolean applyTimeouts = true;
    private JsonMapper jsonMapper = JsonMapper.INSTANCE;
    /**
     * Encodes outgoing JSON in serialize and decodes incoming text in getObject; the other JSON
     * paths bypass it.
     */
    private final ResponseTransformer textTransformer = ResponseTransformer.INSTANCE;

    public RestClient() {
        this(null, null);
    }

    public RestClient(String baseUrl, Map<String, String> headers) {
        this(baseUrl, headers, false);
    }

    public RestClient(String baseUrl, Map<String, String> headers, boolean followRedirects) {
        // Preference values are in seconds and HttpClient expects milliseconds, so 30 seconds
        // becomes 30000.
        this(baseUrl, headers, Preferences.getConnectionTimeoutSecs() * 1000,
                Preferences.getReadTimeoutSecs() * 1000, followRedirects);
    }

    public RestClient(String baseUrl, Map<String, String> headers, int connectTimeout, int readTimeout) {
        this(baseUrl, headers, connectTimeout, readTimeout, false);
    }

    public RestClient(String baseUrl,
                      Map<String, String> headers,
                      int connectTimeout,
                      int readTimeout,
                      boolean followRedirects) {

        this.baseUrl = baseUrl;
        this.headers = headers;
        // A null map is replaced so the Content-type default can be added; a map that is passed in
        // is changed in place.
        if (this.headers == null) {
            this.headers = new HashMap<>();
        }
        // The key lookup is case-sensitive, so only a header spelled exactly "Content-type" stops
        // the JSON default from being added.
        if (!this.headers.containsKey("Content-type")) {
            this.headers.put("Content-type", "application/json;charset=UTF-8");
        }

        HttpClientBuilder httpbuilder = HttpClients.custom();

        // The wait for a free pooled connection uses the same limit as the connect timeout.
        RequestConfig.Builder cfbuilder = RequestConfig.custom()
            .setConnectionRequestTimeout(connectTimeout)
            .setConnectTimeout(connectTimeout)
            .setSocketTimeout(readTimeout);

        if (followRedirects) {
            // Without this, HttpClient's default strategy follows redirects only for GET and HEAD;
            // the lax strategy also follows them for POST and DELETE.
            httpbuilder.setRedirectStrategy(new LaxRedirectStrategy());
        }

        applyProxy(cfbuilder);

        httpClient = httpbuilder
            .setDefaultRequestConfig(cfbuilder.build())
            .setConnectionManager(createConnectionManager())
            .setKeepAliveStrategy(new KeepAliveStrategy())
            .build();

    }

    private void applyProxy(Builder cfbuilder) {
        // Proxy settings are read again on each call; a null result means requests go direct.
        NetworkConfig nc = ProxyProvider.INSTANCE.getProxyInfo();
        if (nc != null) {
            HttpHost host = new HttpHost(nc.getProxyHost(), nc.getProxyPort(), "http");
            cfbuilder.setProxy(host);
            if (StringUtils.isNotBlank(nc.getProxyUsername())) {
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(
                    new AuthScope(nc.getProxyHost(), nc.getProxyPort()),
                    new UsernamePasswordCredentials(nc.getProxyUsername(), nc.getProxyPassword()));
            }
        }
    }

    private PoolingHttpClientConnectionManager createConnectionManager() {
        // The pool allows 100 connections in total and also 100 per route, so a single host can
        // use the whole pool.
        PoolingHttpClientConnectionManager connectionManager =
            new PoolingHttpClientConnectionManager();

        // The user preference explicitly asks to skip certificate and host name validation
        if (Preferences.isIgnoreCertErrors()) {
            SSLContext sslContext = null;
            try {
                // This trust strategy accepts every certificate chain.
                sslContext = new SSLContextBuilder().loadTrustMaterial(null, (certificate, authType) -> {
                    return true;
                }).build();
            } catch (Exception e) {
            }

            // A custom registry replaces the default one, so both the plain "http" and the "https"
            // schemes must be registered here.
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                .<ConnectionSocketFactory> create()
                .register("http", PlainConnectionSocketFactory.INSTANCE)
                .register("https", new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
                .build();

            connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        }

        connectionManager.setMaxTotal(100);
        connectionManager.setDefaultMaxPerRoute(100);
        connectionManager.setDefaultSocketConfig(createSocketConfig());
        connectionManager.setDefaultConnectionConfig(createConnectionConfig());

        return connectionManager;

    }

    /**
     * Disables Nagle's algorithm so small requests go out at once, and turns on TCP keep-alive
     * probes.
     */
    private SocketConfig createSocketConfig() {
        return SocketConfig.custom().setTcpNoDelay(true).setSoKeepAlive(true).build();
    }

    private ConnectionConfig createConnectionConfig() {
        return ConnectionConfig.custom().setCharset(Charset.forName("UTF-8")).build();
    }

    /**
     * The headers here are added alongside any default header of the same name rather than
     * replacing it. Each value must be a String or a JsonSerializable that is sent as JSON. The
     * response is not released, so the caller must read it and then call releaseResponse.
     */
    public HttpResponse executeGet(String url, Map<String, Object> headers) {
        long start = System.currentTimeMillis();
        HttpGet method = newGet(url);
        if (headers != null) {
            for (String header : headers.keySet()) {
                if (headers.get(header) instanceof String) {
                    method.addHeader(header, (String) headers.get(header));
                } else {
                    method.addHeader(header, jsonMapper.toJson((JsonSerializable) headers.get(header)));
                }
            }
        }
        HttpResponse response = null;
        try {
            response = execute(method);
        } catch (ConnectionException e) {
            throw e;
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        }

        return response;
    }

    /**
     * Returns null when the response has no entity; otherwise it reads the whole stream as UTF-8,
     * whatever charset the response declares.
     */
    public String readBody(HttpResponse response) {
        if (response.getEntity() == null) {
            return null;
        }

        try {
            return IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8.toString());
        } catch (Exception e) {
            throw new SystemException("Exception while reading the contents of the "
                + "http response", e);
        }
    }

    /**
     * Same rules as readBody but returns raw bytes: null when there is no entity, and read
     * failures become SystemException.
     */
    public byte[] readBytes(HttpResponse response) {
        if (response.getEntity() == null) {
            return null;
        }
        try {
            return IOUtils.toByteArray(response.getEntity().getContent());
        } catch (Exception e) {
            throw new SystemException("Exception while reading the contents of the "
                + "http response", e);
        }
    }

    public <T> T fetchObject(String url, Class<T> clazz) {
        return fetchObjectWith(url, null, clazz);
    }

    /**
     * GETs the URL and maps the body straight through jsonMapper, without the transformer decoding
     * that getObject applies.
     */
    public <T> T fetchObjectWith(String url, Map<String, Object> headers, Class<T> clazz) {
        String json = getBody(url, headers);
        return jsonMapper.toObject(json, clazz);
    }

    public <T> List<T> getList(String url, Map<String, Object> headers, Class<T> clazz) {
        String json = getBody(url, headers);
        return jsonMapper.toList(json, clazz);
    }

    public String getText(String url) {
        return getBody(url, null);
    }

    public String putBytes(String url, byte[] bytes) {
        return putBytesWith(url, null, bytes);
    }

    /**
     * Sends the bytes as the PUT body with the default headers, including Content-type; the
     * response body is returned and the response is then released.
     */
    public String putBytesWith(String url, Map<String, Object> headers, byte[] bytes) {
        HttpResponse response = null;
        HttpPut method = newPut(url);

        method.setEntity(new ByteArrayEntity(bytes));

        try {
            response = execute(method);
            return readBody(response);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        } finally {
            releaseResponse(response);
        }
    }

    /**
     * The finally block releases the response even when reading the body throws.
     */
    public String getBody(String url, Map<String, Object> headers) {
        HttpResponse response = null;

        try {
            response = executeGet(url, headers);
            return readBody(response);
        } finally {
            releaseResponse(response);
        }
    }

    /**
     * Consuming the rest of the entity is what lets the pooled connection go back to the pool for
     * reuse; IO errors during this are ignored.
     */
    public void releaseResponse(HttpResponse response) {
        if (response != null) {
            try {
                EntityUtils.consume(response.getEntity());
            } catch (IOException e) {
            }
        }
    }

    /**
     * The entity is serialized by jsonMapper in postWithHeaders, not by serialize, and the reply
     * is parsed without transformer decoding.
     */
    public <T> T postForObject(String url, JsonSerializable entity, Class<T> clazz) {
        return jsonMapper.toObject(postJson(url, entity), clazz);
    }

    public String postJson(String url, JsonSerializable entity) {
        return postBody(url, entity);
    }

    /**
     * serialize produces a String, so postWithHeaders sends it as-is; the reply is decoded by the
     * transformer in getObject before mapping.
     */
    public <T> T postAndParse(String url, JsonSerializable entity, Class<T> expectedType) {
        String json = postBody(url, serialize(entity));
        return getObject(json, expectedType);
    }

    public <T> T postObjectAs(String url, Object entity, Class<T> expectedType) {
        String json = postBody(url, serialize(entity));
        return getObject(json, expectedType);
    }


    public String postBody(String url, Object entity) {
        return postWithHeaders(url, null, entity);
    }

    /**
     * Removing the header first means a caller's value replaces a default of the same name, such
     * as Content-type. Values follow the same String or JsonSerializable rule as executeGet.
     */
    public String postWithHeaders(String url, Map<String, Object> headers, Object entity) {

        HttpResponse response = null;

        HttpPost method = newPost(url);
        if (headers != null) {
            for (String header : headers.keySet()) {
                method.removeHeaders(header);
                if (headers.get(header) instanceof String) {
                    method.addHeader(header, (String) headers.get(header));
                } else {
                    method.addHeader(header, jsonMapper.toJson((JsonSerializable) headers.get(header)));
                }
            }
        }

        // A String body is sent unchanged and any other object is converted to JSON, both in
        // UTF-8; a null entity sends no body.
        if (entity != null) {
            if (entity instanceof String) {
                method.setEntity(new StringEntity((String) entity, StandardCharsets.UTF_8.toString()));
            } else {
                method.setEntity(new StringEntity(jsonMapper.toJsonUnchecked(entity), StandardCharsets.UTF_8.toString()));
            }
        }

        try {
            response = execute(method);
            return readBody(response);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        } finally {
            releaseResponse(response);
        }
    }

    private HttpResponse execute(HttpRequestBase method) {
        return executeChecked(method, true);
    }

    /**
     * Any status above 299 counts as a failure, including 3xx responses when redirects are not
     * followed. The body is checked in a fixed order: first for an expired session, then for a
     * Salesforce error list, and only then does it fall back to HttpErrorException. When
     * throwFailure is false, the response is returned whatever its status.
     */
    private HttpResponse executeChecked(HttpRequestBase method, boolean throwFailure) {
        long start = System.currentTimeMillis();
        HttpResponse response = null;
        try {
            response = httpClient.execute(method);
            if (throwFailure && response.getStatusLine().getStatusCode() > 299) {
                String errBody = readBody(response);
                // The session check comes first so that an expired session surfaces as
                // SessionExpiredException rather than as a generic API error.
                if (errBody != null && errBody.contains("INVALID_SESSION_ID")) {
                    throw new SessionExpiredException(errBody);
                }
                if (errBody != null && errBody.contains("errorCode")) {
                    // The body is parsed as a list of Salesforce errors; the exception carries the
                    // first error's code and all the messages joined, so messages "A" and "B"
                    // become "A, B".
                    List<SfdcError> errors = jsonMapper.toList(errBody, SfdcError.class);
                    String msg = errors.stream().map(e -> e.getMessage()).collect(Collectors.joining(", "));
                    logger.error("Error while making sfdc request to " + method.getURI() + " " + msg);
                    throw new SfdcApiException(errors.get(0).getErrorCode(), msg);
                }
                throw new HttpErrorException(response.getStatusLine().toString() + " " + errBody)
                    .withBody(errBody).withStatusCode(response.getStatusLine().getStatusCode()).withUrl(method.getURI().toString());
            }
        } catch (ConnectTimeoutException e) {
            throw new RequestTimeoutException("Request timed out", e);
        } catch (ConnectionException e) {
            throw e;
        } catch (SessionExpiredException e) {
            throw e;
        } catch (UnknownHostException | SocketException | SSLHandshakeException e) {
            throw new BusinessException(
                "Could not connect to Server [" + method.getURI() + "] due to error ["
                    + e.toString() + "]. Please check your internet connection and/or proxy settings and try again.",
                e);
        } catch (HttpErrorException e) {
            throw e;
        } catch (SfdcApiException e) {
            throw e;
        } catch (Throwable t) {
            throw SysEx.handle(t);
        }

        return response;
    }

    /**
     * execute throws on an error status before the file is opened, so a failed request never
     * creates or truncates the output file. A successful body overwrites any existing file.
     */
    public void downloadFile(String url, String outputFile) {
        HttpResponse response = null;
        HttpGet method = newGet(url);
        try {
            response = execute(method);
            File file = new File(outputFile);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                IOUtils.copy(response.getEntity().getContent(), out);
            }
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        } finally {
            releaseResponse(response);
        }
    }

    private String resolveUrl(String url) {
        url = url.trim();
        if (!url.startsWith("http")) {
            url = Dtils.isBlank(baseUrl) ? url : baseUrl + url;
        }
        return url;
    }

    private HttpGet newGet(String url) {
        // The casts hold because applyDefaults returns the same request object it was given.
        return (HttpGet) applyDefaults(new HttpGet(resolveUrl(url)));
    }

    private HttpPost newPost(String url) {
        return (HttpPost) applyDefaults(new HttpPost(resolveUrl(url)));
    }

    private HttpDelete newDelete(String url) {
        return (HttpDelete) applyDefaults(new HttpDelete(resolveUrl(url)));
    }

    private HttpPut newPut(String url) {
        return (HttpPut) applyDefaults(new HttpPut(resolveUrl(url)));
    }

    /**
     * Adds the default headers and sets a request-level config. In HttpClient, a request-level
     * config replaces the client's default config for that request, which is why the proxy is
     * applied again here.
     */
    private HttpRequestBase applyDefaults(HttpRequestBase request) {
        if (headers != null) {
            for (String header : headers.keySet()) {
                request.addHeader(header, headers.get(header));
            }
        }

        Builder cfbuilder = RequestConfig.custom();
        if (applyTimeouts) {
            cfbuilder.setConnectTimeout(Preferences.getConnectionTimeoutSecs() * 1000)
                .setConnectionRequestTimeout(Preferences.getConnectionTimeoutSecs() * 1000)
                .setSocketTimeout(Preferences.getReadTimeoutSecs() * 1000).build();
        }

        applyProxy(cfbuilder);
        request.setConfig(cfbuilder.build());

        return request;
    }

    /**
     * The text is decoded before the type check; a null expectedType gives null, without parsing.
     */
    public <T> T getObject(String entity, Class<T> expectedType) {
        entity = this.textTransformer.decode(entity);
        if (expectedType == null) {
            return null;
        }
        return jsonMapper.toObject(entity, expectedType);
    }

    private String serialize(Object entity) {
        return this.textTransformer.encode(jsonMapper.toJsonUnchecked(entity));
    }



    /**
     * Affects only requests built after the call, because the timeouts are read in applyDefaults.
     */
    public RestClient setApplyTimeouts(boolean applyTimeouts) {
        this.applyTimeouts = applyTimeouts;
        return this;
    }

    /**
     * Code holding a reference to the old instance keeps using it.
     */
    public static void reset() {
        instance = new RestClient();
    }

    public HttpResult executeMethod(HttpMethod method,
                                    Map<String, Object> headers, String url, String body) {

        url = resolveUrl(url);
        HttpRequestBase req = null;
        switch (method) {
            case GET:
                req = new HttpGet(url);
                break;
            case POST:
                req = new HttpPost(url);
                break;
            case PATCH:
                req = new HttpPatch(url);
                break;
            case PUT:
                req = new HttpPut(url);
                break;
            case HEAD:
                req = new HttpHead(url);
                break;
            case OPTIONS:
                req = new HttpOptions(url);
                break;
            case DELETE:
                req = new HttpDelete(url);
                break;
            case UNKNOWN:
                throw new UnsupportedOperationException("Unsupported http method " + method);
            default:
                break;
        }

        // Only POST, PATCH and PUT can carry a body, and a blank body is not attached.
        if (req instanceof HttpEntityEnclosingRequestBase && StringUtils.isNotBlank(body)) {
            ((HttpEntityEnclosingRequestBase) req).setEntity(toEntity(body));
        }

        // Caller headers are added before applyDefaults, so the default headers are added after
        // them and same-named headers from both sources are kept.
        if (headers != null) {
            for (String key : headers.keySet()) {
                req.addHeader(new BasicHeader(key, TypeUtils.toString(headers.get(key))));
            }
        }

        // Error statuses are returned to the caller instead of being thrown
        HttpResponse resp = executeChecked(applyDefaults(req), false);
        HttpResult result = new HttpResult();
        result.setStatusLine(resp.getStatusLine().toString());
        result.setReasonPhrase(resp.getStatusLine().getReasonPhrase());
        result.setStatusCode(resp.getStatusLine().getStatusCode());
        result.setHeaders(extractHeaders(resp));
        result.setBody(readBytes(resp));
        // An unauthorized status whose body contains INVALID_SESSION_ID is the one error turned
        // into an exception here, as SessionExpiredException.
        if (result.getStatusCode() == 401
            && new String(result.getBody(), StandardCharsets.UTF_8).contains("INVALID_SESSION_ID")) {
            throw new SessionExpiredException();
        }
        return result;
    }

    /**
     * When a header name repeats, put overwrites the earlier value, so only the last value of that
     * name is kept.
     */
    private Map<String, String> extractHeaders(HttpResponse resp) {
        Map<String, String> headers = new HashMap<>();
        Header[] allHeaders = resp.getAllHeaders();
        if (allHeaders != null && allHeaders.length > 0) {
            for (Header header : allHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
        return headers;
    }

    /**
     * Unlike postWithHeaders, this uses StringEntity's default content type and charset rather
     * than UTF-8.
     */
    private HttpEntity toEntity(String body) {
        try {
            return new StringEntity(body);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * No Content-type default is added to the new map, and null is allowed because applyDefaults
     * skips a null map.
     */
    public RestClient setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }


    /**
     * Works like postWithHeaders with no body: caller headers replace same-named defaults, and the
     * response is released after its body is read.
     */
    public String deleteText(String url, Map<String, Object> headers) {
        HttpResponse response = null;

        HttpDelete method = newDelete(url);
        if (headers != null) {
            for (String header : headers.keySet()) {
                method.removeHeaders(header);
                if (headers.get(header) instanceof String) {
                    method.addHeader(header, (String) headers.get(header));
                } else {
                    method.addHeader(header, jsonMapper.toJson((JsonSerializable) headers.get(header)));
                }
            }
        }

        try {
            response = execute(method);
            return readBody(response);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        } finally {
            releaseResponse(response);
        }
    }
}

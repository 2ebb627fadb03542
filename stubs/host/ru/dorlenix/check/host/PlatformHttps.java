/*
 * Stand-in for the phone's platform HttpsURLConnection (Android builds it on OkHttp). The host
 * JVM's own one drops the body of a 401 reply when the request was sent in fixed-length streaming
 * mode, as AuthClient sends it, so a wrong password or a revoked session would read as an invalid
 * reply. install() makes https: URLs of this JVM open this OkHttp-backed connection instead; it
 * covers what the app's callers use (request properties, timeouts, redirects off, one body, status,
 * headers, input and error streams).
 */
package ru.dorlenix.check.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class PlatformHttps extends HttpsURLConnection {
  private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
  private Response response;
  private byte[] body;

  private PlatformHttps(URL url) { super(url); }

  /** Makes this JVM open https: URLs with this class (once per JVM; later calls keep the first). */
  public static void install() {
    try {
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override protected URLConnection openConnection(URL url) { return new PlatformHttps(url); }
      });
    } catch (Error alreadyInstalled) {
      // Another Robolectric sandbox of this JVM installed it.
    }
  }

  @Override public OutputStream getOutputStream() { return sent; }

  @Override public void connect() throws IOException {
    if (response != null) return;
    Request.Builder request = new Request.Builder().url(url.toString());
    for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
      for (String value : header.getValue()) request.addHeader(header.getKey(), value);
    }
    request.method(method, getDoOutput() ? RequestBody.create(sent.toByteArray(), null) : null);
    // Built per connection, so that it trusts the javax.net.ssl.trustStore set at that time.
    OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(false)
        .followRedirects(getInstanceFollowRedirects())
        .followSslRedirects(getInstanceFollowRedirects())
        .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
        .readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS).build();
    try (Response reply = client.newCall(request.build()).execute()) {
      body = reply.body().bytes();
      response = reply;
      responseCode = reply.code();
      connected = true;
    }
  }

  @Override public int getResponseCode() throws IOException { connect(); return responseCode; }

  @Override public InputStream getInputStream() throws IOException {
    connect();
    if (responseCode >= 400) throw new FileNotFoundException(url.toString());
    return new ByteArrayInputStream(body);
  }

  @Override public InputStream getErrorStream() {
    return response == null || responseCode < 400 ? null : new ByteArrayInputStream(body);
  }

  @Override public String getHeaderField(String name) { return response == null ? null : response.header(name); }

  @Override public void disconnect() { }

  @Override public boolean usingProxy() { return false; }

  @Override public String getCipherSuite() { return response.handshake().cipherSuite().javaName(); }

  @Override public Certificate[] getLocalCertificates() {
    return response.handshake().localCertificates().toArray(new Certificate[0]);
  }

  @Override public Certificate[] getServerCertificates() {
    return response.handshake().peerCertificates().toArray(new Certificate[0]);
  }
}

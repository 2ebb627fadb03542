package ru.dorlenix.check;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/// Per-attempt request tracing driven by OkHttp's per-call listener callbacks.
final class HttpTrace extends EventListener {
    /// Sink for finished trace lines.
    interface Log {
        /// Records one finished trace line.
        void record(String line);
    }

    /// Matches the known API route family without per-request identifiers.
    static boolean knownPath(final String path) {
        // matches() needs the whole path to match. An operation id must be exactly 32 lowercase
        // hex digits.
        return path.equals("/capabilities") || path.equals("/vehicle/profile")
                || path.equals("/operations") || path.equals("/operations/current")
                || path.matches("/operations/[0-9a-f]{32}(/events|/cancel)?");
    }

    /// Returns true only for a GET on a known route that is not a cancel.
    static boolean safeGet(final String method, final String path) {
        // The query is stripped before matching, so "/operations?x=1" counts as "/operations". A
        // GET to ".../cancel" still counts as unsafe.
        final String name = path.split("\\?", 2)[0];
        return method.equals("GET") && knownPath(name) && !name.endsWith("/cancel");
    }

    /// Request identifier.
    final String id;
    /// Attempt number.
    final int attempt;
    /// HTTP method.
    final String method;
    /// Scheme, host and port of the server.
    final String server;
    /// Known route, or "other"; never the query string.
    final String path;
    /// Updated at every phase edge so connect, TLS, request, response-headers and body failures
    /// remain distinct.
    volatile String stage = "connect";
    /// Status of the received response headers, or null before they arrive.
    volatile Integer status;
    /// Creation time of this trace.
    final long started = System.nanoTime();

    /// Captures request metadata.
    HttpTrace(final String id, final int attempt, final Request request) {
        this.id = id;
        this.attempt = attempt;
        method = request.method();
        final HttpUrl url = request.url();
        final String host = url.host();
        server = url.scheme() + "://" + (host.contains(":") ? "[" + host + "]" : host) + ":"
                + url.port();
        final String full = url.encodedPath();
        final int v1 = full.lastIndexOf("/v1/");
        // The slash is kept: "/api/v1/operations/current" gives "/operations/current". A path
        // without "/v1/" is matched as a whole.
        final String route = v1 < 0 ? full : full.substring(v1 + 3);
        // Unknown routes log as "other", so ids and queries outside the known family never reach
        // the log.
        path = knownPath(route) ? route : "other";
    }

    @Override public void connectStart(final Call call, final InetSocketAddress a, final Proxy p) {
        stage = "connect";
    }

    @Override public void secureConnectStart(final Call call) { stage = "tls"; }

    /**
     * After TLS the stage falls back to connect until request headers start.
     */
    @Override public void secureConnectEnd(final Call call, final Handshake h) { stage = "connect"; }

    @Override public void requestHeadersStart(final Call call) { stage = "request_headers"; }

    @Override public void requestHeadersEnd(final Call call, final Request request) {
        // A body-less request has no body phase to occupy.
        stage = request.body() == null ? "response_headers" : "request_body";
    }

    @Override public void requestBodyStart(final Call call) { stage = "request_body"; }

    @Override public void requestBodyEnd(final Call call, final long byteCount) {
        stage = "response_headers";
    }

    /// Keeps a request-body failure as such and labels every other request failure as a
    /// request-header failure.
    @Override public void requestFailed(final Call call, final IOException e) {
        // Failures in the connect, TLS or response phases are also reported as request_headers
        // here.
        if (!stage.equals("request_body")) stage = "request_headers";
    }

    @Override public void responseHeadersStart(final Call call) { stage = "response_headers"; }

    @Override public void responseHeadersEnd(final Call call, final Response response) {
        status = response.code();
        stage = "response_body";
    }

    @Override public void responseBodyStart(final Call call) { stage = "response_body"; }

    /// Recognizes an end of stream before the first status line.  Protocol,
    /// timeout and TLS failures stay distinct from transport EOF.
    boolean beforeHeadersEof(final IOException e) {
        if (e instanceof InterruptedIOException || e instanceof ProtocolException) {
            return false;
        }
        // An SSLException anywhere in the cause chain rules out an EOF diagnosis.
        for (final Throwable cause : causes(e)) if (cause instanceof SSLException) return false;
        // All three conditions are needed: no status yet, waiting for the response headers, and an
        // end-of-stream cause.
        return status == null && stage.equals("response_headers") && unexpectedEnd(e);
    }

    /// True when the cause chain has an EOFException or the failure is a plain IOException with
    /// OkHttp's "unexpected end of stream" message.
    static boolean unexpectedEnd(final Throwable failure) {
        for (final Throwable cause : causes(failure)) {
            if (cause instanceof EOFException) return true;
        }
        // The exact-class test excludes IOException subclasses that carry the same message. A null
        // failure yields false.
        return failure != null && failure.getClass() == IOException.class && failure.getMessage() != null
                && failure.getMessage().startsWith("unexpected end of stream on ");
    }

    /// Returns a bounded acyclic cause chain of at most five entries.
    static List<Throwable> causes(final Throwable failure) {
        final List<Throwable> chain = new ArrayList<>();
        // contains() uses identity for Throwables, so a self-referencing cause ends the walk. A
        // null failure yields an empty list.
        for (Throwable t = failure; t != null && chain.size() < 5 && !chain.contains(t);
                t = t.getCause()) {
            chain.add(t);
        }
        return chain;
    }

    /// Converts the exception class to a token; exception messages stay out.
    static String reason(final Throwable failure) {
        // The order matters: an EOFException-caused failure maps to unexpected_end_of_stream only
        // when it is neither TLS nor interrupted. A non-IO throwable maps to invalid_response.
        if (failure instanceof SSLException) return "tls_failure";
        if (failure instanceof InterruptedIOException) return "timeout_or_interrupted";
        if (unexpectedEnd(failure)) return "unexpected_end_of_stream";
        if (failure instanceof IOException) return "io_failure";
        return failure == null ? "none" : "invalid_response";
    }

    /// Renders one key/value attempt event with its duration and exception class chain.
    String fields(final String event, final String code, final Throwable failure,
            final boolean retry, final long durationNanos) {
        // When failure is null, code must be non-null, or the comparisons throw.
        final String detail = failure != null ? reason(failure)
                : code.equals("OK") ? "ok"
                : code.equals("STARTED") ? "started"
                : code.equals("REQUEST_CANCELLED") ? "cancelled"
                : code.equals("INVALID_RESPONSE") ? "invalid_response"
                : "http_rejected";
        final StringBuilder out = new StringBuilder()
                .append("event=").append(event)
                .append(" request=").append(id)
                .append(" attempt=").append(attempt)
                .append(" method=").append(method)
                .append(" server=").append(server)
                .append(" path=").append(path)
                .append(" stage=").append(stage)
                .append(" duration_ns=").append(Math.max(0L, durationNanos))
                .append(" status=").append(status == null ? "none" : status)
                .append(" code=").append(code)
                .append(" retry=").append(retry)
                .append(" reason=").append(detail);
        final List<Throwable> causes = causes(failure);
        for (int i = 0; i < causes.size(); ++i) {
            // Only class names are logged, at most five, in cause order.
            out.append(i == 0 ? " exception=" : " cause_" + i + "=")
                    .append(causes.get(i).getClass().getName());
        }
        return out.toString();
    }
}

/*
 * Sends authenticated JSON requests to the session's API over OkHttp and returns the parsed reply
 * or throws an AuthException with a short code. Each call gets one time budget, no more than two
 * attempts, and per-attempt trace events through HttpTrace.Log. GET requests are tracked per
 * session so cancelReads can abort them, including ones already in flight. Responses pass through
 * read, which caps the body size, parses JSON and maps error statuses to codes. The
 * noStatusFollowUp interceptor also uses read, for 503 and 421 responses.
 */
package ru.dorlenix.check;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

final class RemoteApi implements RemoteController.Api {
    final OkHttpClient client;
    /**
     * Holds per-session GET tracking; weak keys let an entry go once its session is no longer
     * referenced elsewhere, and every access locks on this map.
     */
    private final Map<AuthSession, Reads> reads = new WeakHashMap<>();
    private final HttpTrace.Log log;

    /**
     * Whatever client is passed in, retries and redirects are switched off here, so one execute is
     * one exchange and a redirect reaches read, which rejects it.
     */
    RemoteApi(OkHttpClient client, HttpTrace.Log log) {
        this.client = client.newBuilder().retryOnConnectionFailure(false)
                .followRedirects(false).followSslRedirects(false).build();
        this.log = log;
    }

    RemoteApi() { this(defaultClient(), fields -> {}); }
    RemoteApi(HttpTrace.Log log) { this(defaultClient(), log); }
    RemoteApi(OkHttpClient client) { this(client, fields -> {}); }

    private static OkHttpClient defaultClient() {
        return new OkHttpClient.Builder()
                .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS).callTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Creates the session's state if absent, so a cancel issued before any read still refuses
     * later GETs; the flag is never cleared in this class. Calls are copied under the lock and
     * cancelled after it is released.
     */
    @Override
    public void cancelReads(AuthSession session) {
        if (session == null) return;
        List<Call> calls;
        synchronized (reads) {
            Reads state = reads.get(session);
            if (state == null) reads.put(session, state = new Reads());
            state.cancelled = true;
            calls = new ArrayList<>(state.calls);
        }
        for (Call call : calls) call.cancel();
    }

    /**
     * Only GET is tracked; for other methods this returns null, and null state makes the
     * cancellation checks depend on thread interruption alone.
     */
    private Reads scope(AuthSession session, String method) {
        if (!method.equals("GET")) return null;
        synchronized (reads) {
            Reads state = reads.get(session);
            if (state == null) reads.put(session, state = new Reads());
            return state;
        }
    }

    /**
     * An interrupted current thread counts as cancelled too.
     */
    private boolean cancelled(Reads state) {
        synchronized (reads) {
            return Thread.currentThread().isInterrupted()
                    || (state != null && state.cancelled);
        }
    }

    /**
     * The check and the add happen under one lock, so a concurrent cancelReads either sets the
     * flag first, and this returns false, or sees the call in its copy.
     */
    private boolean register(Reads state, Call call) {
        synchronized (reads) {
            if (cancelled(state)) return false;
            if (state != null) state.calls.add(call);
            return true;
        }
    }

    // A failing log never affects the request itself.
    private void diagnostic(HttpTrace trace, String type, String result,
                            Throwable error, boolean retry, long duration) {
        try { log.record(trace.fields(type, result, error, retry, duration)); }
        catch (RuntimeException ignored) {}
    }
    private static AuthException cancelled() {
        return new AuthException("REQUEST_CANCELLED",
                "Чтение отменено; обновите данные при необходимости.");
    }

    // Turns 503 and 421 responses into failures at the network layer, so no follow-up request is made.
    private static Response noStatusFollowUp(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.code() != 503 && response.code() != 421) return response;
        // The refused response is closed whatever happens; read throws the server's own error code
        // for these statuses, and HttpRefusal carries it through OkHttp, whose interceptors may
        // only throw IOException.
        try (Response refused = response) {
            try { read(refused); }
            catch (AuthException reason) { throw new HttpRefusal(reason); }
            throw new HttpRefusal(AuthProtocol.invalidResponse());
        }
    }

    /**
     * Builds the request once, then runs up to two attempts against a shared deadline; each
     * attempt builds its own client carrying its trace listener and the refusal interceptor.
     */
    @Override
    public JSONObject call(AuthSession session, String method, String path, JSONObject body)
            throws AuthException {
        String url = session.apiBaseUrl + path;
        // This path ignores the base URL's own path and query: the same scheme, host and port are
        // kept, and the path becomes /v1/install/mobile-profiles.
        if (path.equals("@origin/v1/install/mobile-profiles")) {
            HttpUrl base = HttpUrl.get(session.apiBaseUrl);
            url = base.newBuilder().encodedPath("/v1/install/mobile-profiles")
                    .query(null).fragment(null).build().toString();
        }
        Request request = new Request.Builder().url(url)
                .header("Authorization", "Bearer " + session.accessToken)
                .header("Accept", "application/json").header("Cache-Control", "no-store")
                .method(method, body == null ? null :
                        RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")))
                .build();
        Reads state = scope(session, method);
        long callStarted = System.nanoTime();
        // One overall budget covers all attempts; a configured client may only shorten it.
        long overallTimeout = TimeUnit.MILLISECONDS.toNanos(
                client.callTimeoutMillis() > 0
                        ? Math.min(30_000L, client.callTimeoutMillis()) : 30_000L);
        // For example, a client callTimeout of 10 s gives a 10 s budget, 60 s is cut to 30 s, and
        // 0 (none) gives 30 s.
        long deadline = callStarted + overallTimeout;
        // Shared by all attempts of this request.
        String requestId = UUID.randomUUID().toString().replace("-", "");
        boolean retried = false;
        for (int attemptNumber = 1; attemptNumber <= 2; attemptNumber++) {
            HttpTrace trace = new HttpTrace(requestId, attemptNumber, request);
            diagnostic(trace, "http_attempt_start", "STARTED", null, retried, 0);
            // The retry gets its own pool that keeps no idle connections.
            Call call = null; ConnectionPool retryPool = attemptNumber == 2
                    ? new ConnectionPool(0, 1, TimeUnit.SECONDS) : null; Response response = null;
            String result = "OK"; Throwable attemptError = null; boolean safeRetry = false;
            try {
                if (cancelled(state)) throw cancelled();
                long initialBudget = deadline - System.nanoTime();
                // An exhausted budget is thrown as InterruptedIOException so the IOException
                // branch reports it as TIMEOUT; with no call created it is never retried.
                if (initialBudget <= 0) throw new InterruptedIOException("Request budget exhausted");
                OkHttpClient.Builder builder = client.newBuilder().eventListener(trace)
                        .addNetworkInterceptor(RemoteApi::noStatusFollowUp);
                if (retryPool != null) builder.connectionPool(retryPool);
                call = builder.build().newCall(request);
                // The per-call timeout is the remaining budget, so a second attempt only gets what
                // the first left.
                call.timeout().timeout(initialBudget, TimeUnit.NANOSECONDS)
                        .deadlineNanoTime(deadline);
                if (!register(state, call)) throw cancelled();
                response = call.execute();
                trace.status = response.code();

                trace.stage = "response_body";
                JSONObject json = read(response);
                // A cancel that arrives after the body was read still discards the result.
                if (cancelled(state) || call.isCanceled()) throw cancelled();
                return json;
            } catch (AuthException reason) {
                result = reason.code;
                throw reason;
            } catch (HttpRefusal reason) {
                result = reason.error.code;
                throw reason.error;
            } catch (IOException network) {
                // A call timeout in OkHttp also marks the call canceled, so an
                // InterruptedIOException on a canceled call stays a TIMEOUT unless the session
                // itself was cancelled.
                attemptError = network;
                // A failure caused by the caller's cancellation is reported as cancellation.
                if (cancelled(state) || (call != null && call.isCanceled()
                        && !(network instanceof InterruptedIOException))) {
                    result = "REQUEST_CANCELLED"; throw cancelled();
                }
                AuthException error = networkError(network);
                result = error.code;
                // Only a first safe GET that failed before the response headers, with budget left, is retried.
                safeRetry = attemptNumber == 1 && HttpTrace.safeGet(method, path)
                        && trace.beforeHeadersEof(network)
                        && call != null && !call.isCanceled() && !cancelled(state)
                        && deadline - System.nanoTime() > 0;
                // On a retry nothing is thrown: the finally block logs the attempt end with retry
                // set, and the loop starts attempt 2, where safeRetry is always false.
                if (!safeRetry) throw error;
            } catch (WireJson.Fault fault) {
                result = "INVALID_RESPONSE";
                attemptError = fault;
                throw AuthProtocol.invalidResponse();
            } finally {
                if (response != null) response.close();
                if (call != null) {
                    // A successful return leaves result "OK"; any other outcome cancels the call
                    // before it is dropped from the session's set.
                    if (!result.equals("OK")) call.cancel();
                    synchronized (reads) { if (state != null) state.calls.remove(call); }
                }
                if (retryPool != null) retryPool.evictAll();
                diagnostic(trace, "http_attempt_end", result, attemptError, safeRetry,
                        System.nanoTime() - trace.started);
                // Skipped when a retry follows, so each request logs one request end, timed from
                // the first attempt's start.
                if (!safeRetry) diagnostic(trace, "http_request_end", result, attemptError, retried,
                        System.nanoTime() - callStarted);
            }
            retried = true;
        }
        throw new AuthException("NETWORK_ERROR", "Нет связи с сервером. Обновите данные вручную.");
    }

    /**
     * Calls are kept by identity, so removal in the finally block takes out exactly the call that
     * was added.
     */
    private static final class Reads {
        boolean cancelled;
        final Set<Call> calls = Collections.newSetFromMap(new IdentityHashMap<>());
    }
    private static final class HttpRefusal extends IOException {
        final AuthException error;
        HttpRefusal(AuthException error) { this.error = error; }
    }

    /**
     * SSLException is checked first; socket timeouts are InterruptedIOExceptions and so map to
     * TIMEOUT, and every other IOException maps to NETWORK_ERROR.
     */
    private static AuthException networkError(IOException error) {
        if (error instanceof SSLException) {
            return new AuthException("TLS_ERROR", "Не удалось проверить сертификат сервера. Проверьте адрес и дату телефона.");
        }
        if (error instanceof InterruptedIOException) {
            return new AuthException("TIMEOUT", "Сервер не ответил вовремя. Для отправленной операции уточните исход по тому же ID.");
        }
        return new AuthException("NETWORK_ERROR", "Нет связи с сервером. Обновите данные вручную; отправленная операция автоматически не повторяется.");
    }

    /** Redirects are rejected before their response body can reach memory. */
    private static JSONObject read(Response response) throws IOException, AuthException {
        if (response.isRedirect())
            throw new AuthException("INVALID_RESPONSE", "Сервер перенаправляет запрос. Операция не подтверждена.");
        ResponseBody responseBody = response.body();
        if (responseBody == null) throw AuthProtocol.invalidResponse();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream input = responseBody.byteStream()) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The limit is checked before writing, so the buffer never passes 4 MiB: with
                // 4,190,000 bytes held, a further 8192-byte read fails.
                if (bytes.size() + read > 4194304) throw AuthProtocol.invalidResponse();
                bytes.write(buffer, 0, read);
            }
        }
        // Error bodies are parsed too, so a non-JSON error body fails as invalid JSON rather than
        // yielding a status code.
        JSONObject root = WireJson.parse(bytes.toString("UTF-8"));
        if (response.code() != 200 && response.code() != 202) {
            JSONObject error = root.optJSONObject("error");
            // A 404 without an "error" object gives HTTP_404 with the generic message; a code that
            // fails the pattern becomes INVALID_RESPONSE, and a message longer than 500 characters
            // is replaced by the code.
            String code = error == null ? "HTTP_" + response.code() : error.optString("code", "INVALID_RESPONSE");
            String message = error == null ? "Ошибка сервера" : error.optString("message", "Ошибка сервера");
            if (!code.matches("[A-Z0-9_]{1,64}")) code = "INVALID_RESPONSE";
            throw new AuthException(code, message.length() > 500 ? code : message);
        }
        // Only successful replies are checked for content type: parameters after ';' and letter
        // case are ignored, so "Application/JSON; charset=utf-8" passes, while a missing header
        // compares as empty and fails.
        if (!response.header("Content-Type", "").split(";", 2)[0].trim().equalsIgnoreCase("application/json"))
            throw AuthProtocol.invalidResponse();
        return root;
    }
}

package ru.dorlenix.check;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The telematics HTTP worker.
 *
 * <p>It performs GET capability/snapshot reads and command POST/GET calls on one coalescing
 * worker thread with at most one active Call.
 */
final class HttpTelematicsGateway implements TelematicsGateway {
    /// Runs continuations on the UI thread.
    interface Ui {
        void post(final Runnable task);
    }

    private static final String API = "/v3/telematics";

    /// One-shot request.  Cancellation is checked before delivery, so late results are
    /// not delivered after the job was cancelled or replaced.
    private static final class Job {
        /// Session snapshot the request is made with.
        final AuthSession session;
        /// Command being submitted or looked up; null for reads.
        final TelematicsCommand.Pending pending;
        /// True submits; false reads the same command.
        final boolean submit;
        /// Exactly one continuation is non-null.
        final TelematicsGateway.Done done;
        /// Exactly one continuation is non-null.
        final TelematicsGateway.CommandDone commandDone;
        /// True for combined capability/snapshot reads; false for snapshot-only reads.
        final boolean includeCapabilities;
        /// Currently executing Call, if any.
        Call call;
        /// Cooperative cancellation flag.
        volatile boolean cancelled;
        /// Monotonic time at which {@link #serverNow} was sampled.
        long sampledNano;
        /// Server time from the last valid response Date header, or -1 when none was seen.
        long serverNow = -1;

        /// Captures a read continuation.
        Job(final AuthSession session, final boolean includeCapabilities, final TelematicsGateway.Done done) {
            this.includeCapabilities = includeCapabilities; this.session = session; this.done = done;
            this.commandDone = null; this.pending = null; this.submit = false;
        }

        /// Captures a command request.  {@code submit=false} looks up an already submitted command.
        Job(final AuthSession session, final TelematicsCommand.Pending pending, final boolean submit,
                final TelematicsGateway.CommandDone done) {
            this.session = session; this.pending = pending; this.submit = submit;
            this.includeCapabilities = false; this.commandDone = done; this.done = null;
        }
    }

    /// Typed refusal carrier.
    private static final class Failure extends IOException {
        /// HTTP status of the refusal.
        final int status;
        /// Error code.
        final String code;
        /// Message shown to the user.
        final String message;

        /// Captures a single-use failure.
        Failure(final int status, final String code, final String message) {
            this.status = status; this.code = code; this.message = message;
        }
    }

    private final TelematicsProtocol protocol;
    private final Ui ui;
    private final OkHttpClient client;
    /**
     * One thread and a queue of one are enough because `working` lets at most one `work` task be
     * queued or running at a time.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
            task -> new Thread(task, "telematics-read"));
    /// At most one current and one replaceable pending job at a time.
    private Job pending, current;
    /// Whether the worker loop is running.
    private boolean working;
    /// Counts cancel() calls; a job taken before a cancel is not delivered after it.
    private volatile int cancels;

    /// Creates the telematics worker from a base OkHttp client.
    HttpTelematicsGateway(final TelematicsProtocol protocol, final Ui ui, final OkHttpClient client) {
        this.protocol = protocol; this.ui = ui;
        // One attempt per action: no cache, no retries, no redirects and no pooled connections.
        final OkHttpClient.Builder strict = client.newBuilder()
                .cache(null).retryOnConnectionFailure(false)
                .followRedirects(false).followSslRedirects(false)
                .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS))
                // 503 and 421 responses fail the Call; closing the response releases the socket.
                .addNetworkInterceptor(chain -> {
                    final Response response = chain.proceed(chain.request());
                    if (response.code() == 503 || response.code() == 421) {
                        // Failure is an IOException, so throwing it here surfaces from
                        // `call.execute()` and reaches the `catch (Failure)` branches. The
                        // try-with-resources closes the response after `refusal` has read its
                        // body.
                        try (Response closed = response) { throw refusal(closed); }
                    }
                    return response;
                });
        this.client = strict.build();
        // Let the worker thread exit after it has been idle; it restarts on the next enqueue.
        worker.allowCoreThreadTimeOut(true);
    }

    /// Creates the default telematics worker.
    HttpTelematicsGateway(final TelematicsProtocol protocol, final Ui ui) {
        // callTimeout bounds the whole call, including reading the body, at 15 s.
        this(protocol, ui, new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(15, TimeUnit.SECONDS)
                .build());
    }

    @Override
    public synchronized void read(final AuthSession session, final boolean includeCapabilities,
            final TelematicsGateway.Done done) {
        enqueue(new Job(session, includeCapabilities, done));
    }

    @Override
    public synchronized void submit(final AuthSession session, final TelematicsCommand.Pending pending,
            final TelematicsGateway.CommandDone done) {
        enqueue(new Job(session, pending, true, done));
    }

    @Override
    public synchronized void lookup(final AuthSession session, final TelematicsCommand.Pending pending,
            final TelematicsGateway.CommandDone done) {
        enqueue(new Job(session, pending, false, done));
    }

    /// Accepts one job, replacing and cancelling a pending one that has not started yet.
    private void enqueue(final Job job) {
        // The replaced job never started, so flagging it is enough: it makes no request and is
        // never delivered.
        if (pending != null) pending.cancelled = true;
        pending = job;
        if (!working) {
            working = true;
            // Starting the loop only when `working` is false keeps a single loop running. A job
            // enqueued while the loop runs is picked up on its next turn.
            worker.execute(this::work);
        }
    }

    /// Drops the pending job and cancels the active one, including its Call, and any result
    /// still on its way to the UI thread.
    @Override
    public synchronized void cancel() {
        cancels++;
        if (pending != null) pending.cancelled = true;
        pending = null;
        if (current != null) {
            current.cancelled = true;
            if (current.call != null) current.call.cancel();
        }
    }

    /// Serves pending jobs until none is left.  Cancellation is checked again after the
    /// UI-thread hop so that a job cancelled in between is not delivered.
    private void work() {
        for (;;) {
            final Job job;
            final int taken;
            synchronized (this) {
                // Taking the job and publishing it as `current` in one step lets `cancel()` always
                // see the job being served.
                job = pending; pending = null; current = job; taken = cancels;
                // `working` is cleared under the same lock `enqueue` reads it with. A later job
                // then either is seen here or starts a fresh loop, so no job is lost.
                if (job == null) { working = false; return; }
            }
            final Runnable deliver;
            if (job.pending == null) {
                final Reading r = fetch(job);
                // serverNow is evaluated when the continuation runs, so the estimate includes the
                // time spent waiting for the UI thread.
                deliver = () -> job.done.accept(new Reading(
                        r.capabilities, r.snapshot, r.code, r.message, r.httpStatus, serverNow(job)));
            } else {
                final CommandReply r = fetchCommand(job);
                deliver = () -> job.commandDone.accept(new CommandReply(
                        r.result, r.code, r.message, r.status, serverNow(job)));
            }
            // Clearing `current` before delivery stops `cancel()` from touching a job that has
            // finished its I/O; `cancels` still tells the UI thread of a later cancel.
            synchronized (this) { current = null; }
            if (job.cancelled) continue;
            // A cancel can land between the post and its execution, so the flag and the cancel
            // count are checked again on the UI thread.
            ui.post(() -> { if (!job.cancelled && cancels == taken) deliver.run(); });
        }
    }

    /// Fetches capabilities when requested and then, if telematics is authorized and available,
    /// the snapshot.
    private Reading fetch(final Job job) {
        TelematicsState.Capabilities capabilities = null;
        try {
            if (job.includeCapabilities) {
                capabilities = protocol.capabilities(request(job, "GET", API + "/capabilities", null));
                // An unauthorized or unavailable service skips the snapshot but still reports the
                // capabilities.
                if (!capabilities.authorized || !capabilities.available) {
                    return Reading.ok(capabilities, null);
                }
            }
            return Reading.ok(capabilities, protocol.snapshot(
                    request(job, "GET", API + "/snapshot", null), job.session.vin));
        } catch (final Failure e) {
            // Failure, SSLException and InterruptedIOException are all IOExceptions, so they must
            // be caught before the plain IOException. Capabilities read before a snapshot failure
            // are kept; they are null when not requested or when their own read failed.
            return new Reading(capabilities, null, e.code, e.message, e.status);
        } catch (final SSLException e) {
            return new Reading(capabilities, null, "TLS_ERROR",
                    "Не удалось проверить TLS сервера телематики.", 0);
        } catch (final InterruptedIOException e) {
            return new Reading(capabilities, null, "TIMEOUT",
                    "Сервер телематики не ответил вовремя.", 0);
        } catch (final IOException e) {
            return new Reading(capabilities, null, "NETWORK_ERROR",
                    "Нет связи с API телематики.", 0);
        } catch (final AuthException | WireJson.Fault | IllegalArgumentException e) {
            return new Reading(capabilities, null, "PROTOCOL_ERROR",
                    "Несовместимый или некорректный ответ телематики.", 0);
        }
    }

    /// Synchronously submits a command (POST) or looks it up (GET) by command id, or by client
    /// request id when the command id is not known yet.
    private CommandReply fetchCommand(final Job job) {
        try {
            if (!job.pending.origin.equals(job.session.apiOrigin())
                    || !job.pending.vin.equals(job.session.vin)) {
                // The command must belong to the same API origin and vehicle as the session.
                throw WireJson.fault("PROTOCOL_ERROR");
            }
            // Submit posts to ".../commands". A lookup without a command id uses
            // "?client_request_id=<requestId>", and otherwise ".../commands/<commandId>".
            final String path = API + "/commands" + (job.submit
                    ? ""
                    : (job.pending.commandId.isEmpty()
                    ? "?client_request_id=" + job.pending.requestId
                    : "/" + job.pending.commandId));
            final JSONObject request = job.submit
                    ? WireJson.obj("client_request_id", job.pending.requestId,
                    "action", job.pending.action)
                    : null;
            if (request != null) protocol.validate("command_request", request);
            // A successful reply carries an empty code and message. The timeout and network
            // messages warn that the command may still have run, because one attempt is made
            // without retries.
            return new CommandReply(protocol.command(request(
                    job, job.submit ? "POST" : "GET", path, request), job.pending), "", "", 200);
        } catch (final Failure e) {
            return new CommandReply(null, e.code, e.message, e.status);
        } catch (final SSLException e) {
            return new CommandReply(null, "TLS_ERROR",
                    "Не удалось проверить TLS сервера.", 0);
        } catch (final InterruptedIOException e) {
            return new CommandReply(null, "TIMEOUT",
                    "Ответ не получен вовремя. Исполнение не исключено.", 0);
        } catch (final IOException e) {
            return new CommandReply(null, "NETWORK_ERROR",
                    "Нет связи с API. Исполнение не исключено.", 0);
        } catch (final AuthException | WireJson.Fault | IllegalArgumentException e) {
            return new CommandReply(null, "PROTOCOL_ERROR",
                    "Некорректный ответ команды. Результат не подтверждён.", 0);
        }
    }

    /// Performs one HTTPS request with the session's bearer token and returns the JSON body.
    private JSONObject request(
            final Job job, final String method, final String path, final JSONObject body)
            throws IOException, AuthException {
        // Re-check the API base URL right where the credential is attached.
        AuthProtocol.endpoint(job.session.apiBaseUrl, "https");
        final Request request = new Request.Builder()
                .url(job.session.apiOrigin() + path)
                .method(method, body == null
                        ? null
                        : RequestBody.create(
                        body.toString(), MediaType.get("application/json; charset=utf-8")))
                .header("Authorization", "Bearer " + job.session.accessToken)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
                .build();
        final Call call = client.newCall(request);
        // `cancel()` holds the same lock, so it either sees this Call and cancels it or sets the
        // flag before this check and no request starts.
        synchronized (this) {
            if (job.cancelled) throw new InterruptedIOException();
            job.call = call;
        }
        try (Response response = call.execute()) {
            // Sample the server clock from the Date header of every response.
            sampleDate(job, response.header("Date", ""));
            // 200 is accepted for every method; 202 only for POST.
            if (response.code() != 200 && (!method.equals("POST") || response.code() != 202)) {
                throw refusal(response);
            }
            // "application/json; charset=utf-8" reduces to "application/json". A missing header
            // gives "" and is rejected.
            final String type = response.header("Content-Type", "").split(";", 2)[0].trim();
            if (!type.equalsIgnoreCase("application/json")) {
                throw WireJson.fault("PROTOCOL_ERROR");
            }
            final JSONObject value = body(response);
            // A cancel that arrives while the body is being read discards the result.
            if (job.cancelled) throw new InterruptedIOException();
            return value;
        } finally { synchronized (this) { job.call = null; } }
    }

    /// Current server time estimated from the last sample, or -1 when there is none.
    private static long serverNow(final Job job) {
        // Example: a sample of 1 000 000 ms taken 2.5 s ago gives 1 002 500. The max guards
        // against a negative elapsed time.
        return job.serverNow < 0 ? -1
                : job.serverNow + Math.max(0, (System.nanoTime() - job.sampledNano) / 1_000_000);
    }

    /// Records the server time from an HTTP Date header value, ignoring malformed values.
    private static void sampleDate(final Job job, final String date) {
        // A new formatter per call, because SimpleDateFormat keeps parse state. Locale.US matches
        // English day and month names, and non-lenient parsing rejects values such as day 32.
        final SimpleDateFormat format = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setLenient(false);
        final ParsePosition position = new ParsePosition(0);
        final Date value = format.parse(date, position);
        // parse ignores an unconsumed suffix, so require the whole value to be consumed.
        if (value == null || position.getIndex() != date.length()) return;
        // The header has whole-second precision, so the stored time is the latest instant it can
        // mean. For example, 12:00:00 is stored as 12:00:00.999.
        job.serverNow = value.getTime() + 999; job.sampledNano = System.nanoTime();
    }

    /// Reads and parses up to 64 KiB of JSON from the response.
    private static JSONObject body(final Response response) throws IOException {
        if (response.body() == null) throw WireJson.fault("PROTOCOL_ERROR");
        try (InputStream input = response.body().byteStream();
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            final byte[] block = new byte[4096];
            for (int n; (n = input.read(block)) != -1;) {
                // The check runs before writing: exactly 65 536 bytes pass, and one more byte
                // fails.
                if (bytes.size() + n > 65536) {
                    throw WireJson.fault("PROTOCOL_ERROR");
                }
                bytes.write(block, 0, n);
            }
            // The body is always decoded as UTF-8, whatever charset the header names.
            return WireJson.parse(bytes.toString("UTF-8"));
        }
    }

    /// Maps a non-success HTTP response to a failure.  The body's error code is used only if
    /// it matches [A-Z0-9_]{1,64}, and its message only if it is 1 to 500 characters long;
    /// otherwise the HTTP_<status> code and a generic message are kept.
    private static Failure refusal(final Response response) throws IOException {
        String code = "HTTP_" + response.code();
        String message = "Сервер телематики вернул HTTP " + response.code() + ".";
        try {
            // An oversized or non-JSON refusal body throws here and is caught below.
            final JSONObject error = body(response).optJSONObject("error");
            if (error != null) {
                final String parsed = error.optString("code");
                final String text = error.optString("message");
                // Example: "RATE_LIMITED" is used as the code, while "rate-limited" or an empty
                // code keeps "HTTP_<status>".
                if (parsed.matches("[A-Z0-9_]{1,64}")) code = parsed;
                if (!text.isEmpty() && text.length() <= 500) message = text;
            }
        } catch (final IOException | WireJson.Fault ignored) {
            // A malformed refusal body keeps the status-based code and message.
        }
        return new Failure(response.code(), code, message);
    }
}

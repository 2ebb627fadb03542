/*
 * Sends login, logout and password-change requests to the authentication server as JSON POSTs and
 * turns every failure into an AuthException with a code and a user message. Login and logout go
 * through post, which opens an HttpsURLConnection from the Connections factory, refuses redirects
 * and returns the body only for a 200 JSON reply; AuthProtocol parses it. Password change uses a
 * shared OkHttpClient instead and reports any reply it cannot confirm as OUTCOME_UNKNOWN.
 */
package ru.dorlenix.check;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONObject;

final class AuthClient implements AuthController.Api {
    interface Connections { HttpsURLConnection open(URL url) throws IOException; }
    /**
     * Connection retries and all redirects are off and each call is capped at 15 seconds, so a
     * request that may have reached the server is not sent a second time by the client.
     */
    private static final OkHttpClient PASSWORD_HTTP = new OkHttpClient.Builder()
            .retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false)
            .callTimeout(15, TimeUnit.SECONDS).build();
    private final String loginUrl;
    private final Connections connections;

    AuthClient(String loginUrl) { this(loginUrl, url -> (HttpsURLConnection) url.openConnection()); }
    AuthClient(String loginUrl, Connections connections) {
        this.loginUrl = loginUrl; this.connections = connections;
    }

    @Override public AuthSession login(String vin, String password) throws AuthException {
        String body = AuthProtocol.loginBody(vin, password);
        // The reply body, the normalized VIN and the current time in milliseconds all go to
        // AuthProtocol.session.
        return AuthProtocol.session(post(loginUrl, body, null), AuthProtocol.normalizeVin(vin),
                System.currentTimeMillis());
    }

    @Override public void logout(AuthSession session) throws AuthException {
        String body = post(session.apiBaseUrl + "/auth/logout", "{}", session.accessToken);
        // Only a logged_out value that is exactly Boolean true counts as success; a missing field,
        // false or the string "true" all raise invalidResponse.
        if (!Boolean.TRUE.equals(AuthProtocol.object(body).opt("logged_out")))
            throw AuthProtocol.invalidResponse();
    }

    @Override public void changePassword(AuthSession session, String current, String replacement)
            throws AuthException {
        changePassword(PASSWORD_HTTP, session, current, replacement);
    }

    /**
     * Takes the client as a parameter so another OkHttpClient can be supplied; both passwords are
     * validated before any request is built.
     */
    static void changePassword(OkHttpClient client, AuthSession session, String current,
            String replacement) throws AuthException {
        AuthProtocol.validatePassword(current); AuthProtocol.validatePassword(replacement);
        byte[] json = WireJson.obj("current_password", current, "new_password", replacement)
                .toString().getBytes(StandardCharsets.UTF_8);
        // Length comes from the same UTF-8 bytes that writeTo sends; marking the body one-shot
        // tells OkHttp it cannot replay it.
        RequestBody body = new RequestBody() {
            @Override public MediaType contentType() {
                return MediaType.get("application/json; charset=utf-8");
            }
            @Override public long contentLength() { return json.length; }
            @Override public boolean isOneShot() { return true; }
            @Override public void writeTo(BufferedSink sink) throws IOException { sink.write(json); }
        };
        Request request = new Request.Builder()
                .url(session.apiOrigin() + "/v1/auth/change-password")
                .header("Authorization", "Bearer " + session.accessToken)
                .header("Cache-Control", "no-store")
                .header("Accept", "application/json")
                .post(body).build();
        try (Response reply = client.newCall(request).execute()) {
            switch (reply.code()) {
                case 200:
                case 403:
                    // Only the media type before any parameters is compared, so "application/json;
                    // charset=utf-8" passes, while a missing header defaults to empty and fails.
                    if (reply.body() == null || !"application/json".equalsIgnoreCase(
                            reply.header("Content-Type", "").split(";", 2)[0].trim()))
                        throw unconfirmedPassword();
                    JSONObject data;
                    try {
                        data = AuthProtocol.object(read(reply.body().byteStream()));
                    } catch (AuthException ignored) {
                        throw unconfirmedPassword();
                    }
                    // Success needs status 200 and password_changed equal to true; a 200 without
                    // that flag ends as OUTCOME_UNKNOWN.
                    if (reply.code() == 200 && Boolean.TRUE.equals(data.opt("password_changed"))) return;
                    JSONObject error = data.optJSONObject("error");
                    // Only a 403 whose error.code is CURRENT_PASSWORD_INCORRECT means a wrong
                    // password; any other 403 is unconfirmed.
                    if (reply.code() == 403 && error != null
                            && "CURRENT_PASSWORD_INCORRECT".equals(error.opt("code")))
                        throw new AuthException("CURRENT_PASSWORD_INCORRECT",
                                "Неверный текущий пароль.");
                    throw unconfirmedPassword();
                case 400: throw new AuthException("INVALID_REQUEST",
                        "Сервер отклонил запрос. Проверьте введённые пароли.");
                case 401: throw new AuthException("SESSION_REVOKED",
                        "Сеанс недействителен. Войдите снова.");
                case 429: throw new AuthException("RATE_LIMITED",
                        "Слишком много попыток. Повторите через минуту.");
                default: throw unconfirmedPassword();
            }
        } catch (IOException e) {
            throw unconfirmedPassword();
        }
    }

    private static AuthException unconfirmedPassword() {
        return new AuthException("OUTCOME_UNKNOWN", "Смена пароля не подтверждена. Проверьте, "
                + "какой пароль действует, перед новой попыткой.");
    }

    /**
     * The token is sent as a bearer header only when non-null; the result is the response text of
     * a 200 reply typed application/json.
     */
    private String post(String endpoint, String body, String token) throws AuthException {
        AuthProtocol.endpoint(endpoint, "https"); HttpsURLConnection connection = null;
        try {
            connection = connections.open(new URL(endpoint));
            // A 3xx is not followed, so it reaches the status check below and is rejected.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000); connection.setReadTimeout(15_000);
            connection.setUseCaches(false); connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode must be set before getOutputStream, using the encoded byte count,
            // since non-ASCII characters take more than one byte.
            connection.setFixedLengthStreamingMode(bytes.length); connection.setDoOutput(true);
            try (OutputStream stream = connection.getOutputStream()) { stream.write(bytes); }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) throw AuthProtocol.invalidResponse();
            // Error statuses use getErrorStream, which may be null; read turns that into an empty
            // string.
            String response = read(status >= 400 ? connection.getErrorStream()
                    : connection.getInputStream());
            if (status != 200) throw AuthProtocol.serverError(status, response);
            String type = connection.getContentType();
            if (type == null || !type.split(";", 2)[0].trim().equalsIgnoreCase("application/json"))
                throw AuthProtocol.invalidResponse();
            return response;
        } catch (SocketTimeoutException e) {
            throw new AuthException("TIMEOUT", "Сервер не ответил вовремя. Попробуйте ещё раз.");
        } catch (SSLException e) {
            throw new AuthException("TLS_ERROR", "Не удалось проверить защищённое соединение. "
                    + "Проверьте дату и время телефона.");
        } catch (IOException e) {
            throw new AuthException("NETWORK_ERROR",
                    "Не удалось связаться с сервером. Проверьте подключение к интернету.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Reads in 4096-byte chunks; sixteen full reads reach 65536 bytes, and any further byte raises
     * invalidResponse.
     */
    private static String read(InputStream input) throws IOException, AuthException {
        if (input == null) return ""; try (InputStream stream = input;
                ByteArrayOutputStream result = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int count;
            while ((count = stream.read(buffer)) != -1) {
                if (result.size() + count > 65536) throw AuthProtocol.invalidResponse();
                result.write(buffer, 0, count);
            }
            return result.toString("UTF-8");
        }
    }
}

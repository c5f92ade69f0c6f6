/*
 * Sends JSON requests to the project site and returns either a parsed object or raw bytes. get,
 * post and getBytes all build their request through request, which reads the base URL and token
 * suppliers again on every call, so a changed site or a new sign-in applies to the next request.
 * send streams the body under a byte cap and turns any non-2xx status into an ApiException that
 * carries the code. json then parses the bytes, and a blank body becomes an empty object.
 */
package ru.obdevel.sptour.client.net;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * HTTP-клиент сайта проекта: JSON туда и обратно, токен входа — в заголовке Bearer.
 * Адрес сайта и токен берутся из поставщиков при каждом запросе.
 */
@Environment(EnvType.CLIENT)
public final class ApiClient {

    /** Ответ сайта вне 2xx. */
    @Environment(EnvType.CLIENT)
    public static final class ApiException extends IOException {
        /**
         * The HTTP code, so callers can tell cases apart without parsing the message, for example
         * 401 from 451.
         */
        public final int status;

        public ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Limits the whole exchange per request, on top of the 10 s connect limit of the shared
     * client.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    /**
     * One client for every instance; NORMAL follows redirects except from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final Supplier<String> baseUrl;
    private final Supplier<String> token;
    private final String version;

    public ApiClient(Supplier<String> baseUrl, Supplier<String> token, String version) {
        this.baseUrl = baseUrl;
        this.token = token;
        this.version = version;
    }

    public String baseUrl() {
        return baseUrl.get();
    }

    /** Значение для строки запроса. */
    public static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public JsonObject get(String path) throws IOException, InterruptedException {
        // Integer.MAX_VALUE in effect lifts the size cap for JSON calls.
        return json(send(request(path).GET(), Integer.MAX_VALUE));
    }

    public JsonObject post(String path, JsonObject body) throws IOException, InterruptedException {
        return json(send(request(path).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)), Integer.MAX_VALUE));
    }

    /** Скачивает не больше {@code maxBytes}; ответ крупнее — ошибка. */
    public byte[] getBytes(String path, int maxBytes) throws IOException, InterruptedException {
        return send(request(path).GET(), maxBytes);
    }

    private HttpRequest.Builder request(String path) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl.get() + path))
                .timeout(TIMEOUT)
                .header("Accept", "application/json")
                .header("X-SPTour-Version", version);
        String t = token.get();
        // With no token, no Authorization header is sent, which is how requests made before
        // sign-in go out.
        if (t != null) b.header("Authorization", "Bearer " + t);
        return b;
    }

    private byte[] send(HttpRequest.Builder request, int maxBytes) throws IOException, InterruptedException {
        HttpResponse<InputStream> res = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        // Тело читается кусками, и больше maxBytes в памяти не бывает.
        try (InputStream in = res.body()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                // The cap is checked before each write. With maxBytes 10000, a first read of 8192
                // passes, but a second makes 16384 and throws before those bytes are kept. Error
                // bodies go under the same cap, so an oversized error raises a plain IOException,
                // not an ApiException.
                if (out.size() + n > maxBytes) throw new IOException("Ответ сайта больше " + maxBytes + " байт");
                out.write(buf, 0, n);
            }
            // The status is checked only after reading, so the error body can go into the message.
            if (res.statusCode() / 100 != 2) {
                String text = out.toString(StandardCharsets.UTF_8).strip();
                // For example "HTTP 500", or "HTTP 500: " followed by at most the first 200
                // characters of the stripped body.
                throw new ApiException(res.statusCode(), "HTTP " + res.statusCode()
                        + (text.isEmpty() ? "" : ": " + (text.length() > 200 ? text.substring(0, 200) : text)));
            }
            return out.toByteArray();
        }
    }

    private static JsonObject json(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8);
        // A blank body, such as an empty 200, gives an empty object. Any JSON that is not an
        // object throws instead of returning.
        return s.isBlank() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }
}

/*
 * A test HTTP server that answers from a map keyed by request path; any unknown path gets 404 with
 * no body. Tests fill the map through answer, or by putting an Answer directly for binary bodies,
 * before they make the client send a request. The map is concurrent because the server's handler
 * reads it while tests write to it. The static helpers produce what a signed module needs: an
 * Ed25519 signature, a SHA-256 hex digest and a jar built from file names and contents.
 */
package ru.obdevel.sptour.client;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import stubs.site.Site;

/** Тестовый сайт с заданными ответами: путь без запроса → статус и тело. Подписывает ключом сайта-стенда. */
public final class FakeSite {
    public record Answer(int status, byte[] body) {}

    /**
     * Public so tests can store non-JSON bodies such as jars without going through answer.
     */
    public final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** HTTP на localhost:3000 или, с https, на 443 с сертификатом сайта-стенда. */
    public FakeSite(boolean https) throws Exception {
        if (https) {
            HttpsServer s = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(Site.ssl()));
            server = s;
        } else {
            server = HttpServer.create(new InetSocketAddress("localhost", 3000), 0);
        }
        server.createContext("/", ex -> {
            // getPath drops the query string, so "/api/mod/link/poll?x=1" still matches the
            // "/api/mod/link/poll" key.
            Answer a = answers.getOrDefault(ex.getRequestURI().getPath(), new Answer(404, new byte[0]));
            // A length of -1 tells HttpExchange there is no body; 0 would mean a chunked body of
            // unknown length.
            ex.sendResponseHeaders(a.status(), a.body().length == 0 ? -1 : a.body().length);
            ex.getResponseBody().write(a.body());
            ex.close();
        });
        server.start();
    }

    public void answer(String path, int status, String json) {
        answers.put(path, new Answer(status, json.getBytes(StandardCharsets.UTF_8)));
    }

    public void stop() {
        // The zero delay closes at once, and later requests then fail to connect.
        server.stop(0);
    }

    /** Подпись Ed25519 (Base64) ключом {@code pair}, а при null — закрытым ключом сайта-стенда. */
    public static String sign(KeyPair pair, String text) throws Exception {
        // With a null pair, the key is read from stubs/site/signing-key.pk8 under ROOT as Base64
        // text of a PKCS#8 key.
        PrivateKey key = pair != null ? pair.getPrivate() : KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(Files.readString(Play.ROOT.resolve("stubs/site/signing-key.pk8")).trim())));
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(key);
        s.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    public static String sha256(byte[] data) throws Exception {
        // HexFormat.of() writes lowercase hex.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** Jar из пар «имя файла, содержимое». */
    public static byte[] jar(Map<String, byte[]> files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream finishes the archive before toByteArray; no manifest is written, and
        // entries follow the map's iteration order.
        try (JarOutputStream j = new JarOutputStream(out)) {
            for (var e : files.entrySet()) {
                j.putNextEntry(new JarEntry(e.getKey()));
                j.write(e.getValue());
            }
        }
        return out.toByteArray();
    }
}

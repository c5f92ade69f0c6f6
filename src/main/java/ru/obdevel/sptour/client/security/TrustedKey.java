/*
 * Verifies Ed25519 signatures over UTF-8 text using a public key bundled as a resource and, only
 * in a development environment, an extra key read from the file named by the sptour.devKey system
 * property. Both keys are loaded once during class initialization and stay null when missing or
 * unreadable; a null key is not tried, and with neither key verify returns false. fingerprint
 * gives a short digest of the bundled key for manual comparison.
 */
package ru.obdevel.sptour.client.security;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import ru.obdevel.sptour.client.SptourClient;

/**
 * Проверка подписей Ed25519 публичным ключом, встроенным в мод (/assets/sptour/module-key.pub).
 * Отпечаток ключа можно сверить вручную.
 */

@Environment(EnvType.CLIENT)
public final class TrustedKey {

    private static final PublicKey KEY = load();
    /** Разработческий ключ из JVM-свойства. Ему доверяем ТОЛЬКО в dev-окружении. */
    private static final PublicKey DEV_KEY = loadDevKey();

    private TrustedKey() {}

    /** Есть ли встроенный доверенный ключ. */
    public static boolean available() {
        return KEY != null;
    }

    /** Проверяет подпись встроенным ключом, а в dev-окружении — ещё и ключом из system-property. */
    public static boolean verify(String canonical, String signatureB64) {
        // A null signature is rejected before any key is tried.
        if (signatureB64 == null) return false;
        // The development key is tried first and can accept on its own; otherwise the bundled key
        // decides.
        if (DEV_KEY != null && verifyWith(DEV_KEY, canonical, signatureB64)) return true;
        return KEY != null && verifyWith(KEY, canonical, signatureB64);
    }

    /**
     * Any failure, such as bad Base64, a wrong-length signature or no Ed25519 provider, counts as
     * an invalid signature instead of propagating.
     */
    private static boolean verifyWith(PublicKey key, String canonical, String signatureB64) {
        try {
            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(key);
            sig.update(canonical.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getDecoder().decode(signatureB64));
        } catch (Exception e) {
            return false;
        }
    }

    /** Короткий отпечаток ключа — для ручной сверки глазами. */
    public static String fingerprint() {
        if (KEY == null) return "нет ключа";
        try {
            // SHA-256 of the key's encoded form, cut to the first 32 hex digits (128 bits) and
            // uppercased.
            String hex = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(KEY.getEncoded()))
                    .substring(0, 32).toUpperCase();
            StringBuilder grouped = new StringBuilder();
            // Groups by four with colons: 32 digits become 8 groups, 39 characters in all.
            for (int i = 0; i < hex.length(); i += 4) {
                if (i > 0) grouped.append(':');
                grouped.append(hex, i, i + 4);
            }
            return grouped.toString();
        } catch (Exception e) {
            return "?";
        }
    }

    /** Разработческий ключ — только в dev-окружении. */
    private static PublicKey loadDevKey() {
        String path = System.getProperty("sptour.devKey");
        // Returns null unless the property is set and the loader reports a development
        // environment, so a release run ignores the property.
        if (path == null || !FabricLoader.getInstance().isDevelopmentEnvironment()) return null;
        try {
            // Expects the file to hold Base64 of an X.509 SubjectPublicKeyInfo; surrounding
            // whitespace is trimmed.
            byte[] der = Base64.getDecoder().decode(Files.readString(Path.of(path)).trim());
            SptourClient.LOGGER.warn("DEV: доверяю тестовому ключу {}", path);
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            // Any read or key error silently disables the development key.
            return null;
        }
    }

    private static PublicKey load() {
        try (InputStream in = SptourClient.class.getResourceAsStream("/assets/sptour/module-key.pub")) {
            if (in == null) return null;
            // The resource is ASCII Base64 of the DER-encoded key; trim drops a trailing newline.
            byte[] der = Base64.getDecoder().decode(new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim());
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            // Logged because without this key only a development key can accept signatures.
            SptourClient.LOGGER.error("Не удалось прочитать module-key.pub", e);
            return null;
        }
    }
}

// Стенд: net.minecraft.class_156 (утилиты, открытие ссылок) — простая замена для запуска мода, не сама игра.
package net.minecraft;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import stubs.client.Game;

public final class class_156 {
    private static final Os OS = new Os();

    private class_156() {}

    public static Os method_668() { return OS; }

    /** Операционная система: открывает ссылку в «браузере». */
    public static final class Os {
        private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

        /** Печатает ссылку и, как браузер, один раз загружает её в фоне; ошибки не важны. */
        public void method_670(String url) {
            Game.print("[browser] " + url);
            try {
                http.sendAsync(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding());
            } catch (RuntimeException ignored) {
                // кривая ссылка — браузер просто ничего не откроет
            }
        }
    }
}

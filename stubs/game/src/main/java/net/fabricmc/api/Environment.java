// Стенд: net.fabricmc.api.Environment (пометка стороны, Fabric Loader) — простая замена для запуска мода, не сам загрузчик.
// Стенд ничего не вырезает по этой пометке: он всегда клиент.
package net.fabricmc.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Environment {
    EnvType value();
}

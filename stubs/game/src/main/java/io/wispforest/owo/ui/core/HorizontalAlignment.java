// Стенд: owo-lib HorizontalAlignment (выравнивание по горизонтали) — простая замена для запуска мода, не сам owo-lib.
package io.wispforest.owo.ui.core;

public enum HorizontalAlignment { LEFT, CENTER, RIGHT }

// Стенд: owo-lib VerticalAlignment (выравнивание по вертикали) — простая замена для запуска мода, не сам owo-lib.
package io.wispforest.owo.ui.core;

public enum VerticalAlignment { TOP, CENTER, BOTTOM }

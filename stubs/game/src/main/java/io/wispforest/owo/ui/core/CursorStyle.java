// Стенд: owo-lib CursorStyle (вид курсора) — простая замена для запуска мода, не сам owo-lib.
package io.wispforest.owo.ui.core;

public enum CursorStyle { POINTER, HAND }

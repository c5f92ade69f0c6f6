// Стенд: net.minecraft.class_642 (запись сервера) — простая замена для запуска мода, не сама игра.
package net.minecraft;

public class class_642 {
    public String field_3761;

    public class_642(String address) { field_3761 = address; }
}

package app.garnotro.nativeclient;

import java.util.Locale;

/** Amounts travel in cents: 12345 shows as "123.45 元". */
final class NativeBusinessPolicy {
    private NativeBusinessPolicy() {}

    static String money(long cents) {
        long whole = Math.abs(cents);
        return String.format(Locale.ROOT, "%s%d.%02d 元", cents < 0 ? "-" : "", whole / 100, whole % 100);
    }
}

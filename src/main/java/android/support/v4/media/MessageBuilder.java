package android.support.v4.media;

/** The app's own small message helpers (not part of the support media library). */
public final class MessageBuilder {
    private MessageBuilder() {
    }

    public static StringBuilder builderOf(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    public static String withNumber(int number, String prefix) {
        return prefix + number;
    }
}

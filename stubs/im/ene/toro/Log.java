/*
 * Stand-in for Toro's Log (im.ene.toro), which no registry here serves:
 * the one logging call the app makes through it, forwarded to android.util.Log.
 */
package im.ene.toro;

public final class Log {

    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag == null ? "Toro" : tag, String.valueOf(message));
    }
}

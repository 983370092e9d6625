/*
 * Stand-in for support-v13's ActivityCompat (android.support.v13.app), which no registry here serves:
 * support-v4's ActivityCompat, which it extends, does all that the app calls.
 */
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {
}

package torvador.net.mydiarymylife;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Helpers the tests share. */
public final class TestSupport {

    /** Lets the background executors and the main looper finish what they were handed. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowLooper.idleMainLooper();
    }
}

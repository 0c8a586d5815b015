package torvador.net.mydiarymylife;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import torvador.net.mydiarymylife.database.DiaryDbHelper;
import torvador.net.mydiarymylife.store.DiaryCache;

import static org.robolectric.Shadows.shadowOf;

/** Helpers the tests share. */
public final class TestSupport {

    /** Lets the background executors and the main looper finish what they were handed. */
    public static void settle() throws InterruptedException {
        // 20 rounds of 25 ms give executor threads at least 500 ms. Each idle then runs what they
        // posted to the main thread.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** A local time in 2021; month counts from 0. */
    public static long at(int month0, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes seconds, milliseconds and every other field, so the same arguments always
        // give the same millis.
        calendar.clear();
        calendar.set(2021, month0, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Empties the process-wide state that outlives a test in Robolectric's sandbox, as a restart
     * of the app's process would: DiaryCache's lists, maps and flags and the open database.
     */
    public static void restartProcess() throws Exception {
        for (Field field : DiaryCache.class.getDeclaredFields()) {
            // Only static, non-final fields hold state across tests. Final ones cannot be
            // reassigned.
            if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(null);
            // Collections and maps are emptied in place, so any view still holding them sees them
            // empty too.
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (field.getType() == boolean.class) {
                // Fields of other types keep their values.
                field.setBoolean(null, false);
            }
        }
        Field instance = DiaryDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((DiaryDbHelper) instance.get(null)).close();
            instance.set(null, null);
        }
    }
}

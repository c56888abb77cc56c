package de.velnovan.lottozahlenmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts what Android starts with the process (the manifest's startup provider, which brings up
 * WorkManager), and clears the app's singletons after each test, since Robolectric keeps static
 * state between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startProcess() {
        // Android names the app's process after its package; WorkManager runs work only there.
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = "de.velnovan.lottozahlenmanager";
        // The app's clock under Robolectric starts near 1970; a device's shows the date.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Robolectric.setupContentProvider(InitializationProvider.class,
                "de.velnovan.lottozahlenmanager.androidx-startup");
    }

    @After
    public void clearSingletons() throws Exception {
        WorkManagerImpl.setDelegate(null);
        for (Field f : new Field[] {Datenbank.class.getDeclaredField("instance"),
                GewinnzahlenCheckAlarm.class.getDeclaredField("instance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                AppInitializer.class.getDeclaredField("sInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while loaders and tasks work in the background. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the app from its launcher and follows it to the themed main activity. */
    static ActivityController<? extends Lottozahlenmanager> startApp() throws Exception {
        LottozahlenmanagerStarter starter = Robolectric.buildActivity(LottozahlenmanagerStarter.class).setup().get();
        Intent next = shadowOf(starter).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Lottozahlenmanager> c =
                (Class<? extends Lottozahlenmanager>) Class.forName(next.getComponent().getClassName());
        ActivityController<? extends Lottozahlenmanager> main = Robolectric.buildActivity(c, next).setup();
        idle();
        return main;
    }
}

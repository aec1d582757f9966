package com.selbetia.passconnect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.selbetia.passconnect.api.PMConnection;
import com.selbetia.passconnect.api.PMConnectionListener;
import com.selbetia.passconnect.api.PMError;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerLoginRequest;
import com.selbetia.passconnect.ui.BaseActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

import sun.misc.Unsafe;

import passmarket.server.PassMarketServer;

/**
 * Base of the tests that reach the replacement server: one server per test class on a free port,
 * with the app pointed at it through {@code passconnect.server}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected static PassMarketServer server;

    @BeforeClass
    public static void startServer() {
        server = PassMarketServer.start(0);
        System.setProperty("passconnect.server", server.getOrigin());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("passconnect.server");
    }

    /**
     * BaseActivity keeps the MainApp of its first load in a static final field; on a device there
     * is one MainApp a process, while Robolectric makes one a test in the same class loader.
     */
    @Before
    public void pointBaseActivityAtThisApp() throws Exception {
        Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Unsafe unsafe = (Unsafe) unsafeField.get(null);
        Field field = BaseActivity.class.getDeclaredField("mainApp");
        unsafe.ensureClassInitialized(BaseActivity.class);
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), MainApp.getInstance());
        // Play services' geofences outlive a test here; on a device they belong to the one app.
        LocationServices.GeofencingApi.removeGeofences(null, LocationServices.GeofencingApi.getGeofences().stream().map(Geofence::getRequestId).collect(Collectors.toList()));
    }

    /**
     * Waits until the API calls and tasks on AsyncTask's pool have ended. A result that came later
     * would run while Robolectric sets up the next test, before it has an application.
     */
    @After
    public void waitForBackgroundWork() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getTaskCount() == pool.getCompletedTaskCount());
    }

    /** Signs the demo consumer in through the API, as the sign-in screens do. */
    protected static void signIn() throws InterruptedException {
        call(l -> PassMarketConsumerAPI.logIn(PMConsumerLoginRequest.createWithPrimaryPhone("5551234567", "secret1"), l));
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("condition not met", condition.getAsBoolean());
    }

    /**
     * Starts an activity as the system does: one that finishes in onCreate is neither started nor
     * resumed.
     */
    protected static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The next activity the app asked to start, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Starts an API call with a listener and runs the main looper until it is heard of: returns
     * the call's value, or its PMError when it failed.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected static Object call(Function<PMConnectionListener, PMConnection> call) throws InterruptedException {
        final Object[] outcome = new Object[2];
        call.apply(new PMConnectionListener() {
            @Override public void onStarted(PMConnection connection) { }
            @Override public void onCompleted(Object value) { outcome[0] = value; outcome[1] = "done"; }
            @Override public void onCanceled() { outcome[1] = "canceled"; }
            @Override public void onFailed(PMError error) { outcome[0] = error; outcome[1] = "failed"; }
        }).start();
        for (int i = 0; i < 1000 && outcome[1] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("no outcome", outcome[1] != null);
        return outcome[0];
    }
}

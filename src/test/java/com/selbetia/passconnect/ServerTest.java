package com.selbetia.passconnect;

import static org.junit.Assert.assertTrue;

import com.selbetia.passconnect.api.PMConnection;
import com.selbetia.passconnect.api.PMConnectionListener;
import com.selbetia.passconnect.api.PMError;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Function;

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

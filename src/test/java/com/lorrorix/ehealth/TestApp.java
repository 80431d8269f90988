package com.lorrorix.ehealth;

import static org.robolectric.Shadows.shadowOf;

import com.lorrorix.ehealth.retrofit.RetrofitHelper;
import java.lang.reflect.Method;
import okhttp3.Dispatcher;
import org.robolectric.TestLifecycleApplication;

/**
 * The Application Robolectric makes in place of App (its Test-prefixed name): the host's part
 * before the app's own start. The server stand-in runs and the app is pointed at it, and Retrofit
 * is made to see the phone's VM ("Dalvik" in java.vm.name, read once when Retrofit first loads),
 * so that it posts the server's answers to the main thread as on a phone, not to OkHttp's threads.
 * A test ends only when the app's HTTP client (kept for the whole run) has no call in flight and
 * their answers have run on the main thread, so that none lands in the next test.
 */
public class TestApp extends App implements TestLifecycleApplication {
    @Override
    public void onCreate() {
        AppHost.server();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        Dispatcher calls = RetrofitHelper.INSTANCE.client(this).dispatcher();
        AppHost.waitUntil(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0 && shadowOf(getMainLooper()).isIdle());
    }
}

package com.lorrorix.ehealth;

/**
 * The Application Robolectric makes in place of App (its Test-prefixed name): the host's part
 * before the app's own start. The server stand-in runs and the app is pointed at it, and Retrofit
 * is made to see the phone's VM ("Dalvik" in java.vm.name, read once when Retrofit first loads),
 * so that it posts the server's answers to the main thread as on a phone, not to OkHttp's threads.
 */
public class TestApp extends App {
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
}

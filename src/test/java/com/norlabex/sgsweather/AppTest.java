package com.norlabex.sgsweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import standin.StandInServer;
import start.StartApp;

/** Starts each test on a fresh install, against the stand-in server and the sample feed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    static final String DATA = "data.weatherservice.example/data/data.json";
    protected StandInServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        setStatic(Norlabex.class, "single_instance", null);
        setStatic(MyDatabase.class, "single_instance", null);
        CrowdsourcePhotoFragment.uploaded = false;
        // FileProvider keeps each authority's roots, which lie in the last test's folders, and
        // JobIntentService each service's job scheduler, which is the last test's
        clearStatic(androidx.core.content.FileProvider.class, "sCache");
        clearStatic(androidx.core.app.JobIntentService.class, "sClassWorkEnqueuer");
        app = RuntimeEnvironment.getApplication();
        server = StartApp.startServer(Paths.get("stubs/feed"));
        StartApp.device();
    }

    @After
    public void stopServer() throws Exception {
        // the app's workers of this test finish here, so that none reaches into the next test
        workersDone();
        server.stop();
    }

    /** Waits for the app's worker threads to end, then runs what they posted. */
    protected static void workersDone() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t != Thread.currentThread() && t.getName().startsWith("Thread-")) t.join(10000);
        }
        settle(100);
    }

    /** Serves a copy of the sample feed whose file is changed by edit. */
    protected void feed(String file, UnaryOperator<String> edit) throws Exception {
        Path copy = Files.createTempDirectory("feed");
        Path from = Paths.get("stubs/feed");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = copy.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to);
                else Files.copy(f, to);
            }
        }
        Path target = copy.resolve(file);
        Files.writeString(target, edit.apply(Files.readString(target)));
        server.stop();
        server = StartApp.startServer(copy);
    }

    /** Points the app at a port where nothing answers. */
    protected void serverDown() throws IOException {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
        }
    }

    /**
     * Points the app at a link to the stand-in server on which a request naming cut waits until
     * hold opens, or with no hold gets an answer that breaks off after its first line, as a
     * dropped connection does.
     */
    protected void link(String cut, java.util.concurrent.CountDownLatch hold) throws IOException {
        java.net.ServerSocket link = new java.net.ServerSocket(0);
        int port = server.port();
        System.setProperty("http.proxyPort", String.valueOf(link.getLocalPort()));
        Thread relay = new Thread(() -> {
            while (true) {
                try (java.net.Socket app = link.accept(); java.net.Socket stand = new java.net.Socket("127.0.0.1", port)) {
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(app.getInputStream()));
                    StringBuilder request = new StringBuilder();
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) request.append(line).append("\r\n");
                    String first = "{\"pod\": \"d\",\n";
                    boolean named = request.toString().contains(cut);
                    if (named && hold != null) hold.await();
                    if (named && hold == null) {
                        app.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(first.length()) + "\r\n" + first).getBytes());
                    } else {
                        stand.getOutputStream().write((request + "\r\n").getBytes());
                        stand.getInputStream().transferTo(app.getOutputStream());
                    }
                } catch (IOException | InterruptedException | RuntimeException ignored) {
                    // the app went away
                }
            }
        }, "link");
        relay.setDaemon(true);
        relay.start();
    }

    protected HomeActivity launchHome(Intent extras) throws Exception {
        HomeActivity home = (HomeActivity) StartApp.launch(extras);
        waitFor(() -> {
            try {
                return (int) field(home, "task") > 0 && (int) field(home, "finishedTask") >= (int) field(home, "task") && !(boolean) field(home, "downloading");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        workersDone();
        return home;
    }

    /** The screen that a button of the home screen opens, as a user reaches it. */
    protected <T extends Activity> T fromHome(int button) throws Exception {
        HomeActivity home = launchHome(null);
        home.findViewById(button).performClick();
        return follow(home);
    }

    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent == null ? new Intent(app, cls) : intent.setClass(app, cls)).setup().get();
    }

    /** The next screen of this app that the activity started, past permission requests. */
    protected static Intent nextScreen(Activity from) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null || !next.getComponent().getPackageName().equals(from.getPackageName())));
        return next;
    }

    /** The screen that the given one started last, as the system would start it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = nextScreen(from);
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
    }

    /** A preference of the settings screen. */
    @SuppressWarnings("unchecked")
    protected static <T extends android.preference.Preference> T pref(SettingActivity settings, String key) {
        return (T) ((SettingFragment) settings.getFragmentManager().findFragmentById(R.id.settingFragment)).findPreference(key);
    }

    /** Taps a preference as the settings list does. */
    protected static void tapPref(SettingActivity settings, String key) {
        android.preference.Preference p = pref(settings, key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return StartApp.waitFor(condition, 20000);
    }

    protected static void settle(long millis) throws InterruptedException {
        StartApp.waitFor(() -> false, millis);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null) return null;
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected static GoogleMap map(Activity a) throws Exception {
        return (GoogleMap) field(a, "mMap");
    }

    protected static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void clearStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        ((java.util.Map<?, ?>) f.get(null)).clear();
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}

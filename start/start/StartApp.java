// The start: runs the app under Robolectric as its host, against the stand-in server and the
// sample feed in stubs/feed. It launches the manifest's launcher activity as the system would,
// prints what the home screen shows and writes a picture of it to target/home.png.
//
//   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Starts the stand-in server on the sample feed and makes it the app's HTTP proxy. */
    public static StandInServer startServer(java.nio.file.Path feed) throws Exception {
        StandInServer server = new StandInServer(feed, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /**
     * The phone: its own id, a speech engine that speaks US English, a camera, and a launcher that
     * draws a widget anew from each update.
     */
    public static void device() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        shadowOf(android.appwidget.AppWidgetManager.getInstance(context)).setAlwaysRecreateViewsDuringUpdate(true);
    }

    /** Launches the activity that the manifest names as the launcher, with the given extras. */
    public static Activity launch(Intent extras) throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        device();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(context, info.activityInfo.name).putExtras(extras == null ? new Intent() : extras);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        // the speech engine binds and reports that it is ready, as a device's does
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null) shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        return activity;
    }

    /**
     * Runs the main looper, its clock going with real time, until the condition holds, for at most
     * the given time.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Writes what the activity's window shows as a PNG. */
    public static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        StandInServer server = startServer(Paths.get("stubs/feed"));
        Activity home = launch(null);
        int temp = home.getResources().getIdentifier("textTemp", "id", home.getPackageName());
        waitFor(() -> !((TextView) home.findViewById(temp)).getText().toString().equals("-"), 20000);
        waitFor(() -> false, 3000);
        System.out.println("Home screen of " + home.getString(home.getApplicationInfo().labelRes) + ":");
        print((ViewGroup) home.getWindow().getDecorView(), home);
        screenshot(home, "target/home.png");
        System.out.println("Picture: target/home.png");
        server.stop();
    }

    private static void print(ViewGroup group, Activity a) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v.getVisibility() != View.VISIBLE) continue;
            if (v instanceof TextView && v.getId() != View.NO_ID && ((TextView) v).getText().length() > 0) {
                System.out.println("  " + a.getResources().getResourceEntryName(v.getId()) + ": " + ((TextView) v).getText());
            }
            if (v instanceof ViewGroup) print((ViewGroup) v, a);
        }
    }
}

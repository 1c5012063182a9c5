/*
 * Starts the app from its launcher intent under Robolectric and walks through up to ten screens,
 * saving each one's window as a PNG. On each pass the loop builds the activity named by the
 * current intent and creates any RingService the screen asked for. It then runs the main looper
 * until the screen starts another activity, draws the window to a file, and takes that started
 * activity as the next screen. The walk ends when a screen starts nothing or the tenth screen is
 * saved.
 */
package rs.vallerel.orionring2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android does, from the launcher, and follows the screens it opens, saving a
 * PNG of each to target/screens/. Run with: mvn test -Dtest=RunApp
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent next = new Intent(app, LauncherActivity.class);
        // The cap of ten ends a chain of screens that keep opening one another. The loop also ends
        // when a screen started no activity, since next is then null.
        for (int screen = 1; next != null && screen <= 10; screen++) {
            // The class is loaded by the name in the intent's component. The intent must therefore
            // be explicit and name an Activity subclass, or asSubclass throws ClassCastException.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            Intent service;
            // Robolectric only records started services. Draining the queue keeps old starts out
            // of later passes, and only RingService is built and started, and only while it isn't
            // ready.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                if (service.getComponent().getClassName().equals(RingService.class.getName()) && !RingService.isReady()) {
                    // Flags 0 and start id 1, as for a first start.
                    Robolectric.buildService(RingService.class, service).create().startCommand(0, 1);
                }
            }
            // Each of up to 100 rounds sleeps 30 ms of real time for background threads and runs
            // 500 ms of looper time. A screen therefore gets at most 3 s real and 50 s simulated
            // time to open the next one.
            for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
                Thread.sleep(30);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            // For example, the first screen is saved as 1-LauncherActivity.png.
            save(activity.getWindow().getDecorView(), new File(dir, screen + "-" + type.getSimpleName() + ".png"));
            next = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void save(View view, File file) throws Exception {
        // A view that was never laid out has a width or height of 0, which createBitmap rejects.
        // Each side is therefore at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

package standin.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The app's start: with the stand-in server up and the stand-in devices bonded ({@link AppHost}),
 * the launcher activity is found through the PackageManager from the manifest and started as a
 * home screen starts it, the services it starts are run, and what the first screen holds is
 * printed: one visible text a line, an empty field's hint in brackets. Run it with
 * {@code mvn -B -q -o test -Dtest=StartApp}.
 * <p/>
 * Tests drive the app's activities through the same stack: {@link #launch()}, {@link #next},
 * {@link #back()}, and {@link #closeAll()} after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class StartApp {
    private static final Deque<ActivityController<? extends Activity>> sStack = new ArrayDeque<>();

    @After
    public void tearDown() throws ReflectiveOperationException {
        closeAll();
        AppHost.stop();
    }

    @Test
    public void start() throws Exception {
        AppHost.start();
        Activity first = launch();
        Waiting.until("the login screen's branding", () -> isShown(first, "loginEnterButton"));
        System.out.println("== " + first.getClass().getSimpleName());
        List<String> lines = screen(first);
        for (String line : lines)
            System.out.println(line);
        assertTrue(lines.contains("[Email]") && lines.contains("[Password]") && lines.contains("Log in"));
    }

    /** A fresh start of the app: what runs is closed, and the manifest's launcher activity is started. */
    public static Activity launch() {
        closeAll();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(intent);
    }

    /** Waits for the activity that the one in front starts, checks its class, and brings it to the front. */
    public static Activity next(Class<? extends Activity> expected) throws InterruptedException {
        Activity front = sStack.peek().get();
        final Intent[] started = new Intent[1];
        Waiting.until(expected.getSimpleName() + " started", () -> (started[0] = shadowOf(front).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return open(started[0]);
    }

    /** The activity in front has finished: it goes, and the one below comes back to the front. */
    public static Activity back() {
        sStack.pop().pause().stop().destroy();
        ActivityController<? extends Activity> below = sStack.peek();
        below.restart().resume();
        runStartedServices();
        return below.get();
    }

    /** Closes every activity, as when the app's task goes. */
    public static void closeAll() {
        if (!sStack.isEmpty())
            sStack.pop().pause().stop().destroy();
        while (!sStack.isEmpty())
            sStack.pop().destroy();
    }

    /** Starts the activity that the intent names in front of the others, which pause and stop (and go when finishing). */
    private static Activity open(Intent intent) {
        ActivityController<? extends Activity> covered = sStack.peek();
        if (covered != null)
            covered.pause();
        ActivityController<? extends Activity> front = Robolectric.buildActivity(activityClass(intent), intent).setup();
        if (covered != null) {
            covered.stop();
            if (covered.get().isFinishing()) {
                sStack.pop();
                covered.destroy();
            }
        }
        sStack.push(front);
        runStartedServices();
        return front.get();
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs each service that the app has started and not yet run (IntentServices on their own thread). */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        int id = 1;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, started).create().startCommand(0, id++);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The view with that id name (in the app's package) is shown. */
    public static boolean isShown(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** The texts of the shown views, and the hints of the shown empty fields in brackets. */
    public static List<String> screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0)
                lines.add(text.getText().toString());
            else if (text.getHint() != null && text.getHint().length() > 0)
                lines.add("[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), lines);
        }
    }
}

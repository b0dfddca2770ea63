package com.fenvator.app.sharyshop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.fenvator.app.sharyshop.globals.PreferenceConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import webservice.WebServiceStandIn;

/**
 * Test helper: the web service stand-in that this JVM shares, pointed at by the base-URL setting,
 * requests to it as the app sends them, the app's singletons dropped, and the host's part of
 * starting activities the way Android does under Robolectric.
 */
public final class AppHost {
    private static WebServiceStandIn service;
    /** The app's background tasks not yet ended; the pool's own counts miss a task while it is handed to a thread. */
    static final AtomicInteger TASKS = new AtomicInteger();
    private static final Executor COUNTED_POOL = task -> {
        TASKS.incrementAndGet();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                task.run();
            } finally {
                TASKS.decrementAndGet();
            }
        });
    };

    private AppHost() {
    }

    /** The stand-in, started on a free port the first time; the setting points the app at it. */
    public static synchronized WebServiceStandIn service() throws Exception {
        if (service == null) {
            service = new WebServiceStandIn();
            System.setProperty("sharyshop.base_url", service.start(0));
        }
        return service;
    }

    /** Posts the form body to the stand-in's endpoint as the app does; gives the answer, or "" when it isn't 200. */
    public static String post(String endpoint, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(service().baseUrl() + "/" + endpoint).openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200)
            return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    /**
     * Drops the app's singletons, which outlive Robolectric's reset of files and databases, so a
     * test doesn't work on the last test's database helpers or friends.
     */
    public static void dropSingletons() throws ReflectiveOperationException {
        for (String name : new String[]{"data.bonuscards.BonusCardDatabase", "data.bonuscards.BonusCardManager",
                "data.users.UserCache", "data.users.FriendshipManager", "data.shoppinglists.ShoppingListDatabase",
                "utils.UserImageCache"}) {
            Field f = Class.forName("com.fenvator.app.sharyshop." + name).getDeclaredField("theInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Signs up a new account through the login and name screens, as a user does, with the
     * walkthrough marked seen, and gives the MainActivity that the name screen starts.
     */
    public static Activity signUp(String email, String password, String name) throws Exception {
        service();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(PreferenceConstants.PREF_SEEN_WALKTHROUGH_VERSION, 1).commit();
        final LoginActivity login = (LoginActivity) start(new Intent(app, LoginActivity.class));
        login.findViewById(R.id.button_signin_own).performClick();
        ((EditText) login.findViewById(R.id.editText_email)).setText(email);
        ((EditText) login.findViewById(R.id.editText_pass)).setText(password);
        login.performLogin(null);
        waitFor(login::isFinishing);
        final Activity nameScreen = next(login);
        ((EditText) nameScreen.findViewById(R.id.editText_user_name)).setText(name);
        nameScreen.findViewById(R.id.button_next).performClick();
        waitFor(nameScreen::isFinishing);
        return next(nameScreen);
    }

    /** Starts the activity that the intent names and brings it to the front. */
    public static Activity start(Intent intent) throws ReflectiveOperationException {
        ShadowPausedAsyncTask.overrideExecutor(COUNTED_POOL); // the app runs its tasks on this pool only
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        useFrameworkClassLoader(controller.get().getResources());
        return controller.start().postCreate(null).resume().visible().get();
    }

    /**
     * AppCompat's TintResources leaves Resources' class loader unset, so it falls back to the system
     * class loader. On a device that holds the framework; under Robolectric it holds another copy of
     * it, whose drawable classes (such as the progress spinner's) aren't this framework's. Here it
     * is pointed at the framework's own loader, as on a device.
     */
    static void useFrameworkClassLoader(Resources resources) throws ReflectiveOperationException {
        Field loader = Resources.class.getDeclaredField("mClassLoader");
        loader.setAccessible(true);
        loader.set(resources, Resources.class.getClassLoader());
        Field inflater = Resources.class.getDeclaredField("mDrawableInflater");
        inflater.setAccessible(true);
        inflater.set(resources, null);
    }

    /** Recreates the activity with its saved state, as turning the device does, and gives the new one. */
    public static Activity recreate(Activity activity) throws ReflectiveOperationException {
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (a.getClass() == activity.getClass() && a != activity && !a.isFinishing()) {
                useFrameworkClassLoader(a.getResources());
                return a;
            }
        }
        return null;
    }

    /** Starts the activity that the given one asked for last, or gives null when it asked for none. */
    public static Activity next(Activity from) throws ReflectiveOperationException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /**
     * Waits, while the caller holds the stand-in's state (synchronized on it), until a request of
     * the app has reached the stand-in and waits there for the caller to let go.
     */
    public static void waitForHeldRequest() throws Exception {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long me = Thread.currentThread().getId();
        waitFor(() -> Arrays.stream(threads.getThreadInfo(threads.getAllThreadIds()))
                .anyMatch(t -> t != null && t.getLockOwnerId() == me));
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

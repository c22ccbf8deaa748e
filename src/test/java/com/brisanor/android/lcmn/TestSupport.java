package com.brisanor.android.lcmn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.stubs.contentserver.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** What the tests share: the stand-in server on a copy of its data, the network, waiting, the launch. */
public final class TestSupport {

    private TestSupport() {
    }

    /** A copy of stubs/data that a test may change and the server may write to. */
    public static File copyServerData() throws IOException {
        Path data = new File("stubs/data").toPath();
        Path copy = Files.createTempDirectory("server-data");
        try (Stream<Path> files = Files.walk(data)) {
            for (Path source : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(data.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return copy.toFile();
    }

    /** Starts the stand-in content server at the address the app is set to. */
    public static ContentServer startServer(File dataDir) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        int port = new URL(context.getString(R.string.content_server_url)).getPort();
        return ContentServer.start(port, dataDir);
    }

    public static ContentServer startServer() throws IOException {
        return startServer(copyServerData());
    }

    /** Robolectric's network has no internet capability until it is given one. */
    public static void connectNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm.getNetworkCapabilities(cm.getActiveNetwork()))
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** Runs the main looper until the condition holds, letting background work go on. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the activity the manifest declares as the launcher, waits for the activity it opens
     * next, and starts that one as the system would.
     */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        // Created and resumed but never made visible: the splash keeps its content from drawing,
        // and a window that never draws keeps Robolectric's native graphics asking for frames.
        Activity splash = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launcher.activityInfo.name), main)
                .create().start().postCreate(null).resume().get();
        Intent next = nextStarted(splash);
        return Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next)
                .setup().get();
    }

    /** Waits until the activity starts another one, and returns the intent it started it with. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The names of the publications the library screen lists, in order. */
    public static List<String> publicationNames(Activity library) {
        ListAdapter adapter = ((ListView) library.findViewById(R.id.library_view)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Publication) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** What ActivityController's pause().stop().destroy() does, for an activity started by launch(). */
    public static void destroy(Activity activity) {
        if (!activity.isDestroyed()) {
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            instrumentation.callActivityOnPause(activity);
            instrumentation.callActivityOnStop(activity);
            instrumentation.callActivityOnDestroy(activity);
        }
    }

    /** The action bar's menu view, which holds the options menu the activity made. */
    public static ActionMenuView findActionMenu(View view) {
        if (view instanceof ActionMenuView) {
            return (ActionMenuView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = findActionMenu(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

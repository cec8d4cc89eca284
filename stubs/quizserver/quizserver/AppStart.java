// The app's start for a person (README): the stand-in quiz server on 127.0.0.1 and the launcher
// activity under Robolectric, the host here. It waits until the main menu shows and prints the
// category titles it lists. Run it alone with mvn's -Dtest=AppStart; -Dquiz.data=FILE names
// another data file. Its helpers serve the tests too.
package quizserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.alnerel.icofradequiz.LauncherActivity;
import com.alnerel.icofradequiz.MainActivity_;
import com.alnerel.icofradequiz.R;
import com.alnerel.icofradequiz.helpers.CategoryAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static final String DATA_FILE = "stubs/quizserver/data/quiz.json";

    /** Starts the stand-in server on that data file and points the app at it. */
    public static QuizServer startServer(File dataFile) throws IOException {
        QuizServer server = new QuizServer(dataFile);
        System.setProperty("icofrade.server", server.start() + "web/trivial/");
        return server;
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 20 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher, waits for the activity it opens, and starts that one. */
    public static ActivityController<MainActivity_> launch() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        Intent[] next = new Intent[1];
        waitUntil("the launcher to open the main menu",
                () -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        shadowOf(launcher).getNextStartedActivityForResult(); // the same start, listed there too
        ActivityController<MainActivity_> controller =
                Robolectric.buildActivity(MainActivity_.class, next[0]).setup();
        waitUntil("the main menu", () -> menuList(controller.get()) != null);
        return controller;
    }

    public static ExpandableListView menuList(MainActivity_ activity) {
        return (ExpandableListView) activity.findViewById(R.id.categories_list);
    }

    @Test
    public void start() throws IOException {
        QuizServer server = startServer(new File(System.getProperty("quiz.data", DATA_FILE)));
        try {
            ExpandableListView list = menuList(launch().get());
            CategoryAdapter adapter = (CategoryAdapter) list.getExpandableListAdapter();
            System.out.println("Main menu of iCofrade Quiz, " + adapter.getGroupCount() + " categories:");
            for (int i = 0; i < adapter.getGroupCount(); i++) System.out.println("  " + adapter.getGroup(i).title);
        } finally {
            server.stop();
        }
    }
}

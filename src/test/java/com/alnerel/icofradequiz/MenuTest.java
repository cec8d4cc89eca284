/*
 * Robolectric tests of start-up and the main menu against a local QuizServer started before each
 * test. They check that the categories request names the project and that each row shows its
 * category picture. They also check that LauncherActivity keeps retrying while the server address
 * leads nowhere and opens MainActivity_ once the server answers, and that tapping a row expands it
 * and animates its button row.
 */
package com.alnerel.icofradequiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quizserver.AppStart.launch;
import static quizserver.AppStart.menuList;
import static quizserver.AppStart.startServer;
import static quizserver.AppStart.waitUntil;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

import quizserver.AppStart;
import quizserver.QuizServer;

/** The start and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    QuizServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer(new File(AppStart.DATA_FILE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mainMenuListsTheServedCategoriesWithTheirPictures() {
        ExpandableListView list = menuList(launch().get());
        // The expected pictures follow the served order of the four categories, one per group.
        assertEquals("icofrade", server.calls("categories").get(0).get("project"));
        int[] pictures = {R.drawable.categoria_sevilla, R.drawable.categoria_malaga,
                R.drawable.categoria_cordoba, R.drawable.categoria_granada};
        assertEquals(pictures.length, list.getExpandableListAdapter().getGroupCount());
        // The child count equals the group count only while every group is closed and all rows are
        // on screen.
        assertEquals(pictures.length, list.getChildCount());
        for (int i = 0; i < pictures.length; i++) {
            ImageView picture = (ImageView) list.getChildAt(i).findViewById(R.id.category_background);
            assertEquals(pictures[i], shadowOf(picture.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void launcherKeepsTryingUntilTheServerAnswers() throws Exception {
        int deadPort;
        // Binding port 0 and closing the socket at once yields a port nothing listens on, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        System.setProperty("icofrade.server", "http://127.0.0.1:" + deadPort + "/web/trivial/");
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // 700 steps of 10 ms give 7 s of looper time, enough for the 3 s retry to come due about
        // twice; the real 1 ms sleep lets the HTTP client's threads report each failure.
        for (int i = 0; i < 700; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        // Nothing has started yet, since every attempt so far failed.
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // The new address takes effect at the next scheduled retry, because RestClient reads the
        // property on every request.
        System.setProperty("icofrade.server", server.baseUrl() + "web/trivial/");
        waitUntil("the main menu to open", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(MainActivity_.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // The launcher finishes itself right after starting the menu.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void tappingARowShowsItsButtonsWithAnAnimation() {
        ExpandableListView list = menuList(launch().get());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // lay the list out at once, before its animations have had a frame
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());

        assertTrue(list.isGroupExpanded(0));
        // Index 1 is the first group's child row, directly below its header.
        View buttons = list.getChildAt(1);
        // The grow animation was attached during the manual layout and is still there, because no
        // frame has run yet.
        assertNotNull(buttons.getAnimation());
        assertEquals("Play", ((Button) buttons.findViewById(R.id.menu_playnow)).getText().toString());
        assertEquals("Achievements", ((Button) buttons.findViewById(R.id.achievements_button)).getText().toString());
        assertEquals("Leaderboards", ((Button) buttons.findViewById(R.id.leaderboards_button)).getText().toString());
    }
}

/*
 * Tests of the app's start. Each test writes files into storage, starts MainActivity and checks
 * which child of its ViewFlipper the screen helper reports: 2 for the file browser and 1 for a
 * message. The first test also follows the footer links, which start a viewing intent or finish
 * the activity.
 */
package in.gartatix.play;

import android.content.Intent;
import android.widget.ExpandableListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: MainActivity passes the service check and opens to its file browser. */
public class StartTest extends AppTestBase {

    @Test
    public void startsOnTheFileBrowserAndItsLinksWork() throws Exception {
        // One file in one folder, so the browser is expected to show a single group.
        storageFile("CONTENT/Biology/Cells.ABCDE.WPI", "video");

        MainActivity a = startMain(null);

        assertEquals(2, screen(a));
        assertEquals(1, ((ExpandableListView) a.findViewById(R.id.elvFiles)).getExpandableListAdapter().getGroupCount());
        assertTrue(text(a, R.id.txtOwner).startsWith("Example Training Academy. All rights reserved."));
        assertEquals("Example Training Academy", text(a, R.id.lnkAboutUs));

        click(a, R.id.lnkAboutUs);
        Intent site = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.publisher.example/", site.getDataString());
        click(a, R.id.lnkPoweredBy);
        assertEquals("http://support.example", nextStarted(a).getDataString());
        click(a, R.id.lnkClose);
        assertTrue(a.isFinishing());
    }

    @Test
    public void turningWhileTheServiceCheckWaitsStartsTheNewScreen() throws Exception {
        storageFile("CONTENT/Biology/Cells.ABCDE.WPI", "video");

        // The callback does nothing, so only the turn is under test, made while the service check
        // is still pending.
        assertEquals(2, screen(turnedWhileTasksWait(null, a -> { })));
    }

    @Test
    public void unreachableServiceShowsTheRetryMessage() throws Exception {
        storageFile("CONTENT/Biology/Cells.ABCDE.WPI", "video");
        serviceUnreachable();

        MainActivity a = startMain(null);

        // An unreachable service leaves the app on the message screen even though content exists.
        assertEquals(1, screen(a));
        assertTrue(text(a, R.id.txtMessage).startsWith("Server contact is required for a millisecond. Please exit and retry. "));
    }

    @Test
    public void noContentFilesShowsTheMessage() throws Exception {
        // This file lacks the content naming, so the browser has nothing to list.
        storageFile("CONTENT/readme.txt", "not content");

        MainActivity a = startMain(null);

        assertEquals(1, screen(a));
        assertTrue(text(a, R.id.txtMessage).startsWith("No video files found."));
    }
}

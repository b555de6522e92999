/*
 * Checks that a tap on a pdf or quiz file starts the right document activity, and what that
 * activity shows. open writes one file, so the tap on group 0, child 0 always hits it; the
 * returned intent is then used to build ScreenSlidePagerActivity or CMyQuizActivity directly. Each
 * document type is covered by one readable case and one unreadable case, and an unreadable file
 * must give a toast and finish.
 */
package in.gartatix.play;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import in.gartatix.pdfdoc.ScreenSlidePagerActivity;
import in.gartatix.quizdoc.CMyQuizActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** PDF documents and quizzes, opened from a tap in the list. */
public class DocumentTest extends AppTestBase {
    /**
     * A minimal PDF: a catalog pointing to a page tree whose Kids list three page objects, with
     * /Count 3.
     */
    static final String THREE_PAGES = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
            + "5 0 obj << /Type /Page /Parent 2 0 R >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n";

    static Intent open(String path, String content) throws Exception {
        storageFile(path, content);
        MainActivity a = startMain(null);
        tap(a, 0, 0);
        // Null when the tap started no activity, which would make the builder calls below fail.
        return nextStarted(a);
    }

    @Test
    public void pdfShowsItsPagesAsSlides() throws Exception {
        ScreenSlidePagerActivity p = Robolectric.buildActivity(ScreenSlidePagerActivity.class,
                open("CONTENT/Docs/Notes.ABCDE.pdf", THREE_PAGES)).setup().get();

        // The ViewPager is the first child of the activity's content view, not a view with an id.
        ViewPager pager = (ViewPager) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
        // The title is the file's title part, without the package and extension.
        assertEquals("Notes", p.getTitle().toString());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // Page 0 must already have an image when the activity has just been set up.
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
        pager.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void unreadablePdfGivesAToastAndReturns() throws Exception {
        ScreenSlidePagerActivity p = Robolectric.buildActivity(ScreenSlidePagerActivity.class,
                open("CONTENT/Docs/Broken.ABCDE.pdf", "not a pdf")).setup().get();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The document could not be opened."));
        assertTrue(p.isFinishing());
    }

    @Test
    public void quizAsksEachQuestionAndEndsOnTheScore() throws Exception {
        // Three questions; the correct option indices are 1, 0 and 0.
        CMyQuizActivity q = Robolectric.buildActivity(CMyQuizActivity.class, open("CONTENT/Docs/Cells.ABCDE.quiz",
                "[{\"question\":\"Q1\",\"options\":[\"a\",\"b\"],\"answer\":1},"
                        + "{\"question\":\"Q2\",\"options\":[\"a\",\"b\",\"c\"],\"answer\":0},"
                        + "{\"question\":\"Q3\",\"options\":[\"a\",\"b\"],\"answer\":0}]")).setup().get();
        TextView txt = q.findViewById(R.id.txtQuestion);
        RadioGroup rg = q.findViewById(R.id.rgOptions);
        Button next = q.findViewById(R.id.btnNext);

        assertTrue(txt.getText().toString().startsWith("Question 1 of 3"));
        // Next with nothing chosen must only show a toast and stay on question 1.
        next.performClick();
        assertEquals("Please choose an answer.", ShadowToast.getTextOfLatestToast());
        assertTrue(txt.getText().toString().startsWith("Question 1 of 3"));

        // The answers given are 1, 0 and 1 against 1, 0 and 0: the first two are right and the
        // third is wrong, so the score is 2 of 3.
        for (int answer : new int[]{1, 0, 1}) {
            // The radio buttons are the group's children in option order, so child n is option n.
            rg.check(rg.getChildAt(answer).getId());
            next.performClick();
        }
        assertEquals("2 of 3 correct", txt.getText().toString());
    }

    @Test
    public void unreadableQuizGivesAToastAndReturns() throws Exception {
        // Not valid JSON, so the quiz cannot be read.
        CMyQuizActivity q = Robolectric.buildActivity(CMyQuizActivity.class,
                open("CONTENT/Docs/Cells.ABCDE.quiz", "{no quiz")).setup().get();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The quiz could not be read."));
        assertTrue(q.isFinishing());
    }
}

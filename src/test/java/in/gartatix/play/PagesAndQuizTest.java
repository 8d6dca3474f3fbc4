/*
 * Follows content from the list into the two viewers it opens, ScreenSlidePagerActivity for pages
 * and CMyQuizActivity for a quiz, each built from the intent MainActivity asked to start. Native
 * graphics mode makes the decoded PNG pages real bitmaps, so their widths and pixels can be read.
 * The quiz is driven through the JavaScript interface registered under "_" on its WebView. Each
 * check reads the last HTML the activity loaded, after idling the main looper.
 */
package in.gartatix.play;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;

import in.gartatix.ContentFiles;
import in.gartatix.pdfdoc.ScreenSlidePagerActivity;
import in.gartatix.quizdoc.CMyQuizActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesAndQuizTest extends PlayerTestBase {

    @Test
    public void pagesOpenOnPageOneAndSwipeToTheOthers() throws Exception {
        // Three pages told apart by width (10, 11 and 12) and by colour, so pageWidths shows which
        // pages the pager has built.
        byte[][] pages = {ContentFiles.png(10, 20, 0xFF0000), ContentFiles.png(11, 20, 0x00FF00), ContentFiles.png(12, 20, 0x0000FF)};
        ContentFiles.write(content("CONTENT/Slides.ISHX"), "ABCDE", ContentFiles.PAGES, new byte[0], pages, null);
        MainActivity ma = startList();
        tap(ma, "➔ Slides");
        ScreenSlidePagerActivity viewer = startNext(ma, ScreenSlidePagerActivity.class);
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // On page one the pager holds only the shown page and its neighbour as children, the pages
        // of width 10 and 11.
        assertEquals(Set.of(10, 11), pageWidths(pager));
        pager.setCurrentItem(2, false);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        // On the last page, index 2, the children are the middle page and the last page.
        assertEquals(Set.of(11, 12), pageWidths(pager));
        // The last child is the blue page: colour 0x0000FF with full alpha reads back as
        // 0xFF0000FF at any inner pixel.
        assertEquals(0xFF0000FF, ((BitmapDrawable) ((ImageView) pager.getChildAt(pager.getChildCount() - 1)).getDrawable()).getBitmap().getPixel(5, 5));
    }

    /**
     * Gathers the widths into a set, so the check does not depend on the order of the pager's
     * children.
     */
    private static Set<Integer> pageWidths(ViewPager pager) {
        Set<Integer> widths = new HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            widths.add(((BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable()).getBitmap().getWidth());
        }
        return widths;
    }

    @Test
    public void quizEvaluatesMovesBetweenQuestionsAndKeepsItsPlaceOnRotation() throws Exception {
        // Three questions whose correct answers are a, bc and e.
        ContentFiles.write(content("CONTENT/Quiz.ISHQ"), "ABCDE", ContentFiles.QUIZ, new byte[0], null, ContentFiles.quizXml("a", "bc", "e"));
        MainActivity ma = startList();
        tap(ma, "• Quiz");
        ActivityController<CMyQuizActivity> quiz = Robolectric.buildActivity(CMyQuizActivity.class, shadowOf(ma).getNextStartedActivity()).setup();
        waitFor(() -> quiz.get().findViewById(R.id.wvMain) != null);
        String page = page(quiz);
        assertTrue(page.contains("Question 1 of 3") && page.contains("Question text 1") && page.contains("Option&nbsp;E"));
        // On the first question the left button's div carries the xdis class and the right one
        // does not. On question 2 the left loses it, and on the last question the right gains it.
        assertTrue(page.contains("<div class=\"xdis fL\">") && page.contains("<div class=\" fR\">"));

        // Taken from the WebView shadow, this is the object the page's script calls; calling its
        // methods acts as the page's buttons would.
        CMyQuizActivity.WebAppInterface js = (CMyQuizActivity.WebAppInterface) shadowOf((WebView) quiz.get().findViewById(R.id.wvMain)).getJavascriptInterface("_");
        js.doSend("a");
        assertTrue(page(quiz).contains("\u2714 Correct"));
        assertTrue(page(quiz).contains("Correct Answer: a"));
        js.next();
        assertTrue(page(quiz).contains("Question 2 of 3") && page(quiz).contains("<div class=\" fL\">"));
        js.doSend("b");
        assertTrue(page(quiz).contains("\u2718 Wrong"));
        // A second answer on the same question is evaluated again: the wrong ad also shows the
        // correct answer bc.
        js.doSend("ad");
        assertTrue(page(quiz).contains("\u2718 Wrong") && page(quiz).contains("Correct Answer: bc"));
        js.next();
        // An empty answer on question 3 counts as unattempted.
        js.doSend("");
        page = page(quiz);
        assertTrue(page.contains("Unattempted") && page.contains("Correct Answer: e"));
        assertTrue(page.contains("<div class=\"xdis fR\">") && page.contains(ma.getString(R.string.poweredby)));

        // recreate rebuilds the activity as a rotation would, and the quiz must come back on
        // question 3 with its unattempted state.
        quiz.recreate();
        page = page(quiz);
        assertTrue(page.contains("Question 3 of 3") && page.contains("Unattempted"));
        // Fetched again because the recreated activity has a new WebView.
        js = (CMyQuizActivity.WebAppInterface) shadowOf((WebView) quiz.get().findViewById(R.id.wvMain)).getJavascriptInterface("_");
        js.prev();
        page = page(quiz);
        // Going back shows question 2 unevaluated again, with its prompt, and without the
        // powered-by text of the last question.
        assertTrue(page.contains("Question 2 of 3") && page.contains("click to evaluate"));
        assertFalse(page.contains("Powered by"));
    }

    @Test
    public void quizRotatedBeforeItIsReadShowsItsFirstQuestion() throws Exception {
        ContentFiles.write(content("CONTENT/Quiz.ISHQ"), "ABCDE", ContentFiles.QUIZ, new byte[0], null, ContentFiles.quizXml("a", "bc", "e"));
        MainActivity ma = startList();
        tap(ma, "• Quiz");
        // Collects the async reads instead of running them, so the recreate below happens before
        // the quiz file is read. Running them afterwards must still show question 1.
        List<Runnable> reads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        ActivityController<CMyQuizActivity> quiz = Robolectric.buildActivity(CMyQuizActivity.class, shadowOf(ma).getNextStartedActivity()).setup();
        quiz.recreate();
        reads.forEach(Runnable::run);
        assertTrue(page(quiz).contains("Question 1 of 3"));
    }

    /**
     * Idles the main looper first so posted loads finish, then returns the data of the WebView's
     * last loadDataWithBaseURL call.
     */
    private static String page(ActivityController<CMyQuizActivity> quiz) {
        shadowOf(getMainLooper()).idle();
        return shadowOf((WebView) quiz.get().findViewById(R.id.wvMain)).getLastLoadDataWithBaseURL().data;
    }
}

/*
 * Shows a quiz for the app controller's current content file in a WebView, one question per page.
 * On first start, a background task parses the file's quiz XML into CQuestionData objects and
 * hands them to the activity. The activity then builds the WebView and renders the question at
 * mCurrentQIndex. After a configuration change, the list comes back from the app controller, and
 * the index and mode come from the saved Bundle. Each page is an HTML string built by
 * loadQuestion; its links and button call back into Java through a JavaScript interface named "_",
 * whose methods move the index or record an answer, switch the mode and render again.
 */
package in.gartatix.quizdoc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import in.gartatix.app.GartatixAppController;
import in.gartatix.play.MainActivity;
import in.gartatix.play.R;
import in.gartatix.vidlist.CContentFile;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CMyQuizActivity extends Activity {

    private static final String TAG = "CMyQuizActivity";

    /**
     * Two render modes: a question page that takes an answer, and a solution page that grades the
     * stored response and shows the answer and the solution.
     */
    private static int LOADTYPE_QUESTION = 0;
    private static int LOADTYPE_SOLUTION = 1;

    private static final String SAVED_QCURRENT = "mCurrentQ";
    private static final String SAVED_QCURRENTLOADTYPE = "mCurrentQLoadType";

    /**
     * Created during activity construction on the main thread, so it posts to the main looper;
     * loadQuestion relies on this to touch the WebView from JavaScript bridge calls.
     */
    private Handler mHandler = new Handler();

    /**
     * After a save, this is the same list object that the app controller holds, so the responses
     * written into its elements survive a configuration change.
     */
    ArrayList<CQuestionData> mAllQuestions = new ArrayList<>();
    /**
     * Volatile because the JavaScript interface methods write these on the WebView's bridge
     * thread, while the posted render runnable reads them on the main thread.
     */
    volatile int mCurrentQIndex = 0;
    volatile int mCurrentLoadType = LOADTYPE_QUESTION;
    GartatixAppController mHac = GartatixAppController.getInstance();

    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CContentFile videoFile = mHac.getCurrentVideoFile();
        // Without a current content file there is nothing to read a quiz from, so the activity
        // closes before setting any content view.
        if (null == videoFile) {
            Log.d(TAG, "premature finsh...");
            finish();
            return;
        }

        // Block screenshots and screen recording of the quiz.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        if (null != savedInstanceState && null != mHac.getAllQuestions() && !mHac.getAllQuestions().isEmpty()) {
            // Questions are kept in the app controller across configuration changes; a rotation
            // before they are read reads them again.
            mAllQuestions = mHac.getAllQuestions();

            // Missing keys fall back to the first question in question mode.
            mCurrentQIndex = savedInstanceState.getInt(SAVED_QCURRENT, 0);
            mCurrentLoadType = savedInstanceState.getInt(SAVED_QCURRENTLOADTYPE, LOADTYPE_QUESTION);

            Log.d(TAG, "recovered Question count: " + (null != mAllQuestions ? mAllQuestions.size() : 0));
            initGUI();

        } else {
            // Reading and parsing run off the main thread; the GUI is built only after the task
            // delivers the questions.
            new ReadQuizTask(this).execute(videoFile);
        }
    }

    /**
     * Static, with only a weak reference to the activity, so a running task does not keep a
     * destroyed activity alive; results are collected in its own list and handed over on the main
     * thread.
     */
    private static class ReadQuizTask extends AsyncTask<CContentFile, Void, Void> {
        private WeakReference<CMyQuizActivity> activityRef;
        private ArrayList<CQuestionData> questions = new ArrayList<>();

        ReadQuizTask(CMyQuizActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(CContentFile... params) {
            CMyQuizActivity activity = activityRef.get();
            // The activity is fetched only to skip the work if it has already been collected; any
            // setup failure below also returns early with an empty list.
            if (null == activity) return null;
            CContentFile videoFile = params[0];
            boolean success = true;
            XmlPullParserFactory factory = null;
            try {
                factory = XmlPullParserFactory.newInstance();
            } catch (XmlPullParserException e) {
                success = false;
            }
            if (!success) return null;

            factory.setNamespaceAware(true);
            XmlPullParser parser = null;
            try {
                parser = factory.newPullParser();
            } catch (XmlPullParserException e) {
                success = false;
            }
            if (!success) return null;

            try {
                parser.setInput(new StringReader(videoFile.readQuizXML()));
            } catch (XmlPullParserException e) {
                success = false;
            }
            if (!success) return null;

            Log.d(TAG, "XML Quiz read!");

            int eventType = 0;
            try {
                eventType = parser.getEventType();
            } catch (XmlPullParserException e) {
                success = false;
            }
            if (!success) return null;

            String name = null;
            CQuestionData tmpbuffQData = null;
            String text = null;

            // Each START_TAG resets text to "", TEXT events overwrite it, and the matching END_TAG
            // copies it into a field. For example, <QID>7</QID> stores QID "7", while an empty
            // <QText/> stores "".
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    name = parser.getName();
                    text = "";
                    if ("CQuestionData".equals(name)) {
                        tmpbuffQData = new CQuestionData();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Tags outside a CQuestionData element are ignored, because the buffer is null
                    // there.
                    if (null != tmpbuffQData) {
                        name = parser.getName();
                        if ("CQuestionData".equals(name)) {
                            questions.add(tmpbuffQData);
                            Log.d(TAG, "Question read answer" + tmpbuffQData.Answer);
                            tmpbuffQData = null;
                        } else if ("QText".equals(name)) {
                            tmpbuffQData.QText = text;
                        } else if ("QID".equals(name)) {
                            tmpbuffQData.QID = text;
                        } else if ("QImageBase64".equals(name)) {
                            tmpbuffQData.QImage = text;
                            Log.d(TAG, "QImage" + tmpbuffQData.QImage);
                        } else if ("Answer".equals(name)) {
                            tmpbuffQData.Answer = text;
                            Log.d(TAG, "answer = " + text);
                        } else if ("SolImageBase64".equals(name)) {
                            tmpbuffQData.QSolImage = text;
                        } else if ("QSolText".equals(name)) {
                            tmpbuffQData.QSolText = text;
                        }
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    text = parser.getText();
                }
                try {
                    eventType = parser.next();
                } catch (XmlPullParserException | IOException e) {
                    // A parse or read error ends the loop, but the questions completed before it
                    // are still kept.
                    break;
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            CMyQuizActivity activity = activityRef.get();
            if (null == activity) return;
            // Runs on the main thread, so appending to the activity's list and building the GUI
            // here does not race the render code.
            activity.mAllQuestions.addAll(questions);

            Log.d(TAG, "Deserialized Question count: " + (null != activity.mAllQuestions ? activity.mAllQuestions.size() : 0));
            CMyQuizActivity.initGUI(activity);

        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The question objects are not put into the Bundle; they are parked in the app controller,
        // and only the index and the mode go into outState.
        mHac.setAllQuestions(mAllQuestions);
        outState.putInt(SAVED_QCURRENT, mCurrentQIndex);
        outState.putInt(SAVED_QCURRENTLOADTYPE, mCurrentLoadType);
        super.onSaveInstanceState(outState);
    }

    void initGUI() {
        initGUI(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    static void initGUI(CMyQuizActivity activity) {
        activity.setContentView(R.layout.activity_quizview);
        activity.mWebView = activity.findViewById(R.id.wvMain);
        activity.mWebView.getSettings().setBuiltInZoomControls(true);
        activity.mWebView.getSettings().setJavaScriptEnabled(true);
        activity.mWebView.setLongClickable(true);
        activity.mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes every long press, so the WebView's default long-press
                // handling does not run.
                return true;
            }
        });
        // The name "_" must match the javascript:_.prev(), _.next() and _.doSend(...) calls
        // written into the generated HTML.
        activity.mWebView.addJavascriptInterface(activity.new WebAppInterface(), "_");
        activity.loadQuestion();

    }


    void loadQuestion() {
        // Posted to the main thread because callers include JavaScript interface methods running
        // on the WebView's bridge thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                StringBuilder strb = new StringBuilder();

                strb.append("<!DOCTYPE html><html><head><style type=\"text/css\">html, body{padding:0px;margin:0px;font-weight:bold;}img.nav{display:inline;width:32px;vertical-align:middle}img.Q{display: block;margin-left: auto;margin-right: auto;width:99%}.fR{float:right;}.fL{float:left;}.clr{clear:both;}div.nav{padding:4px;background-color:#efefef;margin-bottom:4px;}div.qhdg{margin:2px;font-size:large;font-weight:bold;color:navy;text-align:center;}.xdis{display:none}a{text-decoration:none}div.qtxt{font-size:large;margin:4px 1px;font-style: italic;}</style><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" /></head><body>");

                CQuestionData cq = mAllQuestions.get(mCurrentQIndex);

                if (LOADTYPE_QUESTION == mCurrentLoadType) {
                    // Entering question mode clears any earlier response, so all checkboxes start
                    // unchecked. This also makes Response non-null for the contains checks below.
                    cq.Response = "";
                }

                // The "xdis" class hides Previous on the first question and Next on the last. For
                // example, with 3 questions at index 2, Next is hidden and the heading reads
                // "Question 3 of 3".
                strb.append(String.format(Locale.ENGLISH,
                        "<div class=\"nav\"><div class=\"%s fL\"><a href=\"javascript:_.prev();\"><img class=\"nav\" src=\"back.png\" />&laquo;Previous</a></div><div class=\"%s fR\"><a  href=\"javascript:_.next();\">Next&raquo;<img class=\"nav\" src=\"next.png\" /></a></div><div class=\"clr\"></div></div>",
                        (mCurrentQIndex <= 0) ? "xdis" : "", (mCurrentQIndex >= (mAllQuestions.size() - 1)) ? "xdis" : ""));

                strb.append(String.format(Locale.ENGLISH,
                        "<div class=\"qhdg\">Question %d of %d</div>",
                        mCurrentQIndex + 1, mAllQuestions.size()));

                strb.append("<div style=\"padding:4px;\">");

                if (LOADTYPE_SOLUTION == mCurrentLoadType) {
                    // An empty or null response shows as Unattempted. Spaces are skipped on both
                    // sides, so Answer "ac" with Response "ca" is Correct. Response "a" passes the
                    // first loop but fails the second on 'c', so it is Wrong.
                    boolean QAttempted = (null != cq.Response && cq.Response.length() > 0);
                    boolean QCorrect = QAttempted;
                    if (QCorrect) {
                        // Every chosen option must be part of the answer, and every option of the
                        // answer chosen.
                        for (int i = 0; i < cq.Response.length(); i++) {
                            char ch = cq.Response.charAt(i);
                            if (' ' != ch && cq.Answer.indexOf(ch) < 0) {
                                QCorrect = false;
                                break;
                            }
                        }
                        for (int i = 0; QCorrect && i < cq.Answer.length(); i++) {
                            char ch = cq.Answer.charAt(i);
                            if (' ' != ch && cq.Response.indexOf(ch) < 0) {
                                QCorrect = false;
                            }
                        }
                    }
                    // htmlText returns null for null input, and String.format prints that as
                    // "null".
                    strb.append(String.format("<div style=\"margin:10px 0px;text-align:center\">Your answer: %s (%s)</div>",
                            htmlText(cq.Response),
                            (!QAttempted) ? "<span style=\"color:Orange\">Unattempted<span>"
                                    : (QCorrect) ? "<span style=\"color:DarkGreen\">\u2714 Correct</span>" : "<span style=\"color:Red\">\u2718 Wrong</span>"));

                    strb.append(String.format(Locale.ENGLISH,
                            "<div style=\"text-align:center\" ><h2 style=\"margin: 4px;color:maroon\">Correct Answer: %s</h2></div>",
                            htmlText(cq.Answer)));

                    if (cq.QSolImage != null && cq.QSolImage.length() > 10) {
                        Log.d(TAG, "QSolImage: " + cq.QSolImage);
                        strb.append(String.format("<div><img class=\"Q\" src=\"data:image/png;base64, %s\" /></div>",
                                htmlText(cq.QSolImage)));
                    }

                    if (cq.QSolText != null) {
                        strb.append(String.format("<div class=\"qtxt\">%s</div>", cq.QSolText));
                    }

                    strb.append("<hr style=\"width:75%;height:2px;border:none;margin:24px auto 12px auto;background-color: #efefef;\"/><div>Question: </div>");
                }

                strb.append(String.format(Locale.ENGLISH,
                        "<div class=\"qtxt\">%s</div>", cq.QText));

                strb.append(String.format(Locale.ENGLISH,
                        "<div><img class=\"Q\" src=\"data:image/png;base64, %s\" /></div>", htmlText(cq.QImage)));

                strb.append("<h3 style=\"margin: 4px;color:maroon\">Options: </h3>");

                // "%%" is needed so that the formatted output contains a literal "12%" margin.
                strb.append(String.format("<div style=\"margin:8px 12%%;\">" +
                        "<table>" +
                        "<tr><td>Option&nbsp;A<td><input type=\"checkbox\" id=\"chkA\" value=\"a\" %s/></td></tr>" +
                        "<tr><td>Option&nbsp;B<td><input type=\"checkbox\" id=\"chkB\" value=\"b\" %s/></td></tr>" +
                        "<tr><td>Option&nbsp;C<td><input type=\"checkbox\" id=\"chkC\" value=\"c\" %s/></td></tr>" +
                        "<tr><td>Option&nbsp;D<td><input type=\"checkbox\" id=\"chkD\" value=\"d\" %s/></td></tr>" +
                        "<tr><td>Option&nbsp;E<td><input type=\"checkbox\" id=\"chkE\" value=\"e\" %s/></td></tr>" +
                        "</table>",
                        (cq.Response.contains("a")) ? "checked" : "",
                        (cq.Response.contains("b")) ? "checked" : "",
                        (cq.Response.contains("c")) ? "checked" : "",
                        (cq.Response.contains("d")) ? "checked" : "",
                        (cq.Response.contains("e")) ? "checked" : ""));


                if (LOADTYPE_QUESTION == mCurrentLoadType) {
                    // The button builds the response in the fixed order a to e; checking A and C
                    // sends "ac" to doSend.
                    strb.append("<div style=\"margin:10px 0px;\"><button onclick='javascript:_.doSend((chkA.checked ? \"a\" : \"\")+(chkB.checked? \"b\" : \"\")+(chkC.checked? \"c\" : \"\")+(chkD.checked? \"d\" : \"\")+(chkE.checked? \"e\" : \"\"));'>click to evaluate</button></div>");
                }

                strb.append("<hr style=\"width:75%;height:2px;border:none;margin:24px auto 12px auto;background-color: #efefef;\"/>");

                if ("gartatix".equals(MainActivity.HOVENCLIENTID)) {
                    strb.append("<div style=\"margin: 24px 2px;text-align:center\"><img src=\"gartatix.png\"/><br/>Example Classes +00-0000000000,<br/>Unit 1, Sample Plaza,<br/>Sample Road, Sampletown.</div>");
                }

                // The powered-by link is added only on the last question's page.
                if (mCurrentQIndex == mAllQuestions.size() - 1) {
                    strb.append(String.format(Locale.ENGLISH,
                            "<div style=\"margin: 24px 2px;text-align:center\"><a target=\"_blank\" href=\"%s\">%s</a></div></body></html>",
                            "http://form.example", getResources().getString(R.string.poweredby)));
                }

                // The asset base URL lets the relative names back.png, next.png and the logo image
                // load from the app's assets.
                mWebView.loadDataWithBaseURL("file:///android_asset/", strb.toString(), "text/html;", "utf-16", null);
            }
        });
    }

    /**
     * Escapes HTML special characters so that text and base64 data cannot break the surrounding
     * markup.
     */
    private static String htmlText(String s) {
        return (null == s) ? null : TextUtils.htmlEncode(s);
    }

    /**
     * Stores the options chosen on the page as the current question's response, then re-renders
     * the same question in solution mode so it is graded.
     */
    void submitCurrentQuestion(String optionList) {
        mAllQuestions.get(mCurrentQIndex).Response = optionList;
        mCurrentLoadType = LOADTYPE_SOLUTION;
        loadQuestion();
    }

    /**
     * Its methods are called from page JavaScript on the WebView's bridge thread, not the main
     * thread. They only change the volatile fields or call finish, and leave rendering to the
     * posted runnable.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void next() {
            // The index is changed first, so the posted render picks up the new question.
            mCurrentQIndex++;
            mCurrentLoadType = LOADTYPE_QUESTION;
            loadQuestion();
        }

        @JavascriptInterface
        public void prev() {
            mCurrentQIndex--;
            mCurrentLoadType = LOADTYPE_QUESTION;
            loadQuestion();
        }

        @JavascriptInterface
        public void doExit() {
            finish();
        }

        @JavascriptInterface
        public void doSend(String optionList) {
            submitCurrentQuestion(optionList);
        }
    }
}

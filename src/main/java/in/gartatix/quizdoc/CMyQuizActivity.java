/*
 * Reads the controller's current file as UTF-8 text, parses it as a JSON array and checks every
 * item before anything is shown, ending the activity with a toast on any failure. showQuestion
 * fills the question text and one radio button per option for index mCurrent. onNext scores the
 * checked option against that item's answer index, advances mCurrent and either shows the next
 * item or hides the controls and shows the score.
 */
package in.gartatix.quizdoc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import in.gartatix.app.GartatixAppController;
import in.gartatix.play.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Asks the questions of the controller's current quiz file one at a time and ends on the score.
 * The file is a JSON array of {"question": "...", "options": ["...", ...], "answer": index}.
 */
public class CMyQuizActivity extends Activity {
    JSONArray mQuestions;
    int mCurrent, mScore;
    TextView txtQuestion;
    RadioGroup rgOptions;
    Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String path = GartatixAppController.getInstance().getCurrentVideoFile().get_path();
        try {
            mQuestions = new JSONArray(readFile(path));
            // An empty array is turned into a parse failure so showQuestion always has an item at
            // index 0.
            if (mQuestions.length() == 0)
                throw new JSONException("no questions");
            // Throws for any item that is not an object with an options array, so the opt calls in
            // showQuestion and onNext never return null.
            for (int i = 0; i < mQuestions.length(); i++)
                mQuestions.getJSONObject(i).getJSONArray("options");
        } catch (IOException | JSONException e) {
            Toast.makeText(this, "The quiz could not be read. " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_quiz);
        txtQuestion = findViewById(R.id.txtQuestion);
        rgOptions = findViewById(R.id.rgOptions);
        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this::onNext);
        showQuestion();
    }

    private static String readFile(String path) throws IOException {
        try (InputStream is = new FileInputStream(path)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int read;
            // read returns -1 at end of file and, with a non-empty buffer, at least one byte
            // otherwise, so the loop stops only at the end.
            while ((read = is.read(buf)) > 0)
                baos.write(buf, 0, read);
            // Decoding all bytes at once keeps a multi-byte character split across two reads
            // intact.
            return baos.toString("UTF-8");
        }
    }

    private void showQuestion() {
        JSONObject q = mQuestions.optJSONObject(mCurrent);
        JSONArray options = q.optJSONArray("options");
        txtQuestion.setText(String.format(Locale.ENGLISH, "Question %d of %d%n%n%s",
                mCurrent + 1, mQuestions.length(), q.optString("question")));
        // Options are rebuilt for every question, so each item may have any number of them.
        rgOptions.removeAllViews();
        for (int i = 0; i < options.length(); i++) {
            RadioButton rb = new RadioButton(this);
            // Each button needs its own id for the group's checked-id tracking, and generated ids
            // cannot clash with the layout's ids.
            rb.setId(View.generateViewId());
            rb.setText(options.optString(i));
            rgOptions.addView(rb);
        }
    }

    private void onNext(View v) {
        int checked = rgOptions.getCheckedRadioButtonId();
        if (checked == -1) {
            Toast.makeText(this, "Please choose an answer.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The chosen answer is the checked button's position among the group's children, which
        // equals the option index because buttons are added in option order. A missing answer key
        // gives -1 and never scores. Example: options A, B, C with answer 2 score only when C is
        // checked.
        if (rgOptions.indexOfChild(findViewById(checked)) == mQuestions.optJSONObject(mCurrent).optInt("answer", -1))
            mScore++;
        // Pre-increment: after the last of 3 questions mCurrent becomes 3, the check fails, and
        // the score shows as, say, 2 of 3 correct.
        if (++mCurrent < mQuestions.length()) {
            showQuestion();
        } else {
            rgOptions.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
            txtQuestion.setText(String.format(Locale.ENGLISH, "%d of %d correct", mScore, mQuestions.length()));
        }
    }
}

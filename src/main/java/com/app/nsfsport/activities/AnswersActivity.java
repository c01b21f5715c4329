/*
 * Lets the user pick one or more of seven descriptions of themselves, or type a free-text answer
 * under "Other", and posts the choice to the server. Each row click in onClick flips one entry of
 * selectedAnswers and copies it onto the matching checkbox. Choosing "Other" clears every other
 * entry, and choosing any other row clears "Other", so index 5 is never set together with another
 * index. The agree button runs submitAnswers, which turns the flags into a comma list of 1-based
 * option numbers, or takes the typed text, and sends it through ServerCall. ServerCall reports
 * back through onResult or onError; on success this screen closes and NSFSportBaseActivity starts.
 */
package com.app.nsfsport.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.listener.ResultCallback;
import app.prefs.Prefs;

import com.app.nsfsport.R;
import com.app.nsfsport.utils.ServerCall;
import com.app.nsfsport.utils.Utility;
import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every tappable view and as the ResultCallback for the save
 * request. onClick dispatches on the view id and onResult on the request tag.
 */
public class AnswersActivity extends AppCompatActivity implements View.OnClickListener,
        ResultCallback {

    /**
     * These option rows receive the clicks; onClick then sets the checkbox inside each row to
     * match its flag.
     */
    private RelativeLayout professionalAthleteLayout, recreationalAthleteLayout,
            trainerOrCoachLayout, otherLayout, dietitianLayout ,generalHealthConsumerLayout,athleticTrainerLayout;
    /**
     * Text box for the "Other" answer, read only in submitAnswers when selectedAnswers[5] is set.
     * It is disabled whenever that flag is false, starting from bindViews.
     */
    private EditText userManualEditText;
    private TextView headingText, checkMessageText, professionalAthleteText,
            recreationalAthleteText, trainerOrCoachText, otherText, termsText,
            dietitianText,generalHealthConsumerText,athleticTrainerText;
    private Button agreeButton;
    private Typeface poppinsMediumFont, robotoLightFont, robotoBoldFont;
    /**
     * Checkbox n shows the state of selectedAnswers[n-1]. The code only writes these from the
     * flags and never reads them back.
     */
    private CheckBox selection1CheckBox, selection2CheckBox,
            selection3CheckBox, selection4CheckBox, selection5CheckBox,selection6CheckBox,selection7CheckBox;
    private Activity activity;
    /**
     * One flag per option: 0 professional athlete, 1 recreational athlete, 2 trainer or coach, 3
     * dietitian, 4 general health consumer, 5 other, 6 athletic trainer. submitAnswers reads this
     * array, not the checkboxes.
     */
    boolean[] selectedAnswers = {false, false, false, false, false, false,false};
    /**
     * Created in bindViews and passed to ServerCall with each save request.
     */
    ProgressDialog progressDialog;

    /**
     * Builds the answer string from the flags and sends it, or shows a toast and sends nothing
     * when there is no answer.
     */
    private void submitAnswers() {
        String submittedAnswer = "";
        // Index 5 is the "Other" option, answered with free text instead of indexes
        if (!selectedAnswers[5]) {
            String answer = "";
            // Index i is sent as i+1, joined by commas with no leading comma. Example: flags 0, 4
            // and 6 set build "1", then "1,5", then "1,5,7".
            for (int i=0;i<selectedAnswers.length;i++) {
                if (selectedAnswers[i]) {
                    if (!answer.equals(""))
                        answer = answer + ",";
                    answer = answer + String.valueOf(i+1);
                }

            }
            submittedAnswer = answer;
        } else {
            // With "Other" chosen, an empty text box stops the submit here, before the
            // empty-answer check below is reached.
            if (TextUtils.isEmpty(userManualEditText.getText()
                    .toString())) {
                Toast.makeText(activity, "Please enter the detail",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            submittedAnswer = userManualEditText.getText()
                    .toString();
        }

        // This can be empty only when no flag was set in the first branch, because the "Other"
        // branch has already returned on empty text.
        if(!submittedAnswer.equalsIgnoreCase(""))
        {
            // Stops the user from dismissing the dialog with back while the request runs.
            progressDialog.setCancelable(false);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("deviceId", Utility.getDeviceId(this));
                jsonObject.put("answer", submittedAnswer);
                // The body carries two fields, deviceId and answer. execute2 also gets
                // "saveanswer", the dialog, the tag "save_answer" that onResult switches on, and
                // this as the callback.
                new ServerCall().execute2(this, "saveanswer", progressDialog, "save_answer", this, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        else
        {
            Toast.makeText(activity, "Please select any of the answers",
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The option rows, the agree button and the terms link share this activity as listener, and
     * onClick tells them apart by view id. bindViews must have run first, or these fields are
     * still null.
     */
    private void bindClickListeners() {
        agreeButton.setOnClickListener(this);
        professionalAthleteLayout.setOnClickListener(this);
        recreationalAthleteLayout.setOnClickListener(this);
        trainerOrCoachLayout.setOnClickListener(this);
        dietitianLayout.setOnClickListener(this);
        otherLayout.setOnClickListener(this);
        generalHealthConsumerLayout.setOnClickListener(this);
        termsText.setOnClickListener(this);
        athleticTrainerLayout.setOnClickListener(this);
    }

    /**
     * Looks up every view from activity_questions, so it must run after setContentView.
     */
    private void bindViews() {
        professionalAthleteLayout = (RelativeLayout) findViewById(R.id.rl_professional_athlete);
        recreationalAthleteLayout = (RelativeLayout) findViewById(R.id.rl_recreational_athlete);
        trainerOrCoachLayout = (RelativeLayout) findViewById(R.id.rl_trainer_or_coach);
        otherLayout = (RelativeLayout) findViewById(R.id.rl_other);
        dietitianLayout = (RelativeLayout) findViewById(R.id.rl_dietitian);
        RelativeLayout userManualLayout= (RelativeLayout) findViewById(R.id.rl_user_manual_question);
        generalHealthConsumerLayout = (RelativeLayout)findViewById(R.id.rl_general_health_consumer);
        athleticTrainerLayout = (RelativeLayout)findViewById(R.id.rl_athletic_trainer);

        headingText = (TextView) findViewById(R.id.tv_heading);
        checkMessageText = (TextView) findViewById(R.id.tv_check_message);
        professionalAthleteText = (TextView) findViewById(R.id.tv_professional_athlete);
        recreationalAthleteText = (TextView) findViewById(R.id.tv_recreational_athlete);
        trainerOrCoachText = (TextView) findViewById(R.id.tv_trainer_or_coach);
        dietitianText = (TextView) findViewById(R.id.tv_dietitian);
        otherText = (TextView) findViewById(R.id.tv_other);
        termsText = (TextView) findViewById(R.id.tv_terms_and_condition);
        generalHealthConsumerText = (TextView) findViewById(R.id.tv_general_health_consumer);
        athleticTrainerText = (TextView) findViewById(R.id.tv_athletic_trainer);

        selection1CheckBox = (CheckBox) findViewById(R.id.cb_selection1);
        selection2CheckBox = (CheckBox) findViewById(R.id.cb_selection2);
        selection3CheckBox = (CheckBox) findViewById(R.id.cb_selection3);
        selection4CheckBox = (CheckBox) findViewById(R.id.cb_selection4);
        selection5CheckBox = (CheckBox) findViewById(R.id.cb_selection5);
        selection6CheckBox= (CheckBox) findViewById(R.id.cb_selection6);
        selection7CheckBox= (CheckBox) findViewById(R.id.cb_selection7);
        userManualEditText = (EditText) findViewById(R.id.et_user_manual_question);

        agreeButton = (Button) findViewById(R.id.btn_agree);
        // The dialog is created once here and reused for every submit.
        progressDialog=new ProgressDialog(this);
        // The text box starts disabled, matching selectedAnswers[5] being false.
        userManualEditText.clearFocus();
        userManualEditText.setEnabled(false);
    }

    /**
     * Loads three fonts from the app's assets and applies them. It assumes bindViews has already
     * filled the text fields.
     */
    private void applyTypefaces() {
        poppinsMediumFont = Typeface.createFromAsset(getAssets(), "Font/Poppins-Medium.ttf");
        robotoLightFont = Typeface.createFromAsset(getAssets(), "Font/Roboto-Light.ttf");
        robotoBoldFont = Typeface.createFromAsset(getAssets(), "Font/Roboto-Bold.ttf");

        headingText.setTypeface(poppinsMediumFont);
        checkMessageText.setTypeface(robotoLightFont);
        professionalAthleteText.setTypeface(robotoLightFont);
        recreationalAthleteText.setTypeface(robotoLightFont);
        trainerOrCoachText.setTypeface(robotoLightFont);
        dietitianText.setTypeface(robotoLightFont);
        otherText.setTypeface(robotoLightFont);
        generalHealthConsumerText.setTypeface(robotoLightFont);
        athleticTrainerText.setTypeface(robotoLightFont);
        userManualEditText.setTypeface(robotoLightFont);

        agreeButton.setTypeface(robotoBoldFont);
        termsText.setTypeface(robotoBoldFont);
    }

    @Override
    public void onResult(Object result, String type) {
        // Only the "save_answer" tag is handled; any other tag does nothing.
        switch (type){

            case "save_answer": {

                // Shows the returned result object as text.
                Toast.makeText(activity, ""+result, Toast.LENGTH_SHORT).show();
                // Stores true under the key "false", closes this screen and opens
                // NSFSportBaseActivity. The statements after finish still run, because finish only
                // marks the activity to close.
                Prefs.putBoolean(activity, "false", true);
                activity.finish();
                startActivity(new Intent(AnswersActivity.this,NSFSportBaseActivity.class));

            }
            break;
        }
    }

    @Override
    public void onError(String result) {
        // On a failure only the message is shown; the flags, checkboxes and typed text are left
        // unchanged.
        Toast.makeText(activity, ""+result, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btn_agree:

                submitAnswers();
                break;

            // Each numbered row toggles its own flag and checkbox, then clears "Other" and
            // disables its text box. Any text already typed stays in the box; it is cleared only
            // when "Other" itself is tapped off.
            case R.id.rl_professional_athlete:
                if (selectedAnswers[0]){
                    selection1CheckBox.setChecked(false);
                    selectedAnswers[0] = false;
                } else {
                    selectedAnswers[0] = true;
                    selection1CheckBox.setChecked(true);
                }
                selection6CheckBox.setChecked(false);
                userManualEditText.setEnabled(false);
                selectedAnswers[5] = false;
                break;

            case R.id.rl_recreational_athlete:
                if (selectedAnswers[1]) {
                    selection2CheckBox.setChecked(false);
                    selectedAnswers[1] = false;
                } else {
                    selectedAnswers[1] = true;
                    selection2CheckBox.setChecked(true);
                }
                selection6CheckBox.setChecked(false);
                userManualEditText.setEnabled(false);
                selectedAnswers[5] = false;
                break;

            case R.id.rl_trainer_or_coach:
                if (selectedAnswers[2]) {
                    selection3CheckBox.setChecked(false);
                    selectedAnswers[2] = false;
                } else {
                    selectedAnswers[2] = true;
                    selection3CheckBox.setChecked(true);
                }
                selection6CheckBox.setChecked(false);
                userManualEditText.setEnabled(false);
                selectedAnswers[5] = false;
                break;

            case R.id.rl_dietitian:
                if (selectedAnswers[3]) {
                    selection4CheckBox.setChecked(false);
                    selectedAnswers[3] = false;
                } else {
                    selectedAnswers[3] = true;
                    selection4CheckBox.setChecked(true);
                }
                selection6CheckBox.setChecked(false);
                userManualEditText.setEnabled(false);
                selectedAnswers[5] = false;
                break;

            case R.id.rl_general_health_consumer:
                if (selectedAnswers[4]) {
                    selection5CheckBox.setChecked(false);
                    selectedAnswers[4] = false;
                } else {
                    selectedAnswers[4] = true;
                    selection5CheckBox.setChecked(true);
                }
                selection6CheckBox.setChecked(false);
                userManualEditText.setEnabled(false);
                selectedAnswers[5] = false;
                break;

            case R.id.rl_athletic_trainer:
                if (selectedAnswers[6]) {
                    selection7CheckBox.setChecked(false);
                    selectedAnswers[6] = false;
                } else {
                    selectedAnswers[6] = true;
                    selection7CheckBox.setChecked(true);
                }
                selection6CheckBox.setChecked(false);
                userManualEditText.setEnabled(false);
                selectedAnswers[5] = false;
                break;

            // Turning "Other" off empties its text. Turning it on enables the text box and unsets
            // all six other options, so numbered answers are never submitted together with free
            // text.
            case R.id.rl_other:
                if (selectedAnswers[5]) {
                    userManualEditText.setEnabled(false);
                    userManualEditText.setText("");
                    selection6CheckBox.setChecked(false);
                    selectedAnswers[5] = false;
                } else {
                    userManualEditText.setEnabled(true);
                    selection6CheckBox.setChecked(true);
                    selectedAnswers[5] = true;
                    selection1CheckBox.setChecked(false);
                    selectedAnswers[0] = false;
                    selection2CheckBox.setChecked(false);
                    selectedAnswers[1] = false;
                    selection3CheckBox.setChecked(false);
                    selectedAnswers[2] = false;
                    selection4CheckBox.setChecked(false);
                    selectedAnswers[3] = false;
                    selection5CheckBox.setChecked(false);
                    selectedAnswers[4] = false;
                    selection7CheckBox.setChecked(false);
                    selectedAnswers[6] = false;
                }
                break;

            case R.id.tv_terms_and_condition:
                // Opens the terms screen on top of this one without finishing it.
                startActivity(new Intent(AnswersActivity.this,TermsConfirmActivity.class));
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView runs before bindViews, and bindViews before the listener and font setup
        // that use its fields. activity is assigned here, before any toast needs it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_questions);
        this.activity = this;
        bindViews();
        bindClickListeners();
        applyTypefaces();

        // Underlines the whole terms text, from 0 to its length, with span flags 0.
        SpannableString underlinedTerms = new SpannableString(termsText.getText().toString());
        underlinedTerms.setSpan(new UnderlineSpan(), 0, termsText.getText().toString().length(), 0);
        termsText.setText(underlinedTerms);

    }

}

/*
 * Stateless screen: onCreate inflates the terms layout and wires one click listener, and nothing
 * else happens in it.
 */
package com.app.nsfsport.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.app.nsfsport.R;

/**
 * Plain screen showing the terms text, opened by the terms link of AnswersActivity. The close icon
 * and Back both return to the questions.
 */
public class TermsConfirmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms_confirm);
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen only finishes, with no result set, so the questions screen beneath
                // simply resumes.
                finish();
            }
        });
    }

}

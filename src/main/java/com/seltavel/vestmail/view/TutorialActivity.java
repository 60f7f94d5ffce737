/*
 * Shows the tutorial layout and, on the start button or on back, sends the user to MainActivity
 * and closes itself.
 */
package com.seltavel.vestmail.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.seltavel.vestmail.R;

/**
 * Tutorial shown on the first run and from settings. Leaving it, by its button or by back, goes
 * to MainActivity, reusing one that is already open.
 */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        findViewById(R.id.tutorialStartBtn).setOnClickListener(v -> toMain());
    }

    /**
     * This replaces the default behaviour of simply finishing, so back also ends on the main
     * screen.
     */
    @Override
    public void onBackPressed() {
        toMain();
    }

    private void toMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes the activities above an existing MainActivity. With SINGLE_TOP that
        // instance receives the Intent instead of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing here keeps back on the main screen from returning to the tutorial.
        finish();
    }
}

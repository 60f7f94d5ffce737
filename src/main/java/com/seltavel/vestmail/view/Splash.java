/*
 * Launch screen that fades in the logo, waits one second on the main thread and then routes once.
 * A launch that carries a data URI is forwarded to MainActivity with the launching intent
 * attached. Otherwise, a first run stores the first-run flag and goes to TutorialActivity, and
 * later runs go to MainActivity. Each route finishes this activity, so back does not return to it.
 */
package com.seltavel.vestmail.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.seltavel.vestmail.R;

import java.lang.ref.WeakReference;

public class Splash extends Activity {
    private static final String CHECK_FIRST = "checkFirst";
    private static final String TAG = "VestMail";
    private Toast mToast = null;
    private HandlerClass mHandler = null;
    private ImageView mImageView;
    private Animation mAnimation;
    private Intent mIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mImageView = findViewById(R.id.vestmailLogo);
        mAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha);
        mIntent = getIntent();
        mImageView.startAnimation(mAnimation);
        Uri mUri = mIntent.getData();

        // One name serves as both the preferences file and the key. A missing key reads as false,
        // which means first run.
        SharedPreferences pref = getSharedPreferences(CHECK_FIRST, MODE_PRIVATE);

        //처음 실행 여부 (처음이면 튜토리얼을 표시합니다.)
        boolean checkFirst = pref.getBoolean(CHECK_FIRST, false);

        // A launch with a URI skips the first-run check and leaves the flag unwritten.
        if (mUri != null) {
            // Handler() with no Looper binds to the calling thread's Looper, here the main thread
            // in onCreate, so run() executes there about 1000 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The whole launching intent, URI included, travels as the "CALLED_INTENT"
                    // extra. setClass below makes the intent explicit, so it goes to MainActivity
                    // whatever its action.
                    intent.putExtra("CALLED_INTENT", mIntent);

                    intent.setClass(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 1000);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!checkFirst) { //처음 실행인 경우
                        SharedPreferences.Editor editor = pref.edit();
                        // The flag is stored before the tutorial opens, so later launches without
                        // a URI go to MainActivity; apply writes it in the background.
                        editor.putBoolean(CHECK_FIRST, true);
                        editor.apply();
                        // finish() only schedules the close, so startActivity below still runs.
                        finish(); //해당 액티비티 종료

                        Intent intent = new Intent(Splash.this, TutorialActivity.class);
                        startActivity(intent);
                    } else { //처음 실행이 아닌 경우
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), MainActivity.class);

                        startActivity(intent);
                        finish();
                    }
                }
            }, 1000);
        }

        mHandler = new HandlerClass(this);
    }

    /**
     * Holds Splash only weakly, so a queued message does not keep a finished activity in memory.
     * Message 0 clears mToast, and other message codes are ignored.
     */
    private static class HandlerClass extends Handler {
        private final WeakReference<Splash> mTarget;

        public HandlerClass(Splash context) {
            mTarget = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mTarget.get().mToast = null;
                    break;
            }
        }
    }
}

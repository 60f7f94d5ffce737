package com.seltavel.vestmail;

/**
 * A listener that reacts to the user pressing the back button.
 */
public interface OnBackPressedListener {
    /** Called when the user presses the back button. */
    void onBackPressed();
}

package eu.brasario.newsreader.helpers;

import android.app.Activity;

/**
 * Tells whether the activity runs on a large screen, where list and detail stand side by side.
 */
public class TwoPainModeHelper {

    private static final int TWO_PANE_MIN_SMALLEST_WIDTH_DP = 600;

    private final Activity activity;

    public TwoPainModeHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean isTwoPane() {
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= TWO_PANE_MIN_SMALLEST_WIDTH_DP;
    }
}

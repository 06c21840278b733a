/*
 * Publishes itself in the static field instance between onCreate and onDestroy; the field is
 * cleared before the superclass teardown, so it is null once the activity is gone.
 */
package solredor.MobileVoip.ui.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown before the main screen, which finishes it once it is in front.
 */
public class SplashScreenActivity extends Activity {

    public static SplashScreenActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}

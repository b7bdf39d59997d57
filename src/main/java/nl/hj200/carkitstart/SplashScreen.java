/*
 * Shows a configurable splash image and then hands off to IntentStarter to launch the configured
 * intents. The hand-off happens after a preferred delay or on a tap on the image, whichever comes
 * first. The image is either a file whose path is stored in preferences (value "from_sd") or a
 * drawable resource named by the preference. If loading fails, a toast is shown and the hand-off
 * happens at once. The activity finishes itself only when no intents were started.
 */
package nl.hj200.carkitstart;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import java.io.File;

import nl.hj200.carkitstart.MonitorService.Preference;
import nl.hj200.carkitstart.debug.DebugToast;

public class SplashScreen extends Activity implements OnClickListener {

    /**
     * Makes stopSplash act once, whether it is reached through the timer, a tap or a failed image
     * load.
     */
    private boolean isIntentsStarted = false;
    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        DebugToast.show(this, "Starting splashscreen");
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        final String defaultValue = Preference.SPLASH_IMAGE.getDefault();
        String value = preferences.getString(Preference.SPLASH_IMAGE.toString(), defaultValue);
        ImageView splashImageView = (ImageView) findViewById(R.id.splash_image);
        try {
            loadImage(splashImageView, value);
        }
        catch (Exception e) {
            // Shows the error together with the preference value, then skips the wait.
            Toast.makeText(this, e.getCause() + "\n" + value + " not found?", Toast.LENGTH_LONG).show();
            stopSplash();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The delay is stored as a string of milliseconds. Because it is posted from onStart, each
        // restart posts it again, and the flag keeps that from starting the intents a second time.
        int delay = Integer.parseInt(preferences.getString(Preference.SPLASH_DELAY2.toString(), Preference.SPLASH_DELAY2.getDefault()));
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the hand-off if the activity is already finishing, for example after a
                // load failure with no intents started.
                if (!isFinishing())
                    stopSplash();
            }
        }, delay);
    }

    @Override
    public void onClick(View view) {
        stopSplash();
    }

    private void stopSplash() {
        if (!isIntentsStarted) {
            isIntentsStarted = true;
            int intentsStarted = IntentStarter.start(this, preferences);
            // With zero or fewer intents started the activity closes itself; otherwise it is left
            // open.
            if (intentsStarted <= 0)
                finish();
        }
    }

    private void loadImage(ImageView splashImageView, String value) {

        if (value.equals("from_sd")) {
            String sdpath = preferences.getString(Preference.SPLASH_IMAGE_PATH.toString(), "");
            if (sdpath.length() > 0 && new File(sdpath).exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at half the width and half the height, so 2000x1000 becomes 1000x500, a
                // quarter of the pixels.
                options.inSampleSize = 2;
                Bitmap bm = BitmapFactory.decodeFile(sdpath, options);
                if (bm != null) {
                    splashImageView.setScaleType(ScaleType.CENTER_CROP);
                    splashImageView.setImageBitmap(bm);
                }
                else {
                    // An unreadable file falls back to the default resource name, which the branch
                    // below then loads.
                    value = Preference.SPLASH_IMAGE.getDefault();
                }
            }
            else {
                // An empty path or a missing file also falls back to the default resource.
                value = Preference.SPLASH_IMAGE.getDefault();
            }
        }

        if (!value.equals("from_sd")) {
            value = "drawable/" + value;
            // getIdentifier resolves "drawable/name" within this package and returns 0 when no
            // such resource exists. getDrawable then throws, and onCreate catches that.
            int splashImageId = getResources().getIdentifier(value, null, getPackageName());
            Drawable splashImage = getResources().getDrawable(splashImageId);
            // The default image is centered unscaled, names ending in "logo" are fitted inside the
            // view, and any other image is cropped to fill it.
            if (value.equals("drawable/car_kit_start"))
                splashImageView.setScaleType(ScaleType.CENTER);
            else
                splashImageView.setScaleType(value.endsWith("logo") ? ScaleType.CENTER_INSIDE : ScaleType.CENTER_CROP);
            splashImageView.setImageDrawable(splashImage);
        }

        // Reached only when loading did not throw, so only a shown image can be tapped to
        // continue.
        splashImageView.setOnClickListener(this);
    }

}

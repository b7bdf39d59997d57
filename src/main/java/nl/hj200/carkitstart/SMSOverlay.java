/*
 * Shows an incoming text message as a full-screen system overlay window styled like a monochrome
 * display, then removes it when a timeout ends. The short inflate reads the font color and timeout
 * from the default shared preferences and passes them to the full overload. The full overload
 * builds the view and derives the background, text and icon tints from that single font color. It
 * then adds the window and starts a timer that takes it away again. colorize turns a grayscale
 * mask drawable into a bitmap in the font color.
 */
package nl.hj200.carkitstart;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SMSOverlay {

    public static void inflate(Context context, String sender, String sms) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both values are stored as strings, so Color.parseColor and Integer.parseInt throw if a
        // stored value is malformed.
        int fontcolor = Color.parseColor(preferences.getString(MonitorService.Preference.SMS_FONTCOLOR.toString(),
                MonitorService.Preference.SMS_FONTCOLOR.getDefault()));
        int timeout = Integer.parseInt(preferences.getString(MonitorService.Preference.SMS_TIMEOUT.toString(),
                MonitorService.Preference.SMS_TIMEOUT.getDefault()));
        inflate(context, sender, sms, timeout, fontcolor);
    }

    public static void inflate(Context context, String sender, String sms, int timeout, int fontcolor) {

        // A timeout of zero or less shows nothing at all.
        if (timeout > 0) {

            // TYPE_SYSTEM_OVERLAY combined with FLAG_NOT_TOUCHABLE lets touches pass through to
            // whatever lies beneath the message.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            final LinearLayout mainLayout = new LinearLayout(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.smslcd, mainLayout);

            // Maps each font channel from 0..255 into 13..56, giving a dark shade of the font
            // color. For example, 255 gives 13 + (10965 + 1) / 255 = 13 + 43 = 56, and 0 gives 13
            // + 1 / 255 = 13.
            int r = 13 + (Color.red(fontcolor) * 43 + 1) / 255;
            int g = 13 + (Color.green(fontcolor) * 43 + 1) / 255;
            int b = 13 + (Color.blue(fontcolor) * 43 + 1) / 255;
            // An alpha of 0xE5 (229 of 255) makes the background mostly opaque.
            int background = Color.argb(0xE5, r, g, b);

            mainLayout.findViewById(R.id.sms_overlay).setBackgroundColor(background);

            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ericssonga628.ttf");
            TextView tv;
            tv = ((TextView) mainLayout.findViewById(R.id.sms_lcd_title));
            tv.setTypeface(typeface);
            tv.setText(sender);
            tv.setTextColor(fontcolor);
            tv = ((TextView) mainLayout.findViewById(R.id.sms_lcd_message));
            tv.setTypeface(typeface);
            tv.setText(sms);
            tv.setTextColor(fontcolor);

            ImageView iv;
            // The icon bitmap is kept in bm because its density is reused for the divider below.
            Bitmap bm = colorize(context, R.drawable.sms_icon_mask, fontcolor);
            iv = ((ImageView) mainLayout.findViewById(R.id.sms_lcd_icon));
            iv.setImageBitmap(bm);
            iv = ((ImageView) mainLayout.findViewById(R.id.sms_lcd_divider));
            BitmapDrawable bd = new BitmapDrawable(colorize(context, R.drawable.sms_pixel_mask, fontcolor));
            // The divider mask is repeated across the width and clamped in height, so one short
            // strip fills the whole line.
            bd.setTileModeY(Shader.TileMode.CLAMP);
            bd.setTileModeX(Shader.TileMode.REPEAT);
            // Matching the icon's density makes the divider scale the same way the icon does.
            bd.setTargetDensity(bm.getDensity());
            iv.setImageDrawable(bd);

            wm.addView(mainLayout, params);

            // The tick interval equals the whole timeout, so onTick does no useful work and only
            // onFinish matters. CountDownTimer posts through a Handler, so the calling thread
            // needs a Looper.
            new CountDownTimer(timeout, timeout) {
                @Override
                public void onTick(long milliseconds) {}
                @Override
                public void onFinish() {
                    try {
                        // removeView throws if the view is no longer attached, and that exception
                        // is swallowed here.
                        wm.removeView(mainLayout);
                    } catch (Exception e) { /* fail silently, window may have been closed */ }
                }
            }.start();
        }
    }

    /**
     * Uses the mask's red channel as brightness and keeps the mask's alpha, scaling each channel
     * of the target color by that brightness. For example, mask red 128 with color green 200 gives
     * 200 * 128 / 255 = 100. The drawable must be a BitmapDrawable, or the cast throws.
     */
    private static Bitmap colorize(Context context, int id, int color) {
        Drawable drawable = context.getResources().getDrawable(id);
        Bitmap mask = ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        // Reads and writes pixel by pixel, so the cost grows with width times height.
        for (int x = 0; x < mask.getWidth(); x++)
            for (int y = 0; y < mask.getHeight(); y++) {
                int pixel = mask.getPixel(x,y);
                int mono = Color.red(pixel);
                int ALPHA = Color.alpha(pixel);
                int RED   = Color.red(color) * mono /255;
                int GREEN = Color.green(color) * mono /255;
                int BLUE  = Color.blue(color) * mono /255;
                bitmap.setPixel(x, y, Color.argb(ALPHA, RED, GREEN, BLUE));
            }
        return bitmap;
    }

}

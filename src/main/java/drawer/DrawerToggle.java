/*
 * Swaps the toggle's arrow drawable for a subclass that draws the usual icon and then, when
 * enabled, a filled circle with centred text in its top-right corner. Each setter changes the
 * badge's paint, text or visibility and invalidates the drawable so that it redraws.
 */
package drawer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The drawer toggle, whose icon shows a badge (a filled circle with a text) while enabled.
 */
public class DrawerToggle extends ActionBarDrawerToggle {

    private final BadgeDrawable badge;

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        // The activity must be an AppCompatActivity with a support action bar, or the cast or the
        // bar lookup fails; the themed context gives the icon the bar's colours.
        badge = new BadgeDrawable(((AppCompatActivity) activity).getSupportActionBar().getThemedContext());
        setDrawerArrowDrawable(badge);
    }

    public void setBadgeColor(int color) {
        badge.circle.setColor(color);
        badge.invalidateSelf();
    }

    public void setBadgeEnabled(boolean enabled) {
        badge.enabled = enabled;
        badge.invalidateSelf();
    }

    public void setBadgeText(String text) {
        badge.text = text;
        badge.invalidateSelf();
    }

    static class BadgeDrawable extends DrawerArrowDrawable {
        final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean enabled = false;
        String text = "";

        BadgeDrawable(Context context) {
            super(context);
            label.setColor(Color.WHITE);
            label.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (!enabled) {
                return;
            }
            Rect bounds = getBounds();
            // The radius is a quarter of the icon's width, so the circle spans half of it; a
            // 48-pixel icon gets radius 12, centred 12 pixels in from the right and down from the
            // top.
            float radius = bounds.width() / 4f;
            float x = bounds.right - radius;
            float y = bounds.top + radius;
            canvas.drawCircle(x, y, radius, circle);
            // The text size is 1.4 times the radius, and the baseline sits half a radius below the
            // centre so the text looks vertically centred; with radius 12 that is size 16.8 and a
            // baseline 6 pixels below the centre.
            label.setTextSize(radius * 1.4f);
            canvas.drawText(text, x, y + radius / 2f, label);
        }
    }
}

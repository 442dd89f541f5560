/*
 * Swaps every DigitalClock in an activity's content tree for a plain TextView, then keeps that
 * view showing the current time with a Runnable that reposts itself. fix walks the tree through
 * replace. replace copies the old clock's size, colour, typeface and padding into the new view,
 * sizes it for the widest possible time string, and starts a Clock for it. Each run formats the
 * time, widens the view if the text outgrows it, and reposts itself on the Handler until the
 * activity is finishing or destroyed.
 */
package com.velvenia.classic;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DigitalClock;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

final class Clock implements Runnable {

    private final Activity activity;
    private final TextView textView;
    private final SimpleDateFormat timeFormat;
    private final Handler handler = new Handler();

    private Clock(Activity activity, TextView textView) {
        this.activity = activity;
        this.textView = textView;
        // The pattern is fixed when the Clock is built, so a later change in Old.is24 is not
        // picked up by an existing Clock.
        String pattern = Old.is24(activity) ? "HH:mm:ss" : "h:mm:ss a";
        timeFormat = new SimpleDateFormat(pattern);
    }

    static void fix(Activity activity) {
        try {
            // Any failure during the walk is swallowed, and clocks already replaced stay in place.
            replace(activity, activity.findViewById(android.R.id.content));
        } catch (Throwable ignored) { }
    }

    private static void replace(Activity activity, View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof DigitalClock) {
                DigitalClock oldClock = (DigitalClock) child;
                TextView newClock = new TextView(activity);
                newClock.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        oldClock.getTextSize());
                newClock.setTextColor(oldClock.getTextColors());
                newClock.setTypeface(oldClock.getTypeface() == null
                        ? Typeface.DEFAULT : oldClock.getTypeface());
                newClock.setSingleLine(true);
                newClock.setPadding(oldClock.getPaddingLeft(),
                        oldClock.getPaddingTop(), oldClock.getPaddingRight(),
                        oldClock.getPaddingBottom());
                newClock.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                ViewGroup.LayoutParams params = oldClock.getLayoutParams();
                // The width is fixed up front to the widest time text plus horizontal padding, so
                // it does not follow each tick's digits.
                params.width = widest(newClock, activity)
                        + oldClock.getPaddingLeft()
                        + oldClock.getPaddingRight();
                // Removing and inserting at the same index keeps the child count unchanged, so the
                // loop goes on with the next sibling; the new TextView is not recursed into.
                viewGroup.removeViewAt(i);
                viewGroup.addView(newClock, i, params);
                new Clock(activity, newClock).run();
            } else {
                replace(activity, child);
            }
        }
    }

    private static int textWidth(TextView textView) {
        CharSequence sequence = textView.getText();
        String value = String.valueOf(sequence);
        float width = textView.getPaint().measureText(value);
        return (int) Math.ceil(width) + 2;
    }

    private static int widest(TextView textView, Activity activity) {
        float max = 0;
        boolean hour24 = Old.is24(activity);
        for (int a = 0; a < 10; a++) {
            // Builds strings such as "77:77:77" for each digit 0 to 9, because digit glyphs may
            // differ in width; in 12-hour mode both " AM" and " PM" are measured.
            String value = a + "" + a + ":" + a + "" + a + ":" + a + "" + a;
            float width1 = textView.getPaint().measureText(value + (hour24 ? "" : " PM"));
            float width2 = textView.getPaint().measureText(value + (hour24 ? "" : " AM"));
            max = Math.max(Math.max(max, width1), width2);
        }
        // Adds 2 px of slack over the rounded-up measure, the same as textWidth.
        return (int) Math.ceil(max) + 2;
    }

    @Override
    public void run() {
        try {
            // A finishing or destroyed activity ends the chain because nothing is reposted.
            if (activity.isFinishing() || Compat.sdk() >= 17 && activity.isDestroyed()) {
                return;
            }
            textView.setText(timeFormat.format(new Date()));
            ViewGroup.LayoutParams params = textView.getLayoutParams();
            int width = textWidth(textView) + textView.getPaddingLeft() + textView.getPaddingRight();
            // Only a fixed positive width that is too narrow grows; MATCH_PARENT, WRAP_CONTENT and
            // wide enough widths stay unchanged.
            if (params != null && params.width > 0 && params.width < width) {
                params.width = width;
                textView.setLayoutParams(params);
            }
            if (!Vis.on(activity)) {
                // While Vis.on returns false, the clock refreshes only every 4 seconds.
                handler.postDelayed(this, 4000);
            } else {
                if (activity.getClass().getName().endsWith(".RainTVActivity")) {
                    Pult.recheck(activity);
                    Head.mark(activity);
                    Form.refit(activity);
                }
                // Schedules the next tick just past the next second boundary: at 300 ms into a
                // second, the delay is 1000 - 300 + 5 = 705 ms.
                handler.postDelayed(this, 1000 - (System.currentTimeMillis() % 1000) + 5);
            }
        } catch (Throwable ignored) { }
    }
}

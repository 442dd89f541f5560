/*
 * Builds a framed TV-style screen around a given page: a clock-and-title bar on top, the page
 * inside a padded frame, a hidden radio overlay inside the page, and a remote-control (pult) that
 * opens a small control panel. The pult is inflated from the layout_pult element of the raintv
 * layout when those resources exist, and otherwise built by hand. Both paths store the outer, top
 * and frame views in static fields, so back() and fullscreen() can later switch between the
 * full-screen and framed states. Radio clicks keep the button's selected state, the overlay's
 * visibility and TeleAudio in step.
 */
package com.velvenia.classic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds only static state, so each wrap() call replaces the views recorded by the previous one.
 */
final class TeleSkin {

    /**
     * Outer container from the latest wrap(); back() does nothing until a pult builder or
     * fullscreen() has set it.
     */
    private static FrameLayout sOuter;
    /**
     * Top bar that full-screen mode hides and framed mode shows again.
     */
    private static View sTop;
    /**
     * TV frame whose padding and background fullscreen() switches between the two modes.
     */
    private static View sTv;
    /**
     * The pult view most recently built, hidden while full-screen mode is on.
     */
    private static View sPultView;
    /**
     * Radio overlay created by addRadioLayer(); it stays null until the first wrap(), and the
     * radio handlers check for that.
     */
    private static View sRadio;

    /**
     * Current full-screen flag; both pult builders reset it to false, so every new screen starts
     * in framed mode.
     */
    private static boolean sFull;

    private TeleSkin() { }

    public static View wrap(final Activity activity, FrameLayout page) {
        Safe.apply(activity, true);
        
        // widthDp() uses the shorter screen side, so the result is the same in either orientation;
        // a 320 dp phone counts as narrow and gets 4 dp side padding instead of 12 dp.
        boolean narrow = widthDp(activity) < 330;

        // The black fill is what shows when no "background" drawable is found.
        FrameLayout full = new FrameLayout(activity);
        full.setBackgroundColor(0xFF000000);
                        
        applyBackground(full, activity, "background");
        
        int side = Sdk.dp(activity, narrow ? 4 : 12);
        full.setPadding(side, 0, side, 0);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        // If the clock cannot be created, the throwable is swallowed and the bar is built without
        // it.
        try {
            DigitalClock clock = new DigitalClock(activity);
            clock.setPadding(Sdk.dp(activity, 7), 0, 0, 0);
            top.addView(clock);
        } catch (Throwable ignored) { }

        TextView lead = Ui.text(activity, " ///", 14, 0xFFFA658E, true);
        top.addView(lead);

        // A missing intent or a null or empty "title" extra falls back to the built-in default
        // string.
        String title = activity.getIntent() == null ? null
                : activity.getIntent().getStringExtra("title");
                
        TextView head = Ui.text(activity, " " + (title == null || title.length() == 0
                ? Tr.t("\u0422\u0435\u043b\u0435\u0448\u043e\u0443") : title), 14, 0xFFFFFFFF, false);
        head.setSingleLine(true);
        head.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title all width left over in the bar, and the END
        // ellipsis cuts long titles to that width.
        LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        // Keeps the title 96 dp short of the right edge, where the hand-built pult is placed at
        // top-right over the same screen.
        headParams.rightMargin = Sdk.dp(activity, 96);
        top.addView(head, headParams);
        
        top.setPadding(0, Sdk.dp(activity, 6), 0, Sdk.dp(activity, 6));
        
        column.addView(top, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Restyles the page's seek-bar row in place before the page is moved into the frame.
        liveControls(activity, page);

        TvFrameLayout frame = new TvFrameLayout(activity);
        applyBackground(frame, activity, "tvbackground");
        // Narrow screens use tighter, uneven frame padding: 6/4/12/6 dp against 16/10/14/10 dp
        // otherwise.
        if (narrow) {
            frame.setPadding(Sdk.dp(activity, 6), Sdk.dp(activity, 4), Sdk.dp(activity, 12), Sdk.dp(activity, 6));
        } else {
            frame.setPadding(Sdk.dp(activity, 16), Sdk.dp(activity, 10), Sdk.dp(activity, 14), Sdk.dp(activity, 10));
        }
                
        RelativeLayout.LayoutParams fillPage = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        frame.addView(page, fillPage);

        // Zero height with weight 1 makes the frame fill whatever height the top bar leaves.
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        column.addView(frame, tvParams);
        ((LinearLayout.LayoutParams) frame.getLayoutParams()).bottomMargin = Sdk.dp(activity, 8);

        full.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Must run before livePult() or pult(), because both read sRadio to match the overlay to
        // TeleAudio.on() when they build the radio button.
        addRadioLayer(activity, page);

        // A null result means the inflated pult was unavailable or failed, so the hand-built one
        // is added at top-right instead.
        View live = livePult(activity, full, top, frame);
        if (live == null) {
            FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
            full.addView(pult(activity, full, top, frame), corner);
        }

        return full;
    }

    /**
     * Returns true only when it has just left full-screen mode, so the caller can treat the back
     * press as handled; otherwise the caller handles back as usual.
     */
    public static boolean back(Activity activity) {
        if (sFull && sOuter != null) {
            sFull = false;
            fullscreen(activity, sOuter, sTop, sTv, false);
            return true;
        }
        return false;
    }

    /**
     * Screens whose shorter side is at least 330 dp get 48 dp; smaller ones get a seventh of that
     * side with a 30 dp floor, e.g. 280 dp gives 40 and 200 dp gives 30 instead of 28.57.
     */
    public static float btnDp(Context context) {
        int w = widthDp(context);
        return w >= 330 ? 48f : Math.max(30f, w / 7f);
    }

    private static void addRadioLayer(Context context, FrameLayout page) {
        // The layer is clickable, so while it is shown it takes the touches that would otherwise
        // reach the page under it.
        FrameLayout layer = new FrameLayout(context);
        layer.setBackgroundColor(0xFF000000);
        layer.setVisibility(View.GONE);
        layer.setClickable(true);
        
        // The logo is added only when a radio_logo drawable exists; otherwise the layer is plain
        // black behind the caption.
        int logo = id(context, "radio_logo", "drawable");
        if (logo != 0) {
            ImageView image = new ImageView(context);
            image.setImageResource(logo);
            image.setScaleType(ImageView.ScaleType.CENTER);
            layer.addView(image, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.addView(Ui.text(context,
                str(context, "radioModeText", Tr.t("\u0420\u0435\u0436\u0438\u043c \u0440\u0430\u0434\u0438\u043e")), 16, 0xFFFFFFFF, false));
        // Bottom padding lifts the caption 56 dp above the bottom edge of the layer.
        text.setPadding(0, 0, 0, Sdk.dp(context, 56));
        
        layer.addView(text, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        // Inserts at index 0 on an empty page, otherwise at index 1, just above the page's first
        // child and below its later children.
        page.addView(layer, Math.min(1, page.getChildCount()), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        sRadio = layer;
    }

    private static View livePult(final Activity activity, final FrameLayout outer, final View top, final View tv) {
        try {
            // A missing layout or id resolves to 0, which sends wrap() to the hand-built pult.
            int layout = id(activity, "raintv", "layout");
            int pult = id(activity, "layout_pult", "id");
            if (layout == 0 || pult == 0) return null;

            // Count the parser events up to and including the pult element.
            XmlResourceParser parser = activity.getResources().getLayout(layout);
            int event;
            int index = 0;
            boolean found = false;
            
            // Each parser event read increments index, and the loop stops on the first start tag
            // whose android:id equals the pult id.
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                index++;
                if (event == XmlPullParser.START_TAG && parser.getAttributeResourceValue(
                        "http://schemas.android.com/apk/res/android", "id", 0) == pult) {
                    found = true;
                    break;
                }
            }
            parser.close();
            if (!found) return null;

            // A fresh parser is advanced index-1 events, so the next event it returns is the
            // pult's start tag; e.g. if that tag was the 5th event, four are skipped and inflate()
            // builds only that element and its children.
            parser = activity.getResources().getLayout(layout);
            for (int i = 0; i < index - 1; i++) parser.next();
            // The view is not attached here; outer.addView() at the end adds it only after every
            // step before it has succeeded.
            View inflated = LayoutInflater.from(activity).inflate(parser, outer, false);
            parser.close();

            final View controls = find(inflated, activity, "layout_pult_controls");
            final View button = find(inflated, activity, "btn_pult");
            View program = find(inflated, activity, "btn_program");
            View teleshow = find(inflated, activity, "btn_teleshow");
            final View radio = find(inflated, activity, "btn_radio");
            View full = find(inflated, activity, "btn_fullscreen");
            // Without the panel or its toggle button there is no usable pult, so the fallback is
            // used.
            if (controls == null || button == null) return null;

            // These params come from inflate() with outer as root and attachToRoot false, so outer's
            // type generated them. They are reused when the view is finally added to outer.
            ViewGroup.LayoutParams place = inflated.getLayoutParams();
            
            // For program and teleshow, removes the button's wrapping cell from the panel. Both
            // are then set to null, so their click handlers below are attached only when controls
            // is not a ViewGroup.
            if (controls instanceof ViewGroup) {
                View[] cells = { program, teleshow };
                for (int i = 0; i < cells.length; i++) {
                    // A button placed directly in controls has controls as its parent and is left
                    // in place; only a separate wrapping parent is removed.
                    if (cells[i] != null && cells[i].getParent() instanceof View && cells[i].getParent() != controls) {
                        ((ViewGroup) controls).removeView((View) cells[i].getParent());
                    }
                }
                program = null;
                teleshow = null;
            }

            // Same Pult calls as the hand-built path, so both panels are arranged and tied to
            // their toggle button in the same way.
            Pult.align(controls);
            Pult.shrink(controls);
            Pult.joint(controls, button);
            // The panel starts hidden; the pult button shows or hides it on each click.
            controls.setVisibility(View.GONE);
            
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View source) {
                    controls.setVisibility(controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
            
            // Brings back a RainTVActivity using CLEAR_TOP and SINGLE_TOP; if starting it throws,
            // the current activity finishes instead.
            if (program != null) {
                program.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View source) {
                        controls.setVisibility(View.GONE);
                        try {
                            Intent live = new Intent(activity, RainTVActivity.class);
                            live.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(live);
                        } catch (Throwable bad) {
                            activity.finish();
                        }
                    }
                });
            }
            
            if (teleshow != null) {
                teleshow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View source) { activity.finish(); }
                });
            }
            
            // The initial selected state and the overlay visibility both come from TeleAudio.on(),
            // so a screen opened with audio-only mode already on shows the overlay.
            if (radio != null) {
                radio.setSelected(TeleAudio.on());
                if (sRadio != null) sRadio.setVisibility(TeleAudio.on() ? View.VISIBLE : View.GONE);
                radio.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View source) {
                        controls.setVisibility(View.GONE);
                        // The new state is computed from TeleAudio before set() is called, and the
                        // button and overlay are updated first.
                        boolean next = !TeleAudio.on();
                        radio.setSelected(next);
                        if (sRadio != null) sRadio.setVisibility(next ? View.VISIBLE : View.GONE);
                        TeleAudio.set(activity, next);
                    }
                });
            }
            
            // Toggles the shared flag and applies it, so back() can later see that full-screen
            // mode is on.
            if (full != null) {
                full.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View source) {
                        controls.setVisibility(View.GONE);
                        sFull = !sFull;
                        fullscreen(activity, outer, top, tv, sFull);
                    }
                });
            }

            // The static fields are written only after the whole inflated pult is ready, just
            // before it is attached.
            sFull = false;
            sPultView = inflated;
            sOuter = outer;
            sTop = top;
            sTv = tv;
            outer.addView(inflated, place);
            return inflated;
        } catch (Throwable bad) {
            return null;
        }
    }

    /**
     * The holder is a right-aligned vertical column: the hidden panel sits above the pult button
     * that toggles it.
     */
    private static View pult(final Activity activity, final FrameLayout outer, final View top, final View tv) {
        LinearLayout holder = new LinearLayout(activity);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setGravity(Gravity.RIGHT);

        final LinearLayout controls = new LinearLayout(activity);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setVisibility(View.GONE);
        
        applyBackground(controls, activity, "pult_controls_background_small");
        controls.setPadding(Sdk.dp(activity, 5), 0, Sdk.dp(activity, 5), Sdk.dp(activity, 5));
        
        // Full-screen item: hides the panel, flips sFull and applies the new mode to the stored
        // views.
        controls.addView(item(activity, "btn_fullscreen", str(activity, "full_screen", Tr.t(
                "\u0412\u0435\u0441\u044c \u044d\u043a\u0440\u0430\u043d")), new View.OnClickListener() {
            public void onClick(View source) {
                controls.setVisibility(View.GONE);
                sFull = !sFull;
                fullscreen(activity, outer, top, tv, sFull);
            }
        }));
        
        // The item is built with no listener; its first child, the ImageButton, gets the radio
        // handler below.
        LinearLayout radio = item(activity, "btn_radio", str(activity, "radio", Tr.t("\u0422\u043e\u043b\u044c\u043a\u043e \u0437\u0432\u0443\u043a")), null);
        final View button = radio.getChildAt(0);
        button.setSelected(TeleAudio.on());
        if (sRadio != null) sRadio.setVisibility(TeleAudio.on() ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View source) {
                controls.setVisibility(View.GONE);
                boolean next = !TeleAudio.on();
                button.setSelected(next);
                if (sRadio != null) sRadio.setVisibility(next ? View.VISIBLE : View.GONE);
                TeleAudio.set(activity, next);
            }
        });
        
        // Index 0 places the radio item to the left of the full-screen item.
        controls.addView(radio, 0);

        Pult.align(controls);
        Pult.shrink(controls);

        holder.addView(controls, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button pult = new Button(activity);
        applyBackground(pult, activity, "btn_pult_background_small");
        pult.setOnClickListener(new View.OnClickListener() {
            public void onClick(View source) {
                controls.setVisibility(controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        
        LinearLayout.LayoutParams handle = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        handle.rightMargin = Sdk.dp(activity, 5);
        
        holder.addView(pult, handle);
        // Called after both views are in the holder, matching the order used in livePult().
        Pult.joint(controls, pult);

        // Records the views for back() and fullscreen() and starts in framed mode.
        sFull = false;
        sPultView = holder;
        sOuter = outer;
        sTop = top;
        sTv = tv;
        return holder;
    }

    /**
     * Also stores the passed views in the static fields, so a later back() restores these same
     * views.
     */
    public static void fullscreen(Activity activity, FrameLayout outer, View top, View tv, boolean full) {
        sOuter = outer;
        sTop = top;
        sTv = tv;
        
        // The pult is hidden in full-screen mode, so only back() or the platform's own controls
        // can leave it.
        if (sPultView != null) sPultView.setVisibility(full ? View.GONE : View.VISIBLE);
        
        // A failure in FsFix is ignored; Immersive.apply is not guarded, so its exceptions reach
        // the caller.
        try { FsFix.apply(tv, full); } catch (Throwable ignored) { }
        
        Immersive.apply(tv, full);
        
        // Full-screen mode removes the bar and all padding and paints both containers black.
        if (full) {
            top.setVisibility(View.GONE);
            tv.setPadding(0, 0, 0, 0);
            tv.setBackgroundColor(0xFF000000);
            outer.setPadding(0, 0, 0, 0);
            outer.setBackgroundColor(0xFF000000);
        } else {
            top.setVisibility(View.VISIBLE);
            applyBackground(tv, activity, "tvbackground");
            tv.setPadding(1, 1, 1, 1);
            applyBackground(outer, activity, "background");
            int side = Sdk.dp(activity, widthDp(activity) < 330 ? 4 : 12);
            outer.setPadding(side, 0, side, 0);
        }
    }

    /**
     * Looks the drawable up by name; a Bgs.get result is preferred, otherwise the resource id is
     * set directly. A missing name or any throwable leaves the view's background unchanged.
     */
    private static void applyBackground(View view, Context context, String name) {
        try {
            int resId = Res.id(context, name, "drawable");
            if (resId != 0) {
                Drawable src = Bgs.get(context, resId, name);
                if (src != null) {
                    view.setBackgroundDrawable(src);
                } else {
                    view.setBackgroundResource(resId);
                }
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Shorter screen side in dp, truncated: e.g. 1080×2340 px at density 3 gives 360.
     */
    private static int widthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density);
    }

    private static LinearLayout item(Activity activity, String icon, String caption, View.OnClickListener click) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(Sdk.dp(activity, 4), Sdk.dp(activity, 9), Sdk.dp(activity, 4), 0);
        
        ImageButton btn = new ImageButton(activity);
        int resId = id(activity, icon, "drawable");
        if (resId != 0) {
            btn.setBackgroundResource(resId);
        }
        btn.setOnClickListener(click);
        box.addView(btn, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                
        TextView text = Ui.text(activity, caption, 11, 0xFFFFFFFF, false);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        box.addView(text, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return box;
    }

    /**
     * Works on the first SeekBar found in the page, but only if its parent is a LinearLayout with
     * a ViewGroup parent; otherwise the page is left as it is. Any throwable stops the restyling
     * part-way.
     */
    private static void liveControls(final Activity activity, final FrameLayout page) {
        try {
            SeekBar seek = findSeek(page);
            if (seek == null || !(seek.getParent() instanceof LinearLayout) 
                    || !(((View) seek.getParent()).getParent() instanceof ViewGroup)) return;
                    
            LinearLayout controls = (LinearLayout) seek.getParent();
            
            ViewGroup.LayoutParams barParams = seek.getLayoutParams();
            if (barParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) barParams).topMargin = Sdk.dp(activity, 2);
                seek.setLayoutParams(barParams);
            }
            
            ViewGroup bottom = (ViewGroup) controls.getParent();
            // Hides every sibling of the seek-bar row in its parent, leaving that row as the only
            // visible control strip.
            for (int i = 0; i < bottom.getChildCount(); i++) {
                View child = bottom.getChildAt(i);
                if (child != controls) child.setVisibility(View.GONE);
            }
            
            // The panel drawable replaces the row's background and padding only when it exists.
            int panel = id(activity, "back_controller", "drawable");
            if (panel != 0) {
                controls.setBackgroundResource(panel);
                controls.setPadding(0, 0, 0, 0);
            }
            
            int gap = Sdk.dp(activity, 2);
            for (int i = 0; i < controls.getChildCount(); i++) {
                View child = controls.getChildAt(i);
                
                // Ui.Icon children get the btn_control background and are sized to its intrinsic
                // size, with 59×44 dp used when the drawable reports no size.
                if (child instanceof Ui.Icon) {
                    int btn = id(activity, "btn_control", "drawable");
                    if (btn != 0) {
                        child.setBackgroundResource(btn);
                        
                        Drawable image = child.getBackground();
                        int width = image == null ? 0 : image.getIntrinsicWidth();
                        int height = image == null ? 0 : image.getIntrinsicHeight();
                        
                        if (width <= 0) width = Sdk.dp(activity, 59);
                        if (height <= 0) height = Sdk.dp(activity, 44);
                        
                        LinearLayout.LayoutParams control = new LinearLayout.LayoutParams(width, height);
                        control.setMargins(gap, gap, gap, gap);
                        child.setLayoutParams(control);
                    }
                } else if (child instanceof TextView && !(child instanceof Button)) {
                    TextView time = (TextView) child;
                    float width = time.getPaint().measureText("00:00:00") + Sdk.dp(activity, 6);
                    time.setGravity(Gravity.CENTER);
                    time.setSingleLine(true);
                    child.setLayoutParams(new LinearLayout.LayoutParams((int) width, LinearLayout.LayoutParams.WRAP_CONTENT));
                } else if (child instanceof ImageButton) {
                    LinearLayout.LayoutParams buttons = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    buttons.setMargins(gap, gap, gap, gap);
                    child.setLayoutParams(buttons);
                }
            }
            
            // Appends a refresh button at the end of the row, sized like the control buttons,
            // whose click calls TeleAudio.reload().
            int refresh = id(activity, "btn_refresh", "drawable");
            if (refresh != 0) {
                ImageButton btn = new ImageButton(activity);
                btn.setBackgroundResource(refresh);
                
                Drawable image = btn.getBackground();
                int width = image == null ? 0 : image.getIntrinsicWidth();
                int height = image == null ? 0 : image.getIntrinsicHeight();
                if (width <= 0) width = Sdk.dp(activity, 59);
                if (height <= 0) height = Sdk.dp(activity, 44);
                
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(width, height);
                layout.setMargins(gap, gap, gap, gap);
                
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View source) { TeleAudio.reload(activity); }
                });
                controls.addView(btn, layout);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Depth-first, in child order; the first SeekBar reached is returned, and null if there is
     * none.
     */
    private static SeekBar findSeek(View root) {
        if (root instanceof SeekBar) return (SeekBar) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                SeekBar seek = findSeek(group.getChildAt(i));
                if (seek != null) return seek;
            }
        }
        return null;
    }

    /**
     * An unknown name resolves to 0 and returns null without searching the view tree.
     */
    private static View find(View root, Context context, String name) {
        int resId = id(context, name, "id");
        return resId == 0 ? null : root.findViewById(resId);
    }

    /**
     * Any throwable from Res.id becomes 0, which every caller treats as a missing resource.
     */
    private static int id(Context context, String name, String type) {
        try { return Res.id(context, name, type); } catch (Throwable bad) { return 0; }
    }

    /**
     * Uses the string resource when it exists, and the given fallback when the name resolves to 0.
     */
    private static String str(Context context, String name, String fallback) {
        int resId = id(context, name, "string");
        return resId == 0 ? fallback : context.getString(resId);
    }
}

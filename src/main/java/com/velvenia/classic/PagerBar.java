/*
 * Shows a pagination bar: a grey status line above a centred row of page chips, hidden until
 * update() is called. update() stores the page count, picks page numbers with layout(), and
 * narrows the neighbour window from 3 until width() estimates the chips fit the screen. It then
 * adds one chip per entry. Number chips report their page through the Go callback, and gap chips
 * open ask(), which reads the stored total for its hint and its clamp.
 */
package com.velvenia.classic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Pagination bar: numbered page chips plus a status line.
 */
public final class PagerBar extends LinearLayout {

    /** Page-change callbacks from the bar. */
    interface Go { void page(int n); }

    private final LinearLayout chips;
    private final TextView status;
    private final Go go;
    /**
     * Page count from the last update(), at least 1; ask() uses it for the hint and as the upper
     * clamp.
     */
    private int total = 1;

    public PagerBar(Context c, Go go) {
        super(c);
        this.go = go;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // List-view layout params: full width, wrapped height.
        setLayoutParams(new AbsListView.LayoutParams(-1, -2));
        int pad = Sdk.dp(c, 8);
        setPadding(pad, pad, pad, pad);
        status = Ui.text(c, "", 13, 0xFF9A9A9A, false);
        status.setGravity(Gravity.CENTER);
        addView(status, new LayoutParams(-1, -2));
        chips = new LinearLayout(c);
        chips.setOrientation(HORIZONTAL);
        chips.setGravity(Gravity.CENTER);
        addView(chips, new LayoutParams(-2, -2));
        setVisibility(GONE);
    }

    /** Asks for a page number and jumps to it. */
    public void ask(final Context c) {
        try {
            final EditText edit = new EditText(c);
            try {
                // Any failure of this call is swallowed so the dialog still opens.
                Old.numeric(edit);
            } catch (Throwable drop) {}
            edit.setSingleLine(true);
            edit.setHint("1 – " + total);
            Ask.show((Activity) c, Tr.t("Номер страницы"), null, edit,
                    Tr.t("Отмена"), Tr.t("Перейти"), null,
                    new Runnable() { public void run() { try {
                        // The typed value is clamped to 1..total, so with total 12 an entry of 40
                        // goes to page 12 and 0 goes to page 1; non-numeric text throws and no
                        // page change happens.
                        go.page(Math.max(1, Math.min(total,
                                Integer.parseInt(edit.getText().toString().trim()))));
                    } catch (Throwable drop) { /* not a number */ } } });
        } catch (Throwable drop) {}
    }

    /**
     * Pages to show: the first, the last and those within window of cur.
     * A single skipped page is shown as a number, longer gaps as 0.
     */
    static int[] layout(int total, int cur, int window) {
        if (total < 1) total = 1;
        if (cur < 1) cur = 1;
        if (cur > total) cur = total;
        java.util.ArrayList<Integer> out = new java.util.ArrayList<Integer>();
        int last = 0;
        for (int p = 1; p <= total; p++) {
            // Skipped pages move p to just before the next shown page, and the loop's p++ then
            // lands on it. With total 10, cur 5 and window 1 the result is [1,0,4,5,6,0,10].
            if (p > 1 && p < cur - window && p != total) {
                p = Math.min(cur - window, total) - 1;
            } else if (p > cur + window && p != total) {
                p = total - 1;
            } else {
                // A gap of exactly one page adds that page instead of 0, so with cur 4 and window
                // 1 the list starts 1,2,3.
                if (last > 0 && p - last == 2) out.add(++last);
                else if (last > 0 && p - last > 2) out.add(0);
                out.add(p);
                last = p;
            }
        }
        int[] a = new int[out.size()];
        for (int i = 0; i < a.length; i++) a[i] = out.get(i);
        return a;
    }

    /**
     * Estimates the chip row width: each chip's text plus 10dp padding, at least 28dp (14dp for a
     * gap), plus 4dp of side margins, matching what chip() builds.
     */
    private static int width(Context c, int[] pages) {
        Paint p = new Paint();
        p.setTextSize(14 * c.getResources().getDisplayMetrics().scaledDensity);
        int w = 0;
        for (int i = 0; i < pages.length; i++) {
            int text = pages[i] == 0 ? Sdk.dp(c, 14)
                    : (int) p.measureText(String.valueOf(pages[i])) + Sdk.dp(c, 10);
            w += Math.max(text, Sdk.dp(c, pages[i] == 0 ? 14 : 28)) + Sdk.dp(c, 4);
        }
        return w;
    }

    private void chip(final Context c, String label, final int n,
                      boolean curPage, final boolean busy) {
        TextView p = Ui.text(c, label, 14, 0xFFFFFFFF, true);
        p.setGravity(Gravity.CENTER);
        p.setSingleLine(true);
        p.setMinWidth(Sdk.dp(c, n == 0 ? 14 : 28));
        p.setPadding(Sdk.dp(c, 5), Sdk.dp(c, 7), Sdk.dp(c, 5), Sdk.dp(c, 7));
        p.setBackgroundDrawable(curPage
                ? Ui.flat(c, 0xFFFF7BA3, 0xFFE24E7B, 0xFF8E2447)
                : n == 0
                ? Ui.flat(c, 0x00000000, 0xFF2E2E2E, 0xFF1A1A1A)
                : Ui.flat(c, 0xFF4B4B4B, 0xFF2E2E2E, 0xFF1A1A1A));
        // The current page's chip gets no click listener.
        if (!curPage) p.setOnClickListener(new View.OnClickListener() {
            // busy is fixed when the chip is built, so chips from a busy update ignore clicks
            // until the next update.
            public void onClick(View v) { if (!busy) {
                if (n == 0) ask(c); else go.page(n);
            } }
        });
        LayoutParams lp = new LayoutParams(-2, -2);
        lp.setMargins(Sdk.dp(c, 2), Sdk.dp(c, 6), Sdk.dp(c, 2), 0);
        p.setLayoutParams(lp);
        chips.addView(p);
    }

    /**
     * Rebuilds the chips for the given page count and current page. The status
     * text is shown only while not busy; while busy the chips ignore clicks.
     */
    public void update(int totalPages, int cur, boolean busy, String status0) {
        total = Math.max(1, totalPages);
        chips.removeAllViews();
        StringBuffer label = new StringBuffer();
        if (!busy && status0 != null && status0.length() > 0) label.append(status0);
        boolean show = this.total > 1;
        if (show) {
            Context c = getContext();
            // Available width is the screen width minus the bar's 8dp padding on each side.
            int room = c.getResources().getDisplayMetrics().widthPixels - Sdk.dp(c, 16);
            int window = 3;
            int[] pages = layout(total, cur, window);
            while (window > 0 && width(c, pages) > room) pages = layout(total, cur, --window);
            for (int i = 0; i < pages.length; i++) {
                int n = pages[i];
                chip(c, n == 0 ? "…" : String.valueOf(n), n, n != 0 && n == cur, busy);
            }
        }
        status.setText(label.toString());
        status.setVisibility(label.length() == 0 ? GONE : VISIBLE);
        // The bar hides only when there is no status text and just one page.
        setVisibility(label.length() == 0 && !show ? GONE : VISIBLE);
    }
}

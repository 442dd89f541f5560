/*
 * Records crash information for the app process and reports it on the next launch. On the first
 * call in a process, install hooks the default uncaught-exception handler and a recovering
 * main-looper wrapper. It then reads what the previous run left: a saved exception summary under
 * "last", the "running" flag kept by state, and the trace.log breadcrumb file written by crumb.
 * From these it sets time-limited flags, lowers stored quality settings and may show a dialog with
 * the report and copy or send buttons. All state lives in static fields, and crumb does nothing
 * until install has set sCtx.
 */
package com.velvenia.classic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

public final class CrashLog {
    /**
     * Application context from the latest install call; crumb and traceFile depend on it being
     * set.
     */
    private static Context sCtx;
    /**
     * Stream to trace.log, opened lazily in append mode by crumb and reopened without append when
     * the trace is cut back.
     */
    private static FileOutputStream sTrace;
    /**
     * Bytes written through sTrace since it was opened or last cut back; content already in the
     * file when it was opened for append is not counted.
     */
    private static int sBytes;
    /**
     * Set once install has run the previous-run checks; passed to Proc.skip on later calls.
     */
    private static boolean sChecked;
    private static boolean sInstalled;
    /**
     * Once sBytes exceeds this many bytes, crumb shrinks the trace before writing.
     */
    private static final int CAP = 96 * 1024;
    /**
     * Default handler that saves a summary of the crash before the process dies, then defers to
     * the handler that was installed before it.
     */
    public static final class H implements Thread.UncaughtExceptionHandler {
        private final Context context;
        private final Thread.UncaughtExceptionHandler prev;
        H(Context context, Thread.UncaughtExceptionHandler prev) {
            this.context = context;
            this.prev = prev;
        }
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            try {
                // commit rather than apply, so the write finishes before the process is killed;
                // any failure is swallowed so the previous handler still gets the exception.
                SharedPreferences.Editor ed = context.getSharedPreferences(PREF, 0).edit();
                ed.putString("last", summary(t, e)).commit();
            } catch (Throwable ignored) {
            }
            // Crashes of background threads are only recorded, not passed on
            try {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    return;
                }
            } catch (Throwable ignored) {
            }
            // prev is null when no default handler existed at install time, and then nothing
            // further happens here.
            if (prev != null) {
                prev.uncaughtException(t, e);
            }
        }
    }
    /**
     * Stores the build fingerprint and the current time under key, so that flagged accepts the
     * mark only on the same system build and only for seven days.
     */
    public static void flag(Context context, String key) {
        try {
            String sig = String.valueOf(Build.FINGERPRINT);
            context.getSharedPreferences(PREF, 0).edit()
                    .putString(key, sig + "|" + System.currentTimeMillis())
                    .commit();
        } catch (Throwable ignored) {
        }
    }
    /**
     * Expects a value of the form fingerprint|millis. It returns true only when the part before
     * the last bar equals the current fingerprint and fewer than 604800000 ms (7 days) have
     * passed. A missing key reads as "", so i = -1 and the result is false; an unparsable number
     * throws and also gives false.
     */
    public static boolean flagged(Context context, String key) {
        try {
            String v = context.getSharedPreferences(PREF, 0).getString(key, "");
            int i = v.lastIndexOf('|');
            if (i <= 0 || !v.substring(0, i).equals(String.valueOf(Build.FINGERPRINT)))
                return false;
            return System.currentTimeMillis() - Long.parseLong(v.substring(i + 1)) < 604800000L;
        } catch (Throwable ignored) {
            return false;
        }
    }
    private CrashLog() {
    }
    /**
     * Upper bound, in characters, on the text returned by summary.
     */
    private static final int MAX = 900;
    private static final String PREF = "crashlog";
    /**
     * Set when the class is initialized; crumb stamps each line with the time elapsed since then.
     */
    private static final long startTimeMillis = System.currentTimeMillis();
    public static Context ctx() {
        return sCtx;
    }
    // Keeps the main looper alive after exceptions; rethrows once more than 8 occur within a 5 second window
    private static void guard() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // first starts at 0, so the first caught exception always opens a new window.
                long first = 0;
                // Looper.loop() is re-entered after every caught throwable, so the main thread
                // keeps handling messages. The window does not slide: it restarts only when an
                // exception comes more than 5000 ms after the window's first one. For example,
                // nine exceptions 0.5 s apart make the ninth arrive at 4.0 s with fast = 9, so it
                // is rethrown.
                for (int fast = 0;;) {
                    try {
                        Looper.loop();
                        // loop returns only when the main looper quits, which also ends this
                        // wrapper.
                        return;
                    } catch (Throwable t) {
                        long now = System.currentTimeMillis();
                        if (now - first > 5000) {
                            fast = 0;
                            first = now;
                        }
                        // Each caught throwable is written as one crumb line, with the summary's
                        // newlines turned into spaces.
                        crumbSafe("caught " + t.getClass().getName() + " " + summary(Thread.currentThread(), t).replace('\n', ' '));
                        if (++fast > 8) {
                            // Rethrowing leaves run, so the exception escapes to the enclosing
                            // loop and from there to the uncaught-exception handler.
                            if (t instanceof RuntimeException)
                                throw (RuntimeException) t;
                            throw new RuntimeException(t);
                        }
                    }
                }
            }
        });
    }
    /**
     * The handler and guard are set up only on the first call in a process, while sCtx and the
     * helper services are refreshed on every call. The previous-run analysis below runs only when
     * Proc.skip(sChecked) returns false. Every error is swallowed so that launching continues.
     */
    public static synchronized void install(final Activity activity) {
        try {
            if (!sInstalled) {
                sInstalled = true;
                // The existing default handler is wrapped so that H can pass main-thread crashes
                // on to it.
                Thread.setDefaultUncaughtExceptionHandler(new H(activity.getApplicationContext(), Thread
                        .getDefaultUncaughtExceptionHandler()));
                guard();
            }
            sCtx = activity.getApplicationContext();
            NetGate.watch(sCtx);
            CacheSweep.start(sCtx);
            Modern.install(sCtx);
            if (Proc.skip(sChecked))
                return;
            sChecked = true;
            // The previous run's summary, running flag and trace are captured here, before they
            // are cleared or overwritten below.
            SharedPreferences sp = activity.getSharedPreferences(PREF, 0);
            String last = sp.getString("last", null);
            boolean wasRunning = sp.getBoolean("running", false);
            String trace = readTrace(activity);
            try {
                // The trace file is removed after being read, so its content is reported only
                // once.
                new File(activity.getFilesDir(), "trace.log").delete();
            } catch (Throwable ignored) {
            }
            long apk;
            try {
                // The APK's modification time identifies the installed build; 0 is used if it
                // cannot be read.
                apk = new File(activity.getPackageCodePath()).lastModified();
            } catch (Throwable t) {
                apk = 0;
            }
            // A new APK invalidates the flags and the previous run's trace
            if (apk != sp.getLong("apk", 0)) {
                sp.edit().putLong("apk", apk).remove("nativehls").remove("novideo").remove("swv").commit();
                last = null;
                trace = "";
                wasRunning = false;
            }
            // running is set true right away, so the next launch finds it true unless state(false)
            // is called before this process ends.
            sp.edit().remove("last").putBoolean("running", true).commit();
            String trimmed = trace.trim();
            String tail = trace;
            // Last 50 lines of the trace
            for (int i = trace.length(), n = 0; i > 0 && n < 50; n++) {
                // i - 2 steps past the newline that ends the current line. For "a\nb\n" (length
                // 4), the search from 2 finds 1 and tail becomes "b\n"; the search from -1 finds
                // nothing, so tail becomes the whole text and i = -1 stops the loop. An empty
                // trace leaves tail empty.
                i = trace.lastIndexOf('\n', i - 2);
                if (i < 0)
                    tail = trace;
                else
                    tail = trace.substring(i + 1);
            }
            // cut is -1 when the trimmed trace has one line, so lastline is then the whole trimmed
            // text.
            int cut = trimmed.lastIndexOf('\n');
            String lastline = trimmed.substring(cut + 1);
            // At most one of these three flags is set. A last line mentioning both chunk and
            // native takes precedence over native=false in the tail, which takes precedence over
            // native=true.
            if (wasRunning && lastline.indexOf(" chunk ") >= 0 && lastline.indexOf("native") >= 0) {
                flag(sCtx, "swv");
            } else if (wasRunning && tail.indexOf("native=false") >= 0) {
                flag(sCtx, "novideo");
            } else if (wasRunning && tail.indexOf("native=true") >= 0 && Compat.sdk() >= 11) {
                flag(sCtx, "nativehls");
            }
            // Emu.broken is true on API 11 or later when nativehls is still flagged for this
            // build, or on API 16 or later when Codec.avc(100, 30) returns false.
            Emu.broken = Compat.sdk() >= 11
                    && (flagged(sCtx, "nativehls") || Compat.sdk() >= 16 && !Codec.avc(100, 30));
            RadioState.prefer(Emu.broken);
            Ram.tune();
            try {
                Ram.clamp(activity.getSharedPreferences("teleshow", 0), false);
                Ram.clamp(activity.getSharedPreferences("RainTVActivity", 0), true);
            } catch (Throwable ignored) {
            }
            // After an unclean previous run on API 11 or later, stored quality values of 3 or more
            // are reset to 0. A missing teleshow value defaults to 3 and is written as 0, while a
            // missing value in the activity's own preferences defaults to 0 and is left alone.
            if (wasRunning && Compat.sdk() >= 11) {
                try {
                    SharedPreferences tp = activity.getSharedPreferences("teleshow", 0);
                    if (tp.getInt("quality", 3) >= 3)
                        tp.edit().putInt("quality", 0).commit();
                } catch (Throwable ignored) {
                }
                try {
                    SharedPreferences lp = activity.getSharedPreferences(activity.getLocalClassName(), 0);
                    if (lp.getInt("quality", 0) >= 3)
                        lp.edit().putInt("quality", 0).commit();
                } catch (Throwable ignored) {
                }
            }
            // These two flags are set whenever the tail mentions built or chunk, regardless of the
            // choice made above.
            if (wasRunning && (tail.indexOf(" built ") >= 0 || tail.indexOf(" chunk ") >= 0)) {
                flag(sCtx, "safeplay");
                flag(sCtx, "swv");
            }
            // A report is built in two cases. With no saved exception but an unclean exit and a
            // non-empty trace, a text is composed from the Android version, the model and the
            // tail. With a saved exception, the tail is appended to it. A saved exception with an
            // empty tail is shown unchanged.
            if (last == null && wasRunning && tail.length() > 0) {
                last = Tr.t("Программа закрылась без сообщения об ошибке.\n") + "Android " + Build.VERSION.RELEASE + " " + Build.MODEL
                        + Tr.t("\nПоследние шаги:\n") + tail;
            } else if (last != null && tail.length() > 0) {
                last += Tr.t("Последние шаги:\n") + tail;
            }
            if (last != null)
                showDialog(activity, last);
        } catch (Throwable ignored) {
        }
    }
    /**
     * Returns at most the last 48 KiB of trace.log decoded as UTF-8, or "" when the file is
     * missing or cannot be read.
     */
    static String readTrace(Context context) {
        try {
            File f = new File(context.getFilesDir(), "trace.log");
            byte[] b = new byte[(int) Math.min(f.length(), 48 * 1024)];
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            try {
                raf.seek(f.length() - b.length);
                raf.readFully(b);
            } finally {
                raf.close();
            }
            // When the read starts mid-file, the cut can split a UTF-8 character; the partial
            // first line dropped below includes it.
            String t = new String(b, "UTF-8");
            int i = t.indexOf('\n');
            // Drop the partial first line when the file was read only in part
            if (b.length < f.length() && i >= 0)
                t = t.substring(i + 1);
            return t;
        } catch (Throwable ignored) {
            return "";
        }
    }
    /**
     * Writes the running flag that install reads on the next launch, and logs a resume or pause
     * crumb with the context's simple class name; it does nothing when Proc.player() is true.
     */
    public static void state(Context context, boolean running) {
        if (Proc.player())
            return;
        try {
            context.getSharedPreferences(PREF, 0).edit().putBoolean("running", running).commit();
            crumbSafe((running ? "resume " : "pause ")
                    + context.getClass().getName().substring(context.getClass().getName().lastIndexOf('.') + 1));
        } catch (Throwable ignored) {
        }
    }
    /**
     * Appends one line to trace.log and to Logcat per call. It is synchronized so that lines from
     * different threads do not interleave and sBytes stays consistent. Calls made before install
     * has set sCtx are dropped.
     */
    public static synchronized void crumb(String message) {
        try {
            if (sCtx == null)
                return;
            // Trace grew too large: keep only the second half of its tail
            if (sBytes > CAP) {
                // readTrace returns at most 48 KiB from the end, and keeping its second half by
                // characters leaves roughly 24 KiB, written to a file reopened without append. The
                // size check comes before the write, so the file can exceed CAP by one line.
                String tail = readTrace(sCtx);
                sTrace.close();
                sTrace = new FileOutputStream(traceFile(), false);
                byte[] b = tail.substring(tail.length() / 2).getBytes("UTF-8");
                sTrace.write(b);
                sBytes = b.length;
            }
            if (sTrace == null)
                sTrace = new FileOutputStream(traceFile(), true);
            long ms = System.currentTimeMillis() - startTimeMillis;
            String t = Thread.currentThread().getName();
            if (t.length() > 10)
                t = t.substring(0, 10);
            // The time is given in seconds with one decimal: ms = 12345 gives 12 and 345 / 100 =
            // 3, so "12.3". Thread names are cut to 10 characters and messages to 160, and
            // newlines become spaces so each entry stays on one line.
            String line = ms / 1000 + "." + ms % 1000 / 100 + " " + t + " "
                    + (message.length() > 160 ? message.substring(0, 160) : message).replace('\n', ' ') + "\n";
            Log.i("TVR", line);
            byte[] b = line.getBytes("UTF-8");
            sTrace.write(b);
            sBytes += b.length;
        } catch (Throwable ignored) {
        }
    }
    private static File traceFile() {
        return new File(sCtx.getFilesDir(), "trace.log");
    }
    /**
     * Wrapper for callers, such as the handler and the main-loop guard, from which no exception
     * may escape.
     */
    public static void crumbSafe(String message) {
        try {
            crumb(message);
        } catch (Throwable ignored) {
        }
    }
    /**
     * A header line plus up to 4 throwables of the cause chain. Each gets its message cut to 160
     * characters and up to 4 frames from com.velvenia classes, shown by simple class name. The whole
     * text is cut to MAX (900) characters.
     */
    static String summary(Thread thread, Throwable t) {
        StringBuffer sb = new StringBuffer();
        sb.append(Tr.t("Версия 1.0.2 (сборка 3), Android ")).append(Build.VERSION.RELEASE).append(' ')
                .append(Build.MODEL).append('\n');
        Throwable c = t;
        for (int d = 0; c != null && d < 4; c = c.getCause(), d++) {
            // String.valueOf turns a null message into the text null.
            String m = String.valueOf(c.getMessage());
            sb.append(d == 0 ? "" : "Caused by ").append(c.getClass().getName()).append(": ")
                    .append(m.length() > 160 ? m.substring(0, 160) : m).append('\n');
            StackTraceElement[] st = c.getStackTrace();
            // n counts only frames from com.velvenia classes, so up to 4 app frames are kept
            // however deep they sit in the stack.
            for (int i = 0, n = 0; st != null && i < st.length && n < 4; i++) {
                String cls = st[i].getClassName();
                if (cls.startsWith("com.velvenia")) {
                    sb.append(" at ").append(cls.substring(cls.lastIndexOf('.') + 1)).append('.')
                            .append(st[i].getMethodName()).append(':').append(st[i].getLineNumber()).append('\n');
                    n++;
                }
            }
        }
        String s = sb.toString();
        // The cut at MAX can end mid-line; install then appends the trace tail after it.
        return s.length() > MAX ? s.substring(0, MAX) : s;
    }
    /**
     * Walks back over newlines the same way install does. For lines = 2 and "x\ny\nz\n" (length
     * 6), the searches from 4 and from 1 find 3 and 1, and the result is "y\nz\n".
     */
    public static String tail(Context context, int lines) {
        String t = readTrace(context);
        int i = t.length();
        for (int n = 0; n < lines && i > 0; n++)
            i = t.lastIndexOf('\n', i - 2);
        return t.substring(i >= 0 ? i + 1 : 0);
    }
    /**
     * Compact single-line button; the zero minimum widths let three of them share one row by
     * weight.
     */
    private static Button button(Context context, String label, View.OnClickListener l) {
        Button b = new Button(context);
        b.setText(label);
        b.setSingleLine(true);
        b.setTextSize(12);
        b.setPadding(2, 6, 2, 6);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setOnClickListener(l);
        return b;
    }
    /**
     * On API 11 and later, ClipData is used through reflection, so no newer classes are referenced
     * directly. If that path is not taken or fails, the old text clipboard is used instead. A
     * toast reports whether either one worked.
     */
    public static void copy(Context context, String text) {
        boolean ok = false;
        try {
            if (Compat.sdk() >= 11) {
                Object cm = context.getSystemService(Context.CLIPBOARD_SERVICE);
                Class<?> cdCls = Class.forName("android.content.ClipData");
                Method setPrimary = cm.getClass().getMethod("setPrimaryClip", cdCls);
                Method newPlain = cdCls.getMethod("newPlainText", CharSequence.class, CharSequence.class);
                setPrimary.invoke(cm, newPlain.invoke(null, "crash", text));
                ok = true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (!ok) {
                @SuppressWarnings("deprecation")
                ClipboardManager cmOld = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                cmOld.setText(text);
                ok = true;
            }
        } catch (Throwable ignored) {
        }
        try {
            Toast.makeText(context, Tr.t(ok ? "Скопировано" : "Не удалось скопировать"), Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }
    }
    private static void showDialog(final Activity activity, final String text) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xff202020);
        root.setPadding(14, 14, 14, 14);
        TextView title = new TextView(activity);
        title.setText(Tr.t("Приложение закрылось из-за ошибки"));
        title.setTextColor(0xffffffff);
        title.setTextSize(16);
        root.addView(title);
        TextView help = new TextView(activity);
        help.setText(Tr.t("Нажмите «Копировать» или «Отправить» и перешлите текст разработчику."));
        help.setTextColor(0xffaaaaaa);
        help.setTextSize(12);
        help.setPadding(0, 4, 0, 8);
        root.addView(help);
        TextView body = new TextView(activity);
        body.setText(text);
        body.setTextColor(0xffffffff);
        body.setTextSize(12);
        body.setTypeface(Typeface.MONOSPACE);
        body.setPadding(8, 8, 8, 8);
        body.setBackgroundColor(0xff000000);
        try {
            // setTextIsSelectable is looked up by reflection, so systems without it simply skip
            // text selection.
            TextView.class.getMethod("setTextIsSelectable", boolean.class).invoke(body, Boolean.TRUE);
        } catch (Throwable ignored) {
        }
        ScrollView sv = new ScrollView(activity);
        sv.addView(body, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the scroll view all the space between the header texts
        // and the button row.
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, 10, 0, 0);
        row.addView(button(activity, Tr.t("Копировать"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copy(activity, text);
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(button(activity, Tr.t("Отправить"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_TEXT, text);
                    activity.startActivity(Intent.createChooser(send, Tr.t("Отправить отчёт")));
                } catch (Throwable ignored) {
                }
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(button(activity, Tr.t("Закрыть"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(row);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The content height is fixed at 90% of the screen, for example 720 px on an 800 px
        // display; the window itself then takes the full width.
        dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dm.heightPixels * 9 / 10));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }
}

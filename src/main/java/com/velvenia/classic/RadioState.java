package com.velvenia.classic;

/** состояние радио: после повторных ошибок родного плеера переходим на свой HLS-плеер */
final class RadioState {
    private static int errors;
    private static long okAt;
    private static boolean own;
    private static String why = "";

    static void error(int what, int extra) { why = Tr.t("код ") + what + "/" + extra; failed(); }
    /** ошибка отдельным текстом */
    static void errorText(String s) { why = String.valueOf(s); failed(); }
    static void fail(Throwable t) { why = String.valueOf(t); failed(); }
    private static void failed() {
        CrashLog.crumbSafe("radio failed: " + why + (own ? " (own player)" : ""));
        // switches once, after two failures in a row, only if radio has never played, and only on
        // SDK 11 or newer.
        if (++errors >= 2 && !own && okAt == 0 && Compat.sdk() >= 11) {
            own = true; errors = 0;        // родной плеер не берёт — свой HLS
            CrashLog.flag(CrashLog.ctx(), "nativehls");
            CrashLog.crumbSafe("radio: switching to the own HLS player");
        }
    }
    /**
     * any success resets the count and, by setting okAt, blocks the switch for the rest of the
     * process.
     */
    static void ok() { okAt = System.currentTimeMillis(); errors = 0; }
    /** свой плеер: старый SDK, переключение после ошибок или эмулятор */
    static boolean own() { return Compat.sdk() < 11 || own || Emu.broken; }
    /**
     * can only turn the own player on, never off.
     */
    static void prefer(boolean v) { own = own || v; }
    private RadioState() {}
}

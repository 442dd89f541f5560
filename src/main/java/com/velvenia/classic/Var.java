package com.velvenia.classic;

import java.util.ArrayList;
import java.util.List;

final class Var {
    private Var() {}

    /**
     * Makes up to three attempts, pausing 600, 1300 and then 2000 ms. Returns the last result, or
     * an empty list. An interrupt during a pause ends the attempts and stays set on the thread.
     */
    public static List variants(String url) {
        List result = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            try { result = TeleshowApi.variants(url); } catch (Throwable failed) { result = null; }
            if (result != null && !result.isEmpty()) return result;
            try { Thread.sleep(600 + attempt * 700); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        return result == null ? new ArrayList() : result;
    }
}

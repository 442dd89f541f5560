/*
 * Runs requestLayout on its view when posted, as FrameSettler does for an overflowing wrapper.
 */
package com.velvenia.classic;

import android.view.View;

class RelayoutTask implements Runnable {

    private final View frame;

    RelayoutTask(View frame) {
        this.frame = frame;
    }

    @Override
    public void run() {
        frame.requestLayout();
    }

}

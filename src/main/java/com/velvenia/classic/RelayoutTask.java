package com.velvenia.classic;

import android.view.View;

class RelayoutTask implements Runnable {

    private final View frame;
    final FrameSettler settler;

    RelayoutTask(FrameSettler settler, View frame) {
        this.settler = settler;
        this.frame = frame;
    }

    @Override
    public void run() {
        // Posted so the request comes after the current layout pass, not inside it.
        frame.requestLayout();
    }

}

package com.velvenia.classic;

class Beat$1 implements Runnable {
    final Beat outer;

    Beat$1(Beat owner) {
        this.outer = owner;
    }

    public void run() {
        // Records, in wall-clock milliseconds, when this ran.
        outer.ack = System.currentTimeMillis();
    }
}

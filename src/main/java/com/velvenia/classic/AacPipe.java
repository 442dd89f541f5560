/*
 * Bounded producer/consumer queue of byte chunks. push() holds the producer while more than
 * maxBytes are queued, and take() holds the reader until a chunk, finish(), close() or a newer
 * epoch arrives. Every state change calls notifyAll so both sides re-check. open() numbers pipes
 * from a class-wide counter, close() drops queued data and unregisters the pipe, and claim() bumps
 * an epoch so a reader still holding the old value gets null.
 */
package com.velvenia.classic;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Queue of byte chunks from a producer to one reader, registered by id in MAP so find() can look
 * it up. A pipe's state is guarded by its monitor, MAP by the class's.
 */
final class AacPipe {
    private static final HashMap MAP = new HashMap();
    /**
     * Last id handed out; ids start at 1 and only grow, under the class monitor.
     */
    private static int seq;

    private final LinkedList queue = new LinkedList();
    private int bytes;
    /**
     * Raised by claim(); take() serves only callers passing the current value.
     */
    private int epoch;
    private boolean closed;
    private boolean finished;
    /**
     * 0 means not yet known, and total(timeout) keeps waiting while it is 0.
     */
    private long total;
    final int id;

    static synchronized AacPipe find(int id) {
        return (AacPipe) MAP.get(new Integer(id));
    }

    static synchronized AacPipe open() {
        seq++;
        AacPipe p = new AacPipe(seq);
        MAP.put(new Integer(seq), p);
        return p;
    }

    /**
     * Queues the first chunk without the size check and records the total, waking a total()
     * waiter.
     */
    synchronized void begin(byte[] b, long total) {
        queue.add(b);
        bytes += b.length;
        this.total = total;
        notifyAll();
    }

    synchronized int claim() {
        epoch++;
        notifyAll();
        return epoch;
    }

    synchronized void close() {
        closed = true;
        queue.clear();
        bytes = 0;
        // Lock order is pipe then class; find() and open() take only the class lock, so they
        // cannot hold it while waiting for a pipe.
        synchronized (AacPipe.class) {
            MAP.remove(new Integer(id));
        }
        notifyAll();
    }

    synchronized void finish() {
        finished = true;
        notifyAll();
    }

    synchronized boolean push(byte[] b, int maxBytes) {
        boolean push = false;
        // Accepts b once bytes is at most maxBytes, so the queue can overshoot: with maxBytes 1000
        // and 900 queued, a 500-byte chunk is taken and bytes becomes 1400. An interrupt returns
        // false and b is dropped.
        while (!closed && bytes > maxBytes) {
            try {
                wait(500);
            } catch (InterruptedException e) {
                return push;
            }
        }
        if (!closed) {
            queue.add(b);
            bytes += b.length;
            notifyAll();
            push = true;
        }
        return push;
    }

    synchronized byte[] take(int epoch, long timeout) {
        byte[] b = null;
        long t = System.currentTimeMillis() + timeout;
        while (!closed && epoch == this.epoch && queue.isEmpty() && !finished) {
            long w = t - System.currentTimeMillis();
            // Timeout returns null, the same as an interrupt.
            if (w <= 0)
                return b;
            try {
                wait(w);
            } catch (InterruptedException e) {
                return b;
            }
        }
        // After finish() with an empty queue this also yields null; the notifyAll wakes a push()
        // waiting for room.
        if (!closed && epoch == this.epoch && !queue.isEmpty()) {
            b = (byte[]) queue.removeFirst();
            bytes -= b.length;
            notifyAll();
        }
        return b;
    }

    /**
     * Returns 0 on timeout, interrupt or close.
     */
    synchronized long total(long timeout) {
        long t = 0;
        long w0 = System.currentTimeMillis() + timeout;
        while (!closed && total == 0) {
            long w = w0 - System.currentTimeMillis();
            if (w <= 0)
                return t;
            try {
                wait(w);
            } catch (InterruptedException e) {
                return t;
            }
        }
        if (!closed) {
            t = total;
        }
        return t;
    }

    /**
     * null when StreamProxy.get() has no proxy.
     */
    String url() {
        StreamProxy proxy = StreamProxy.get();
        return proxy != null ? proxy.pipeUrl(id) : null;
    }

    private AacPipe(int id) {
        this.id = id;
    }
}

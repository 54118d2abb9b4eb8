package com.dortedex.diapertx;

import java.util.LinkedList;

/**
 * The GATT client takes one operation at a time: each queued operation runs once the one in
 * flight is done, which its write callback reports through issue(). Callbacks arrive on other
 * threads than the main one, so every member is synchronized.
 */
public class WriteQueue {
    private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
    private boolean inFlight;

    public synchronized void queueRunnable(Runnable r) {
        if (inFlight) {
            queue.add(r);
        } else {
            inFlight = true;
            r.run();
        }
    }

    /** The operation in flight is done: the next queued one runs. */
    public synchronized void issue() {
        Runnable next = queue.poll();
        inFlight = next != null;
        if (next != null)
            next.run();
    }

    public synchronized void flush() {
        queue.clear();
        inFlight = false;
    }
}

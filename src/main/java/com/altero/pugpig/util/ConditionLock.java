package com.altero.pugpig.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition to wait on and signal.
 */
public class ConditionLock {
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    /** Waits for a signal; the lock must be held. */
    public void await() {
        // Interrupts do not end the wait. The lock is released while waiting and held again on
        // return.
        condition.awaitUninterruptibly();
    }

    /**
     * The lock must be held here too, or the condition throws IllegalMonitorStateException.
     */
    public void signalAll() {
        condition.signalAll();
    }
}

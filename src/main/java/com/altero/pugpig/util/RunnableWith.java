package com.altero.pugpig.util;

/**
 * A callback that takes one value.
 */
public interface RunnableWith<T> {
    void run(T value);
}

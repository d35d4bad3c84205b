package com.zalronia;

/**
 * A single-method callback that hands back a result of type T.
 */
public interface ResultCallback<T> {
    /**
     * Pass value to {@code Callback}
     *
     * @param value value to pass
     */
    void accept(T value);
}

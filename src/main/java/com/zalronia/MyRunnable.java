package com.zalronia;

/**
 * Callback that receives a single string argument.
 */
public interface MyRunnable {
    public void run(String arg);
}

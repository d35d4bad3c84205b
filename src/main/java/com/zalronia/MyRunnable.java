/*
 * Lets a one-method string callback serve as ResultCallback by forwarding accept to run.
 */
package com.zalronia;

public interface MyRunnable extends ResultCallback<String> {
    default void accept(String value) { run(value); }
    public void run(String arg);
}

package com.pelnetra.sleep;

/**
 * Declared by the native push methods that SleepAlgorithm's push methods forward.
 */
public class SleepAlgorithmBreakException extends Exception {
    public SleepAlgorithmBreakException() {
        super();
    }

    public SleepAlgorithmBreakException(String msg) {
        super(msg);
    }
}

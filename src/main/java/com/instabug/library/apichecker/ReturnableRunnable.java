package com.instabug.library.apichecker;

/** A task that returns a value and may throw. */
public interface ReturnableRunnable {
    /**
     * Returns a plain Object; callers cast it to the type they expect.
     */
    Object run() throws Exception;
}

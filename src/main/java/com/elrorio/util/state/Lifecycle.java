package com.elrorio.util.state;

/**
 * Something that is started on a target, stopped, and finally disposed.
 */
public interface Lifecycle<T> {

    boolean isStarted();

    void start(T target) throws LifecycleException;

    void stop();

    /**
     * Last step, after stop; matches State.DISPOSED.
     */
    void dispose();
}

/*
 * Base for components that move between STOPPED, STARTED and DISPOSED, beginning in STOPPED. The
 * public transitions are synchronized on the instance and call the protected hooks actualStart,
 * actualStop and releaseResources, which subclasses override; the target given to start stays in a
 * protected field. stop and dispose branch on the static LifecycleException.counter, and toString
 * may raise that counter when Message.flag is set, so a toString call can change how later stop
 * and dispose calls behave.
 */
package com.elrorio.util.state;

import com.elrorio.inet.sftp.protocol.messages.Message;

public abstract class AbstractLifecycle<T> implements Lifecycle<T> {

    /**
     * Read and written under the instance monitor by the public methods; subclasses that change it
     * directly bypass that lock.
     */
    protected State state;
    protected T target;

    private static final String[] STRINGS;

    // XOR-decodes the text constants
    static {
        String[] encoded = {"", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 34;
                        break;
                    case 1:
                        key = 102;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 68;
                        break;
                    default:
                        key = 98;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            STRINGS[index] = new String(chars).intern();
        }
    }

    /**
     * A new instance can be started at once.
     */
    protected AbstractLifecycle() {
        state = State.STOPPED;
    }

    @Override
    public synchronized boolean isStarted() {
        return state == State.STARTED;
    }

    @Override
    public synchronized void start(T target) throws LifecycleException {
        int counter = LifecycleException.counter;
        // An already started instance fails this first check, then a disposed one fails the next.
        requireNotStarted();
        requireNotDisposed();
        // Set before actualStart so the hook can use it; it stays set even if the hook fails.
        this.target = target;

        try {
            actualStart();
            // STARTED is set only after actualStart returns; any Throwable leaves the state
            // unchanged and comes back wrapped by LifecycleException.wrap.
            state = State.STARTED;
        } catch (Throwable t) {
            throw LifecycleException.wrap(t);
        }
        // Only a start that succeeds with a non-zero counter at entry flips Message.flag.
        if (counter != 0) {
            Message.flag = !Message.flag;
        }
    }

    @Override
    public synchronized void stop() {
        // Counter zero: stopping a non-started instance does nothing, otherwise the state becomes
        // STOPPED before actualStop runs. Any other counter: the state stays as it is and
        // actualStop always runs.
        if (LifecycleException.counter == 0) {
            if (!isStarted()) {
                return;
            }
            state = State.STOPPED;
        }
        actualStop();
    }

    @Override
    public synchronized void dispose() {
        // Counter zero: a second dispose does nothing, and a started instance is stopped first, so
        // actualStop runs before releaseResources. Otherwise stop runs only when already disposed.
        if (LifecycleException.counter == 0) {
            if (state == State.DISPOSED) {
                return;
            }

            if (state == State.STARTED) {
                stop();
            }
        } else if (state == State.DISPOSED) {
            stop();
        }
        // DISPOSED is set before releaseResources, so the instance stays disposed even if the hook
        // throws.
        state = State.DISPOSED;
        releaseResources();
    }

    /**
     * Default hooks do nothing; subclasses override only what they need.
     */
    protected void actualStart() throws Exception {
    }

    protected void actualStop() {
    }

    protected void releaseResources() {
    }

    /**
     * isStarted takes the same monitor, which is reentrant when called from a synchronized method.
     */
    protected void requireStarted() throws LifecycleException {
        if (!isStarted()) {
            throw new LifecycleException(STRINGS[1]);
        }
    }

    protected void requireNotStarted() throws LifecycleException {
        if (isStarted()) {
            throw new LifecycleException(STRINGS[2]);
        }
    }

    protected void requireNotDisposed() throws LifecycleException {
        if (state == State.DISPOSED) {
            throw new LifecycleException(STRINGS[0]);
        }
    }

    @Override
    public String toString() {
        int counter = LifecycleException.counter;
        // Built from state before any counter change, so the text does not depend on Message.flag.
        String text = STRINGS[3] + state + '}';
        if (Message.flag) {
            counter++;
            LifecycleException.counter = counter;
        }
        return text;
    }
}

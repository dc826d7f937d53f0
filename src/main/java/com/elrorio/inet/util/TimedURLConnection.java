package com.elrorio.inet.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URLConnection;

public class TimedURLConnection {

    private static final int POLL_INTERVAL_MS = 100;

    private static final String strings[];

    /**
    * Returns <code>OutputStream</code> of specified
    * <code>URLConnection</code>. If <b>poolTimeout</b> is less than
    * <code>1</code>, then this is blocking method. Otherwise, this method will
    * throw <code>InterruptedIOException</code> when <b>poolTimeout</b>
    * milliseconds elapsed.
    *
    * @param connection the <code>URLConnection</code> for which to get output
    * stream.
    * @param poolTimeout the timeout for which to wait.
    * @return <code>OutputStream</code> of specified
    * <code>URLConnection</code>.
    * @throws InterruptedIOException if timeout elapsed.
    * @throws IOException if connection could not be established.
    */
    public static OutputStream getOutputStream(URLConnection connection,
                                               int poolTimeout)
        throws IOException{
        int poolCount = 0;
        OutputStreamThread outputStreamThread
            = new OutputStreamThread(connection);
        outputStreamThread.start();
        OutputStream outputStream = null;
        for (;;) {
            if (outputStreamThread.isConnected()) {
                outputStream = outputStreamThread.getOutputStream();
                break;
            }
            if (outputStreamThread.isError()) {
                throw outputStreamThread.getException();
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            }
            catch (InterruptedException ex) { }
            poolCount += POLL_INTERVAL_MS;
            if (poolTimeout > 0 && poolCount > poolTimeout) {
                throw new InterruptedIOException(strings[0]
                    + connection.getURL());
            }
        }
        outputStreamThread = null;
        return outputStream;
    }

    /**
    * Returns <code>InputStream</code> of specified
    * <code>URLConnection</code>. If <b>poolTimeout</b> is less than
    * <code>1</code>, then this is blocking method. Otherwise, this method will
    * throw <code>InterruptedIOException</code> when <b>poolTimeout</b>
    * milliseconds elapsed.
    *
    * @param connection the <code>URLConnection</code> for which to get input
    * stream.
    * @param poolTimeout the timeout for which to wait.
    * @return <code>InputStream</code> of specified
    * <code>URLConnection</code>.
    * @throws InterruptedIOException if timeout elapsed.
    * @throws IOException if connection could not be established.
    */
    public static InputStream getInputStream(URLConnection connection,
                                             int poolTimeout)
        throws InterruptedIOException, IOException {
        int poolCount = 0;
        InputStreamThread inputStreamThread
            = new InputStreamThread(connection);
        inputStreamThread.start();
        InputStream inputStream = null;
        for (;;) {
            if (inputStreamThread.isConnected()) {
                inputStream = inputStreamThread.getInputStream();
                break;
            }
            if (inputStreamThread.isError()) {
                throw inputStreamThread.getException();
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            }
            catch (InterruptedException ex) { }
            poolCount += POLL_INTERVAL_MS;
            if (poolTimeout > 0 && poolCount > poolTimeout) {
                throw new InterruptedIOException(strings[0]
                    + connection.getURL());
            }
        }
        inputStreamThread = null;
        return inputStream;
    }

    private TimedURLConnection() { }

    static {
        String stringsA[] = new String[1];
        stringsA[0] = TimedSocket.decode("", new int[] {89, 90, 104, 48, 76});
        strings = stringsA;
    }

    static class OutputStreamThread extends Thread {
        private volatile OutputStream outputStream = null;
        private IOException error = null;
        private URLConnection connection = null;

        /**
         * Instantiates new <code>OutputStreamThread</code> with specified
         * <code>URLConnection</code>.
         */
        OutputStreamThread(URLConnection connection) {
            super();
            this.connection = connection;
        }

        /**
         * Overriden <code>run</code> method. It tries to get
         * <code>OutputStream</code> of connection and catches any errors
         * occured.
         */
        @Override
        public void run() {
            try {
                outputStream = connection.getOutputStream();
            }
            catch (IOException ex) {
                error = ex;
            }
        }

        /**
         * Returns whether this thread has obtained the connection output
         * stream.
         */
        public boolean isConnected() {
            return outputStream != null;
        }

        /**
         * Returns whether this thread encountered an error.
         */
        public boolean isError() {
            return error != null;
        }

        /**
         * Returns obtained connection output stream.
         */
        public OutputStream getOutputStream() {
            return outputStream;
        }

        /**
         * Returns encountered exception.
         */
        public IOException getException() {
            return error;
        }
    }

    static class InputStreamThread extends Thread {
        private volatile InputStream inputStream = null;
        private IOException error = null;
        private URLConnection connection = null;

        /**
         * Instantiates new <code>InputStreamThread</code> with specified
         * <code>URLConnection</code>.
         */
        InputStreamThread(URLConnection connection) {
            super();
            this.connection = connection;
        }

        /**
         * Overriden <code>run</code> method. It tries to get
         * <code>InputStream</code> of connection and catches any errors
         * occured.
         */
        @Override
        public void run() {
            try {
                inputStream = connection.getInputStream();
            }
            catch (IOException ex) {
                error = ex;
            }
        }

        /**
         * Returns whether this thread has obtained the connection input
         * stream.
         */
        public boolean isConnected() {
            return inputStream != null;
        }

        /**
         * Returns whether this thread encountered an error.
         */
        public boolean isError() {
            return error != null;
        }

        /**
         * Returns obtained connection input stream.
         */
        public InputStream getInputStream() {
            return inputStream;
        }

        /**
         * Returns encountered exception.
         */
        public IOException getException() {
            return error;
        }
    }
}

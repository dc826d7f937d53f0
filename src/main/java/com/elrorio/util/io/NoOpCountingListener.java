/*
 * A CountListener that ignores both read progress and close events.
 */
package com.elrorio.util.io;

final class NoOpCountingListener implements CountListener {

    @Override
    public void onRead(CountingInputStream source, long bytesRead) {/*no-op*/}
    @Override
    public void onClose(CountingInputStream source, long bytesRead) {/*no-op*/}
}

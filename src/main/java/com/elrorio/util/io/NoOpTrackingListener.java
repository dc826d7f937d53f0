/*
 * An OutputCountListener that ignores both byte progress and end events.
 */
package com.elrorio.util.io;

final class NoOpTrackingListener implements OutputCountListener {

    @Override
    public void onBytes(CountingOutputStream source, long bytesWritten) {/*no-op*/}
    @Override
    public void onEnd(CountingOutputStream source, long totalBytes) {/*no-op*/}
}

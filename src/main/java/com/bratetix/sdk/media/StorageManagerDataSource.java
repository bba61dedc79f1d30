/*
 * Media3 DataSource that serves one playlist item's bytes from the native manager. open blocks in
 * ItemSession.prepare, then takes the start offset from the DataSpec and the remaining length from
 * the DataSpec or the known file size. Each read fetches a chunk through getData into a temporary
 * array, copies it to the caller and advances. Factory gives every source it creates the same
 * session and size, so they share one load.
 */
package com.bratetix.sdk.media;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.IOException;

@UnstableApi
public class StorageManagerDataSource extends BaseDataSource {
    private final MediaSessionManager sessionManager;
    private final MediaSessionManager.ItemSession itemSession;
    private final long totalFileSize;

    @Nullable private Uri uri;
    private long bytesRemaining;
    private long currentOffset;
    private boolean opened;

    @OptIn(markerClass = UnstableApi.class)
    public StorageManagerDataSource(MediaSessionManager sessionManager, MediaSessionManager.ItemSession itemSession, long fileSize) {
        // false marks this as a non-network source for BaseDataSource's transfer listeners.
        super(false);
        this.sessionManager = sessionManager;
        this.itemSession = itemSession;
        this.totalFileSize = fileSize;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.uri = dataSpec.uri;
        transferInitializing(dataSpec);

        // Throws IOException if the load is cancelled or fails, before transferStarted is
        // reported.
        itemSession.prepare();

        currentOffset = dataSpec.position;

        // DataSpec length wins; otherwise, for example, position 1000 with file size 5000 leaves
        // 4000 bytes.
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesRemaining = dataSpec.length;
        } else if (totalFileSize != C.LENGTH_UNSET) {
            bytesRemaining = totalFileSize - dataSpec.position;
        } else {
            bytesRemaining = C.LENGTH_UNSET;
        }

        opened = true;
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Fails fast once the session has been released between reads.
        if (!itemSession.isLoaded()) {
            throw new IOException("ItemSession is not loaded.");
        }
        if (length == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }

        // The min never exceeds length, so the cast to int cannot overflow.
        int bytesToRead = (bytesRemaining == C.LENGTH_UNSET) ? length : (int) Math.min(bytesRemaining, length);

        // getData takes no destination offset, so it fills a fresh array that is then copied to
        // buffer at offset.
        byte[] tempBuffer = new byte[bytesToRead];

        int bytesRead = sessionManager.getData(
                itemSession.getMediaIndex(),
                currentOffset,
                bytesToRead,
                tempBuffer
        );

        // Checked again because release may run on another thread while native getData is reading.
        if (!itemSession.isLoaded()) {
            throw new IOException("Session released during read.");
        }

        // A zero or negative count is normal end only when the length is unknown; otherwise it is
        // an unexpected end of data.
        if (bytesRead <= 0) {
            if (bytesRemaining == C.LENGTH_UNSET || bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            throw new EOFException("Unexpected EOF from StorageManager");
        }

        System.arraycopy(tempBuffer, 0, buffer, offset, bytesRead);

        currentOffset += bytesRead;
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= bytesRead;
        }
        bytesTransferred(bytesRead);
        return bytesRead;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        // The opened flag makes transferEnded fire once per open; closing does not release the
        // shared session.
        if (opened) {
            opened = false;
            transferEnded();
        }
    }

    public static class Factory implements androidx.media3.datasource.DataSource.Factory {
        private final MediaSessionManager sessionManager;
        private final MediaSessionManager.ItemSession itemSession;
        private final long totalFileSize;

        public Factory(MediaSessionManager sessionManager, MediaSessionManager.ItemSession itemSession, long totalFileSize) {
            this.sessionManager = sessionManager;
            this.itemSession = itemSession;
            this.totalFileSize = totalFileSize;
        }

        @Override
        public androidx.media3.datasource.DataSource createDataSource() {
            return new StorageManagerDataSource(sessionManager, itemSession, totalFileSize);
        }
    }
}

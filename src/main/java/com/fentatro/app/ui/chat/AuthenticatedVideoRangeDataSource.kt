/*
 * Adapts an authenticated video range reader to Android's MediaDataSource, so the media framework
 * pulls bytes through it. Reads, size queries and close each go straight to the reader unchanged.
 */
package com.fentatro.app.ui.chat

import android.media.MediaDataSource

class AuthenticatedVideoRangeDataSource(
    private val reader: AuthenticatedVideoRangeReader,
) : MediaDataSource() {
    /**
     * Returns the reader's count as is; MediaDataSource treats -1 as end of stream.
     */
    @Throws(VideoRangeDataSourceException::class)
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int =
        reader.readAt(position, buffer, offset, size)

    @Throws(VideoRangeDataSourceException::class)
    override fun getSize(): Long = reader.size()

    override fun close() {
        reader.close()
    }
}

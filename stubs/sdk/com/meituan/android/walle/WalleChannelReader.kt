// Stand-in for Walle's channel reader (com.meituan.android.walle.WalleChannelReader), which no registry serves.
// Walle writes the channel as a JSON value ({"channel": ...}) under the ID 0x71777777 in the APK Signing Block,
// the block just before the zip central directory. This reads it back from the installed package file; null when
// the file has no signing block or no channel in it.
package com.meituan.android.walle

import android.content.Context
import org.json.JSONObject
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object WalleChannelReader {
    private const val CHANNEL_ID = 0x71777777
    private const val EOCD_SIG = 0x06054b50
    private const val MAGIC = "APK Sig Block 42"

    @JvmStatic
    fun getChannel(context: Context): String? {
        val path = context.applicationInfo?.sourceDir ?: return null
        return try {
            RandomAccessFile(path, "r").use { readChannel(it) }
        } catch (e: Exception) {
            null
        }
    }

    private fun readChannel(f: RandomAccessFile): String? {
        val cdOffset = centralDirectoryOffset(f) ?: return null
        if (cdOffset < 32) return null
        val footer = read(f, cdOffset - 24, 24)
        if (String(footer.array(), 8, 16, Charsets.US_ASCII) != MAGIC) return null
        val blockSize = footer.getLong(0)
        val start = cdOffset - blockSize - 8
        if (blockSize < 24 || start < 0) return null
        val pairs = read(f, start + 8, (blockSize - 24).toInt())
        while (pairs.remaining() >= 12) {
            val len = pairs.getLong()
            if (len < 4 || len > pairs.remaining()) return null
            val id = pairs.getInt()
            val value = ByteArray((len - 4).toInt())
            pairs.get(value)
            if (id == CHANNEL_ID) {
                return JSONObject(String(value, Charsets.UTF_8)).optString("channel").ifEmpty { null }
            }
        }
        return null
    }

    // End of central directory: 22 bytes plus a comment of up to 65535 bytes, at the end of the file.
    private fun centralDirectoryOffset(f: RandomAccessFile): Long? {
        val len = f.length()
        if (len < 22) return null
        val tailLen = minOf(len, 22L + 0xffff).toInt()
        val tail = read(f, len - tailLen, tailLen)
        for (i in tailLen - 22 downTo 0) {
            if (tail.getInt(i) == EOCD_SIG && (tail.getShort(i + 20).toInt() and 0xffff) == tailLen - 22 - i) {
                return tail.getInt(i + 16).toLong() and 0xffffffffL
            }
        }
        return null
    }

    private fun read(f: RandomAccessFile, pos: Long, n: Int): ByteBuffer {
        val bytes = ByteArray(n)
        f.seek(pos)
        f.readFully(bytes)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    }
}

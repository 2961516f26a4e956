package financial.atomic.util

import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import java.util.zip.Inflater

fun String.compress(): ByteArray {
    val input = this.toByteArray(charset("UTF-8"))
    val output = ByteArray(input.size * 4)

    // nowrap=true writes raw deflate with no zlib header, so decompress must use Inflater(true).
    val compresser = Deflater(Deflater.DEFAULT_COMPRESSION, true)
    compresser.setInput(input)
    compresser.finish()

    val compressedDataLength = compresser.deflate(output)
    compresser.end()

    return output.copyOfRange(0, compressedDataLength)
}

fun ByteArray.decompress(): String {
    val output = ByteArrayOutputStream()

    val decompresser = Inflater(true)
    decompresser.setInput(this)

    val result = ByteArray(1024)
    output.use {
        var i = -1
        // The loop ends when inflate returns 0, meaning the input is used up or the stream has
        // ended; the Inflater is ended even when inflate throws.
        try {
            while (i != 0) {
                i = decompresser.inflate(result)
                it.write(result, 0, i)
            }
        } finally {
            decompresser.end()
        }
        return  it.toString("UTF-8")
    }

}

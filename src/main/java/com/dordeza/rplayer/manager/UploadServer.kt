/*
 * Runs an HTTP server that serves the web page and its static assets from the app's "web" asset
 * folder on GET, and saves files uploaded by PUT or POST under `path`. Multipart bodies go through
 * a state machine that reads 512KB chunks and carries each chunk's unconsumed tail into the next
 * read, so a header terminator or boundary split across two reads is still found. KMP tables for
 * the ordinary and the final boundary are built once per request. Any other content type is copied
 * byte for byte into one file. Every target name is checked against the canonical `path` directory
 * before a file is opened, and a shared counter reports whether any upload is in progress.
 */
package com.dordeza.rplayer.manager

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

/**
 * HTTP 上传服务器
 * 1、提供网页和 Multipart 上传（KMP算法流式解析）
 * 2、支持直接数据流上传（跳过 Multipart 解析）
 */
class UploadServer(
    val context: Context,
    port: Int,
    val path: String
) : NanoHTTPD(port) {

    private val assetManager: AssetManager = context.assets
    /**
     * Incremented for each PUT or POST and decremented in its finally block, so it counts uploads
     * running concurrently on the server's request threads.
     */
    private val uploads = AtomicInteger()
    val isUploading get() = uploads.get() > 0
    /**
     * Takes the rest of the Content-Type header after "boundary=", and only whitespace is trimmed
     * from it.
     */
    private val boundaryPattern = Pattern.compile("boundary=(.*)")
    private val BUFFER_SIZE = 512 * 1024 // 512KB
    private val nameRegex = Regex("name=\"([^\"]+)\"")
    private val filenameRegex = Regex("filename=\"([^\"]+)\"")
    /**
     * Marks the end of a part's header block, where the part's body starts.
     */
    private val headerEndBytes = "\r\n\r\n".toByteArray()
    private val crLfBytes = "\r\n".toByteArray()

    /**
     * GET paths are routed by suffix to files in the web asset folder; all other methods fall
     * through to a 404 at the end.
     */
    override fun serve(session: IHTTPSession?): Response {
        if (session == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        val method = session.method
        val uri = session.uri

        if (method == Method.GET) {
            return when {
                uri == "/" -> newChunkedResponse(Response.Status.OK, "text/html", assetManager.open("web/index.html"))
                // substring(1) drops the leading slash, so "/logo.png" opens "web/logo.png".
                uri.endsWith(".png") -> newChunkedResponse(Response.Status.OK, "image/png", assetManager.open("web/${uri.substring(1)}"))
                uri.endsWith(".ico") -> newChunkedResponse(Response.Status.OK, "image/x-icon", assetManager.open("web/${uri.substring(1)}"))
                uri.endsWith(".js") -> newChunkedResponse(Response.Status.OK, "application/javascript", assetManager.open("web/${uri.substring(1)}"))
                else -> response404("404")
            }
            // 支持 PUT 和 POST 上传（multipart 或直接数据流）
        } else if (method == Method.PUT || method == Method.POST) {
            // Incremented before the try so that every exit, including early returns, is matched
            // by exactly one decrement in finally.
            uploads.incrementAndGet()
            try {
                // NanoHTTPD stores header names in lowercase, so the lookup must use lowercase
                // keys.
                val contentType = session.headers["content-type"] ?: return response404("No Content-Type")
                if (contentType.startsWith("multipart/form-data")) {
                    val matcher = boundaryPattern.matcher(contentType)
                    if (!matcher.find()) {
                        return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT,"Invalid multipart format: no boundary")
                    }
                    // For "multipart/form-data; boundary=----abc" the boundary is "----abc".
                    val boundary = matcher.group(1)?.trim() ?: return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT,"Invalid boundary")
                    val uploadResult = parseMultipartStreamOptimized(session.inputStream, boundary)
                    return if (uploadResult.success) {
                        newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT,"Upload Success: ${uploadResult.fileName}").apply {
                            addHeader("Connection", "close")
                        }
                    } else {
                        newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT,"Upload Failed: ${uploadResult.error}")
                    }
                } else {
                    // Any content type that is not multipart is treated as the raw file body.
                    return handleDirectStreamOptimized(session, contentType)
                }
            } catch (e: Exception) {
                Log.e("UploadServer", "Upload exception: ${e.message}", e)
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT,"Upload Error: ${e.message}")
            } finally {
                uploads.decrementAndGet()
            }
        }

        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
    }

    data class UploadResult(val success: Boolean, val fileName: String? = null, val error: String? = null)

    /**
     * READING_INITIAL_BOUNDARY is only the starting value; the initial line is checked before the
     * main loop, which handles only the other states.
     */
    enum class ParseState {
        READING_INITIAL_BOUNDARY,
        READING_HEADERS,
        READING_FILE_DATA,
        SKIPPING_TO_NEXT_BOUNDARY,
        FINISHED
    }

    /**
     * Reports success if at least one part carried a filename, returning the last such name; each
     * file part truncates and rewrites its own target.
     */
    private fun parseMultipartStreamOptimized(inputStream: InputStream, boundary: String): UploadResult {
        val bufferedStream = BufferedInputStream(inputStream, BUFFER_SIZE)
        val initialBoundary = "--$boundary"
        val finalBoundary = "--$boundary--"
        // The CRLF before each delimiter belongs to the delimiter, so file data stops before it
        // and gains no trailing line break.
        val nextBoundaryBytes = "\r\n--$boundary".toByteArray()
        val finalNextBoundaryBytes = "\r\n--$boundary--".toByteArray()

        val nextBoundaryTable = buildKmpTable(nextBoundaryBytes)
        val finalNextBoundaryTable = buildKmpTable(finalNextBoundaryBytes)

        var state = ParseState.READING_INITIAL_BOUNDARY
        val buffer = ByteArray(BUFFER_SIZE)
        val beginTime = System.currentTimeMillis()
        var lastProgressTime = beginTime
        var totalUploaded = 0L
        var fileName: String? = null
        var headerBuilder = StringBuilder(1024)
        var fos: FileOutputStream? = null
        var uploadedFile = false
        // Holds bytes from the end of the last chunk that might begin a delimiter; they are placed
        // at the front of the buffer before the next read.
        var overlapBuffer = ByteArray(0)

        // 读取初始boundary
        val initialBytes = "$initialBoundary\r\n".toByteArray()
        // The body must start exactly with "--boundary\r\n" (for boundary "X", the 5 bytes
        // "--X\r\n"); any preamble makes the upload fail.
        val initialBuffer = ByteArray(initialBytes.size)
        var offset = 0
        while (offset < initialBytes.size) {
            val read = bufferedStream.read(initialBuffer, offset, initialBytes.size - offset)
            if (read == -1) return UploadResult(false, error = "Unexpected end of stream")
            offset += read
        }
        if (!initialBuffer.contentEquals(initialBytes)) return UploadResult(false, error = "Invalid initial boundary")
        state = ParseState.READING_HEADERS

        while (state != ParseState.FINISHED) {
            val bytesRead: Int
            if (overlapBuffer.isNotEmpty()) {
                // Reads only into the space left after the carried bytes, so carried plus new
                // bytes never exceed BUFFER_SIZE.
                val remainingBytes = ByteArray(BUFFER_SIZE - overlapBuffer.size)
                val moreBytesRead = bufferedStream.read(remainingBytes)
                if (moreBytesRead == -1) break
                System.arraycopy(overlapBuffer, 0, buffer, 0, overlapBuffer.size)
                if (moreBytesRead > 0) System.arraycopy(remainingBytes, 0, buffer, overlapBuffer.size, moreBytesRead)
                bytesRead = overlapBuffer.size + moreBytesRead
                overlapBuffer = ByteArray(0)
            } else {
                bytesRead = bufferedStream.read(buffer)
                if (bytesRead == -1) break
            }
            var i = 0
            while (i < bytesRead) {
                if (state == ParseState.FINISHED) break
                when (state) {
                    ParseState.READING_HEADERS -> {
                        val headerEndPos = findBytes(buffer, i, bytesRead, headerEndBytes)
                        if (headerEndPos != -1) {
                            // When headers span chunks, the text collected earlier comes before
                            // the newly found remainder.
                            val headerPart = if (headerBuilder.isEmpty()) buffer.copyOfRange(i, headerEndPos) else headerBuilder.toString().toByteArray(Charsets.UTF_8) + buffer.copyOfRange(i, headerEndPos)
                            val headers = String(headerPart, Charsets.UTF_8)
                            i = headerEndPos + headerEndBytes.size
                            // A part needs both a name and a filename to be saved; ordinary form
                            // fields lack a filename and are skipped.
                            val partFileName = filenameRegex.find(headers)?.groupValues?.getOrNull(1)
                            val fieldName = nameRegex.find(headers)?.groupValues?.getOrNull(1)
                            if (fieldName != null && partFileName != null) {
                                fileName = partFileName
                                // A name that escapes the upload directory fails the whole
                                // request, closing any stream still open.
                                val targetFile = resolveTargetFile(partFileName)
                                if (targetFile == null) {
                                    fos?.close()
                                    return UploadResult(false, error = "Invalid file name")
                                }
                                targetFile.parentFile?.mkdirs()
                                fos = FileOutputStream(targetFile)
                                uploadedFile = true
                                totalUploaded = 0L
                                Log.d("UploadServer", "Starting upload: $fileName")
                                state = ParseState.READING_FILE_DATA
                            } else {
                                state = ParseState.SKIPPING_TO_NEXT_BOUNDARY
                            }
                            headerBuilder.clear()
                        } else {
                            val remainingInBuffer = bytesRead - i
                            // Keeps up to 3 bytes back because "\r\n\r\n" may straddle the read;
                            // with 10 bytes left, 7 go to the builder and 3 are carried over.
                            val safeLength = minOf(headerEndBytes.size - 1, remainingInBuffer)
                            val lengthToAppend = remainingInBuffer - safeLength
                            if (lengthToAppend > 0) headerBuilder.append(String(buffer, i, lengthToAppend, Charsets.UTF_8))
                            overlapBuffer = buffer.copyOfRange(bytesRead - safeLength, bytesRead)
                            i = bytesRead
                        }
                    }
                    ParseState.READING_FILE_DATA -> {
                        // Returns the first ordinary delimiter or the final one, with a flag
                        // saying which was found.
                        val (index, isFinal) = kmpSearch(buffer, i, bytesRead, nextBoundaryBytes, nextBoundaryTable, finalNextBoundaryBytes, finalNextBoundaryTable)
                        if (index != -1) {
                            val dataLength = index - i
                            if (dataLength > 0) {
                                fos?.write(buffer, i, dataLength)
                                totalUploaded += dataLength
                            }
                            fos?.close()
                            val elapsed = System.currentTimeMillis() - beginTime
                            Log.d("UploadServer", "Completed: $fileName (${totalUploaded/1024/1024}MB in ${elapsed}ms, ${totalUploaded/maxOf(elapsed, 1L)}KB/s)")
                            state = if (isFinal) ParseState.FINISHED else ParseState.READING_HEADERS
                            fos = null
                            // Skips past "\r\n--boundary"; for a following part, the CRLF that
                            // ends the boundary line becomes the start of that part's header text,
                            // which the regexes tolerate.
                            i = index + nextBoundaryBytes.size
                        } else {
                            // Holds back one byte less than the longer final delimiter; for
                            // boundary "X", "\r\n--X--" is 7 bytes, so the last 6 bytes wait for
                            // the next chunk.
                            val safeEndPos = bytesRead - (finalNextBoundaryBytes.size - 1)
                            val dataLengthToWrite = safeEndPos - i
                            if (dataLengthToWrite > 0) {
                                fos?.write(buffer, i, dataLengthToWrite)
                                totalUploaded += dataLengthToWrite
                                val currentTime = System.currentTimeMillis()
                                if (currentTime - lastProgressTime > 2000) {
                                    // Bytes per second; the +1 keeps the divisor non-zero during
                                    // the first second.
                                    val speed = totalUploaded / ((currentTime - beginTime) / 1000 + 1)
                                    Log.d("UploadServer", "Progress: ${totalUploaded/1024/1024}MB, ${speed/1024}KB/s")
                                    lastProgressTime = currentTime
                                }
                            }
                            overlapBuffer = buffer.copyOfRange(maxOf(i, bytesRead - (finalNextBoundaryBytes.size - 1)), bytesRead)
                            i = bytesRead
                        }
                    }
                    ParseState.SKIPPING_TO_NEXT_BOUNDARY -> {
                        val (index, isFinal) = kmpSearch(buffer, i, bytesRead, nextBoundaryBytes, nextBoundaryTable, finalNextBoundaryBytes, finalNextBoundaryTable)
                        if (index != -1) {
                            // A final delimiter ends parsing without moving i, since the outer
                            // loops stop on FINISHED.
                            if (isFinal) state = ParseState.FINISHED else { state = ParseState.READING_HEADERS; i = index + nextBoundaryBytes.size }
                        } else {
                            overlapBuffer = buffer.copyOfRange(maxOf(i, bytesRead - (finalNextBoundaryBytes.size - 1)), bytesRead)
                            i = bytesRead
                        }
                    }
                    else -> i++
                }
            }
        }
        fos?.close()
        return if (uploadedFile && fileName != null) UploadResult(true, fileName) else UploadResult(false, error = "No file field found")
    }

    /**
     * Builds the KMP failure table: table[i] is the length of the longest proper prefix of
     * pattern[0..i] that is also its suffix, left 0 where none exists.
     */
    private fun buildKmpTable(pattern: ByteArray): IntArray {
        val table = IntArray(pattern.size)
        var j = 0
        for (i in 1 until pattern.size) {
            while (j > 0 && pattern[i] != pattern[j]) j = table[j - 1]
            if (pattern[i] == pattern[j]) { j++; table[i] = j }
        }
        return table
    }

    /**
     * A first pass finds the final delimiter. A second pass scans only the bytes before it for an
     * ordinary delimiter followed by CRLF, so the prefix of "\r\n--X--" is never taken for a part
     * boundary. The result is (index, false), (finalIndex, true) or (-1, false).
     */
    private fun kmpSearch(data: ByteArray, start: Int, end: Int, pattern: ByteArray, table: IntArray, finalPattern: ByteArray, finalTable: IntArray): Pair<Int, Boolean> {
        var j = 0
        var finalIndex = -1
        for (i in start until end) {
            while (j > 0 && (j >= finalPattern.size || data[i] != finalPattern[j])) {
                if (j < finalPattern.size) {
                    j = finalTable[j - 1]
                } else j = 0
            }
            if (data[i] == finalPattern[j]) {
                j++
                if (j == finalPattern.size) { finalIndex = i - finalPattern.size + 1; break }
            }
        }
        // A part boundary before the final one ends the current part first
        j = 0
        for (i in start until if (finalIndex == -1) end else finalIndex) {
            // After a complete match that is rejected, j equals the pattern size, and this branch
            // resets it to 0 before the next byte is compared.
            while (j > 0 && (j >= pattern.size || data[i] != pattern[j])) {
                if (j < pattern.size) {
                    j = table[j - 1]
                } else j = 0
            }
            if (data[i] == pattern[j]) {
                j++
                if (j == pattern.size) if (i + 2 < end && data[i + 1] == '\r'.code.toByte() && data[i + 2] == '\n'.code.toByte()) return Pair(i - pattern.size + 1, false)
            }
        }
        return Pair(finalIndex, finalIndex != -1)
    }

    /**
     * Plain byte-by-byte search over [start, end); when the range is shorter than target, len <
     * start and the loop does not run, giving -1.
     */
    private fun findBytes(data: ByteArray, start: Int, end: Int, target: ByteArray): Int {
        val len = end - target.size
        outer@ for (i in start..len) {
            for (j in target.indices) if (data[i + j] != target[j]) continue@outer
            return i
        }
        return -1
    }

    private fun handleDirectStreamOptimized(session: IHTTPSession, contentType: String): Response {
        // The file name comes from the X-Filename header, defaulting to "uploaded_file.dat".
        val filename = session.headers["x-filename"] ?: "uploaded_file.dat"
        val targetFile = resolveTargetFile(filename)
            ?: return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Invalid file name")
        targetFile.parentFile?.mkdirs()

        FileOutputStream(targetFile).use { fos ->
            val buffer = ByteArray(BUFFER_SIZE)
            val startTime = System.currentTimeMillis()
            var totalBytes = 0L
            // The client keeps the connection open for the reply, so the body ends at its Content-Length
            val length = session.headers["content-length"]?.toLongOrNull() ?: Long.MAX_VALUE

            while (totalBytes < length) {
                // Each read is capped at the bytes still expected; for a length of 1,000,000 the
                // reads request 524288 and then 475712 bytes, so nothing beyond the body is
                // consumed.
                val bytesRead = session.inputStream.read(buffer, 0, minOf(buffer.size.toLong(), length - totalBytes).toInt())
                if (bytesRead == -1) break

                fos.write(buffer, 0, bytesRead)
                totalBytes += bytesRead
            }

            val elapsed = System.currentTimeMillis() - startTime
            Log.d("UploadServer", "Direct upload: $filename (${totalBytes/1024}KB in ${elapsed}ms)")
        }

        return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "Upload Success: $filename").apply {
            addHeader("Connection", "close")
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and the target is accepted only if one of
     * its ancestors equals the base. With path "/sdcard/x", "sub/a.mp3" is accepted through the
     * ancestor "/sdcard/x", while "../a.mp3" resolves to "/sdcard/a.mp3" and returns null. A name
     * that resolves to the base itself also returns null.
     */
    private fun resolveTargetFile(name: String): File? {
        val base = File(path, ".").canonicalFile
        val target = File(path, name).canonicalFile
        var parent = target.parentFile
        while (parent != null) {
            if (parent == base) return target
            parent = parent.parentFile
        }
        return null
    }

    /**
     * The given text is appended to the "404 Not Found" body.
     */
    private fun response404(url: String): Response = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "404 Not Found: $url")
}

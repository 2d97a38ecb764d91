/*
 * Moves photos and videos between the device and the relay over HTTP. Outbound, send walks the
 * picked Uris on one background thread, turns each into a temp file through preparePhoto or
 * prepareVideo, posts it and then deletes it. Inbound, download writes an id once into
 * cacheDir/media through a .part file, and later calls reuse that file directly. thumbnail puts an
 * in-memory LRU of downscaled bitmaps on top of download and decodeScaled. Work off the main
 * thread reports back through the main Handler, while cache hits call back at once on the caller's
 * thread.
 */
package com.syraren.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log
import android.util.LruCache
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Photos and videos.
 *
 *  Outbound: read the picked Uri -> downscale + JPEG-compress photos; videos
 *  are copied as-is with a size cap. Upload goes to the relay's /media.
 *
 *  Inbound: fetches /media/<id> once and caches the file.
 */
object Media {

    /**
     * Checked twice in prepareVideo: once against the provider's reported size and again against
     * the copied file.
     */
    const val MAX_VIDEO_BYTES = 50L * 1024 * 1024
    const val MAX_PHOTO_PX = 2560

    /**
     * Posts progress and completion callbacks from worker threads back to the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** "id@maxPx" -> decoded, downscaled bitmap. */
    private val thumbs = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        // Measuring entries in bytes makes the 16 MiB constructor argument a memory budget rather
        // than an entry count.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** Upload each Uri. done(okCount, lastError or null) on the main thread. */
    fun send(
        context: Context, to: String, uris: List<Uri>,
        progress: (String) -> Unit, done: (Int, String?) -> Unit,
    ) {
        // Only the application context is captured, so a finished Activity is not held by the
        // worker thread.
        val app = context.applicationContext
        thread {
            var ok = 0
            var lastError: String? = null
            for ((i, uri) in uris.withIndex()) {
                // The counter is 1-based, so with 3 Uris it shows 1/3, 2/3 and 3/3.
                main.post { progress("傳送中 ${i + 1}/${uris.size}…") }
                try {
                    // When the provider reports no type, the Uri goes down the photo path.
                    val mime = app.contentResolver.getType(uri) ?: "image/jpeg"
                    val (file, contentType) = if (mime.startsWith("video/"))
                        prepareVideo(app, uri, mime) else preparePhoto(app, uri)
                    val req = Request.Builder()
                        .url("${Hub.HTTP}/media?to=$to")
                        .post(file.asRequestBody(contentType.toMediaType()))
                        .build()
                    // Derived from the shared client so its other settings carry over; only the
                    // write timeout is widened for large bodies.
                    val client = Hub.http.newBuilder()
                        .writeTimeout(5, TimeUnit.MINUTES)
                        .build()
                    // The temp file is deleted whether or not the upload threw.
                    try {
                        client.newCall(req).execute().use { resp ->
                            EventLog.add("media_upload",
                                "http ${resp.code} $contentType ${file.length() / 1024}KB")
                            // Each Uri's failure overwrites lastError, so done receives only the
                            // most recent message, and ok counts successes only.
                            if (resp.isSuccessful) ok++ else lastError = "傳送失敗，請再試一次"
                        }
                    } finally { file.delete() }
                } catch (e: TooLarge) {
                    // A video over the cap gets its own message, while every other failure shares
                    // the generic one below.
                    lastError = "影片太大了（上限 50 MB），請先剪短"
                } catch (e: Exception) {
                    Log.w("Media", "send failed", e)
                    EventLog.add("media_upload", "failed ${e.javaClass.simpleName}: ${e.message}")
                    lastError = "傳送失敗，請再試一次"
                }
            }
            // Posted after the loop ends, so done runs exactly once, after every progress post.
            main.post { done(ok, lastError) }
        }
    }

    /** Downscale + JPEG-compress a photo into a temp file (strips EXIF too). */
    private fun preparePhoto(context: Context, uri: Uri): Pair<File, String> {
        val resolver = context.contentResolver

        // Pass 1: bounds only.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in; no pixels are
        // allocated.
        resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, opts) }

        // Pass 2: fast power-of-two downsample near the target size.
        var sample = 1
        // Finds the largest power of two that keeps the long edge at or above MAX_PHOTO_PX. For
        // 6000×4000, 6000/2=3000 passes and 6000/4=1500 stops, so sample is 2 and the decode is
        // 3000×2000.
        while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_PHOTO_PX) sample *= 2
        var bmp = resolver.openInputStream(uri)!!.use { input ->
            BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply {
                inSampleSize = sample
            })
        } ?: error("not an image")

        // Pass 3: fine scale + rotate per EXIF so the photo isn't sideways.
        val scale = MAX_PHOTO_PX.toFloat() / maxOf(bmp.width, bmp.height)
        // A missing or unreadable EXIF block yields 0° instead of failing the send.
        val rotation = runCatching {
            resolver.openInputStream(uri)!!.use { input ->
                when (ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }
        }.getOrDefault(0f)
        // The scale factor for the example above is 2560/3000≈0.853, giving 2560×1707. Images
        // already small enough are never upscaled, and the bitmap is copied only when a scale or
        // rotation is needed.
        if (scale < 1f || rotation != 0f) {
            val m = Matrix().apply {
                if (scale < 1f) postScale(scale, scale)
                if (rotation != 0f) postRotate(rotation)
            }
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        }

        // A fresh nanoTime name keeps files from several sends apart; send deletes the file after
        // the upload.
        val out = File(context.cacheDir, "send-${System.nanoTime()}.jpg")
        // Re-encoding writes pixels only, which is why EXIF is dropped; quality 82 on a scale of 0
        // to 100.
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 82, it) }
        return out to "image/jpeg"
    }

    /** Videos are copied as-is, capped at MAX_VIDEO_BYTES. */
    private fun prepareVideo(context: Context, uri: Uri, mime: String): Pair<File, String> {
        // Reads the provider's size column, falling back to -1 when there is no cursor or row, so
        // an unknown size passes this first check.
        val size = context.contentResolver
            .query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getLong(0) else -1L } ?: -1L
        if (size > MAX_VIDEO_BYTES) throw TooLarge()
        val out = File(context.cacheDir, "send-${System.nanoTime()}.video")
        context.contentResolver.openInputStream(uri)!!.use { input ->
            out.outputStream().use { input.copyTo(it) }
        }
        // Catches videos whose size was unknown or understated, removing the copy before throwing.
        if (out.length() > MAX_VIDEO_BYTES) { out.delete(); throw TooLarge() }
        return out to mime
    }

    /** Cache file for a media id, under cacheDir/media. */
    private fun cacheFile(context: Context, id: String): File {
        val dir = File(context.cacheDir, "media").apply { mkdirs() }
        return File(dir, id)
    }

    /** Fetch a remote id to cache. done(file) on the main thread, null on fail. */
    fun download(context: Context, id: String, done: (File?) -> Unit) {
        val cached = cacheFile(context, id)
        // Rejects ids that, once canonicalized, are not a direct child of the media directory (for
        // example ones containing path separators or "..").
        if (!isInside(File(context.cacheDir, "media"), cached)) {
            Log.w("Media", "download rejected id outside media cache")
            done(null)
            return
        }
        // A zero-length file is treated as absent and fetched again.
        if (cached.exists() && cached.length() > 0) {
            done(cached)
            return
        }
        thread {
            val ok = try {
                Hub.http.newCall(Request.Builder().url("${Hub.HTTP}/media/$id").build())
                    .execute().use { resp ->
                        if (!resp.isSuccessful) null else {
                            // Writing to a .part file first means cached only appears once the
                            // body has been fully copied.
                            val tmp = File(cached.path + ".part")
                            tmp.outputStream().use { resp.body!!.byteStream().copyTo(it) }
                            // The rename's Boolean result becomes ok, so a failed rename reports
                            // null just like an HTTP error.
                            tmp.renameTo(cached)
                        }
                    }
            } catch (e: Exception) {
                Log.w("Media", "download failed", e); null
            }
            main.post { done(if (ok == true) cached else null) }
        }
    }

    /** True if file resolves to a direct child of dir. */
    private fun isInside(dir: File, file: File): Boolean {
        val base = dir.canonicalFile
        val target = file.canonicalFile
        // The non-empty name check rules out a target that resolves to the directory itself.
        return target.parentFile == base && target.name.isNotEmpty()
    }

    /** Downscaled bitmap for a bubble thumbnail, cached by id and size. */
    fun thumbnail(context: Context, id: String, maxPx: Int, done: (Bitmap?) -> Unit) {
        // The key includes maxPx, so the same id at two sizes is decoded and cached separately.
        thumbs.get("$id@$maxPx")?.let { done(it); return }
        download(context, id) { file ->
            if (file == null) { done(null); return@download }
            thread {
                // Decoding runs on its own thread because download's callback arrives on the main
                // thread. Failed decodes are not cached.
                val bmp = decodeScaled(file, maxPx)?.also { thumbs.put("$id@$maxPx", it) }
                main.post { done(bmp) }
            }
        }
    }

    /** Decode a file with a power-of-two downsample towards maxPx on the long edge. */
    fun decodeScaled(file: File, maxPx: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, opts)
        var sample = 1
        // Uses the same halving rule as preparePhoto, but the result is only approximate: the long
        // edge ends up between maxPx and about twice maxPx.
        while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= maxPx) sample *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
            inSampleSize = sample
        })
    }

    /**
     * Thrown by prepareVideo to tell the size limit apart from other failures in send.
     */
    private class TooLarge : Exception()
}

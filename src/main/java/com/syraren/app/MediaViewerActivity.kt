/*
 * Shows one relayed media id full-screen. It first displays a loading label, then waits for
 * Media.download to supply the cached file, which may happen at once on a cache hit. After that it
 * swaps the label for either a VideoView or a ZoomImageView. The id and the video flag travel only
 * as intent extras built by intent().
 */
package com.syraren.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

/**
 * Full-screen viewer for one relayed photo or video. Photos open in
 * ZoomImageView; videos play in the system VideoView with the stock
 * MediaController.
 */
class MediaViewerActivity : Activity() {

    companion object {
        /**
         * The extra keys must match the ones read in onCreate.
         */
        fun intent(context: Context, id: String, video: Boolean) =
            Intent(context, MediaViewerActivity::class.java)
                .putExtra("id", id)
                .putExtra("video", video)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id throws here, so callers must launch the activity through intent().
        val id = intent.getStringExtra("id")!!
        val isVideo = intent.getBooleanExtra("video", false)

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val progress = TextView(this).apply {
            text = if (isVideo) "🎬 影片下載中…" else "📷 載入中…"
            setTextColor(Color.WHITE); textSize = 18f; gravity = Gravity.CENTER
        }
        root.addView(progress, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)

        // If the activity is finishing when the file arrives, the result is ignored. A null file
        // leaves the label in place with a failure message.
        Media.download(this, id) { file ->
            if (isFinishing) return@download
            if (file == null) {
                progress.text = "下載失敗，請返回再試一次"
                return@download
            }
            root.removeView(progress)
            if (isVideo) {
                val video = VideoView(this)
                root.addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
                val controller = MediaController(this).apply { setAnchorView(video) }
                video.setMediaController(controller)
                video.setVideoURI(Uri.fromFile(file))
                // Playback starts by itself once the video is prepared.
                video.setOnPreparedListener { it.start() }
                // On error, the removed loading label is shown again over the video with an
                // unplayable-format message. Returning true marks the error as handled.
                video.setOnErrorListener { _, _, _ ->
                    progress.text = "這個影片格式無法播放"
                    root.addView(progress)
                    true
                }
            } else {
                val image = ZoomImageView(this).apply {
                    // The photo is decoded on the main thread with a long-edge target of 3200, so
                    // the bitmap's long edge lands between 3200 and about twice that.
                    setImageBitmap(Media.decodeScaled(file, 3200))
                    onSingleTap = { finish() }
                }
                root.addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                root.addView(TextView(this).apply {
                    text = "兩指縮放 · 點兩下放大"
                    setTextColor(Color.argb(170, 255, 255, 255))
                    textSize = 12f; gravity = Gravity.CENTER; setPadding(0, 0, 0, 24)
                }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
            }
        }
    }
}

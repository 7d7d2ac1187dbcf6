/*
 * Plays the video at a URI onto this TextureView and opens playback controls when tapped. Once the
 * texture is available, it creates a Surface and a MediaPlayer and prepares the player
 * asynchronously. When preparation finishes, it sets the prepared flag, scales the texture to keep
 * the aspect ratio and starts playback. The controls act only while prepared is true. onFrame
 * fires once, on the first texture update after preparation. onError fires after release when
 * setup or playback fails. Destroying the texture also calls release, which clears all player
 * state.
 */
package com.brivarel.xxphotos.viewer

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.widget.MediaController

class VideoPlaybackView(
    context: Context,
    private val uri: Uri,
    private val onFrame: () -> Unit,
    private val onError: () -> Unit
) : TextureView(context), TextureView.SurfaceTextureListener {
    private var player: MediaPlayer? = null
    private var output: Surface? = null
    /**
     * Set only in the prepared callback and cleared by release, so control calls never reach a
     * player that is unprepared or already released.
     */
    private var prepared = false
    /**
     * Keeps onFrame to a single call per prepared playback; release resets it.
     */
    private var displayedFrame = false
    private val controls = MediaController(context).apply {
        setAnchorView(this@VideoPlaybackView)
        setMediaPlayer(object : MediaController.MediaPlayerControl {
            override fun start() {
                if (prepared) player?.start()
            }

            override fun pause() {
                if (prepared) player?.pause()
            }

            override fun getDuration(): Int = if (prepared) player?.duration ?: 0 else 0

            override fun getCurrentPosition(): Int = if (prepared) player?.currentPosition ?: 0 else 0

            override fun seekTo(position: Int) {
                if (prepared) player?.seekTo(position)
            }

            override fun isPlaying(): Boolean = prepared && player?.isPlaying == true

            // Once prepared, the source is reported as fully buffered.
            override fun getBufferPercentage(): Int = if (prepared) 100 else 0

            override fun canPause(): Boolean = prepared

            override fun canSeekBackward(): Boolean = prepared

            override fun canSeekForward(): Boolean = prepared

            override fun getAudioSessionId(): Int = player?.audioSessionId ?: 0
        })
    }

    init {
        setOnClickListener {
            if (prepared) controls.show()
        }
        // Registering as the listener lets the surface callbacks drive player creation, resizing
        // and teardown.
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        val surface = Surface(texture)
        output = surface
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setOnPreparedListener {
            prepared = true
            fitVideo()
            it.start()
        }
        mediaPlayer.setOnVideoSizeChangedListener { _, _, _ -> fitVideo() }
        mediaPlayer.setOnErrorListener { _, _, _ ->
            release()
            onError()
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            true
        }
        try {
            mediaPlayer.setSurface(surface)
            mediaPlayer.setDataSource(context, uri)
            mediaPlayer.prepareAsync()
        } catch (error: Exception) {
            release()
            onError()
        }
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
        if (prepared && !displayedFrame) {
            displayedFrame = true
            onFrame()
        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        fitVideo()
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        release()
        // Returning true tells TextureView that it may release the SurfaceTexture itself.
        return true
    }

    // Scales the texture around its center so the video keeps its aspect ratio inside the view.
    private fun fitVideo() {
        val mediaPlayer = player ?: return
        // TextureView stretches the frame to fill the view, so only the stretched axis is shrunk.
        // For example, 1920x1080 video (1.778) in a 1080x1920 view (0.5625) gives scaleX =
        // min(3.16, 1) = 1 and scaleY = min(0.316, 1) = 0.316, which letterboxes the frame.
        if (mediaPlayer.videoWidth <= 0 || mediaPlayer.videoHeight <= 0 || width <= 0 || height <= 0) return
        val videoRatio = mediaPlayer.videoWidth.toFloat() / mediaPlayer.videoHeight.toFloat()
        val viewRatio = width.toFloat() / height.toFloat()
        val scaleX = minOf(videoRatio / viewRatio, 1f)
        val scaleY = minOf(viewRatio / videoRatio, 1f)
        val matrix = Matrix()
        matrix.setScale(scaleX, scaleY, width / 2f, height / 2f)
        setTransform(matrix)
    }

    /**
     * Can be called repeatedly, because nulled references make later calls skip the player and
     * surface release.
     */
    fun release() {
        controls.hide()
        prepared = false
        displayedFrame = false
        player?.release()
        player = null
        output?.release()
        output = null
    }
}

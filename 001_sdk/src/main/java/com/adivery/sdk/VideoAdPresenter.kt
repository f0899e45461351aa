/*
 * Plays a cached video ad inside the host activity and reports its outcome once. onPrepare sets
 * the player layout and wires the VideoView, the close button and the call-to-action panel.
 * onStart resumes playback and starts a 50 ms polling loop that fires impression and quartile
 * events, shows the close button after the skip offset and schedules completion near the end.
 * Skip, completion and playback error all go through finishWithStatus, which runs only once: it
 * records video_status in the ad config and calls onFinish. onStop pauses polling and saves the
 * position that onStart restores.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.adivery.sdk.networks.adivery.VideoProgress
import java.io.IOException
import org.json.JSONException

abstract internal class VideoAdPresenter(private val activity: Activity, private val adObject: AdObject<out DefaultAdiveryCallback>) : AdEvents() {
    private val events: EventTracker
    /**
     * Seconds of playback before the close button appears. It is compared against the position in
     * seconds, so 0 shows the button from the start.
     */
    private val skipOffset = adObject.config.optInt("skip_offset", 0)
    /**
     * Set by the first finishWithStatus call, so any later skip, completion or error is ignored.
     */
    private var finished = false

    lateinit var videoView: VideoView
    lateinit var mediaPlayer: MediaPlayer
    lateinit var closeButton: View
    private var typeface: Typeface? = null
    private var muteToggle: MuteToggle? = null
    /**
     * Playback position in milliseconds, captured by onStop and sought back to by onStart.
     */
    private var savedPosition = 0

    init {
        events = EventTracker(adObject.config.optJSONObject("events"))
    }

    /**
     * Represents video ad status. It can be one of the following values:
     *
     *     SKIPPED: if user closes the ad before ending
     *     REWARDED: if user has watched complete video
     *     ERROR: if an error occurs as a result of which,the video can not be played
     */
    enum class VideoStatus {
        SKIPPED, REWARDED, ERROR
    }

    private var progressView: VideoProgress? = null

    private fun onSkipClicked() {
        // user has skipped the ad
        skipVideo()
    }

    private fun skipVideo() {
        // invoke skip event
        events.enqueueEvents("skip")

        // finish the ad
        finishWithStatus(VideoStatus.SKIPPED)
    }

    private fun completeVideo() {
        // invoke finish event
        events.enqueueEvents("complete")

        // finish the ad
        finishWithStatus(VideoStatus.REWARDED)
    }

    /**
     * A playback failure sends the error events before finishing with ERROR.
     */
    private fun reportVideoError() {
        // invoke error event
        events.enqueueEvents("error")

        finishWithStatus(VideoStatus.ERROR)
    }

    private fun finishWithStatus(videoStatus: VideoStatus) {
        // Completion can be posted several times in the last second, and an error or skip may race
        // it, so only the first outcome counts.
        if (finished) {
            return
        }

        finished = true

        try {
            // The status is written into the shared ad config before onFinish so the finish
            // handling can read it. If writing fails, the activity is closed without calling
            // onFinish.
            this.adObject.config.put("video_status", videoStatus.toString())
            onFinish()
        } catch (e: JSONException) {
            activity.finish()
        }

    }

    private fun setupActionView() {
        val actionView = activity.findViewById<View>(R.id.adivery_video_action)
        try {
            val advertiserText = actionView
                    .findViewById<TextView>(R.id.adivery_video_action_advertiser)
            val headlineText = actionView
                    .findViewById<TextView>(R.id.adivery_video_action_subtitle)
            val headlineIcon = actionView
                    .findViewById<ImageView>(R.id.adivery_video_action_subtitle_icon)
            val actionButton = actionView
                    .findViewById<TextView>(R.id.adivery_video_action_button)
            val adIcon = actionView
                    .findViewById<ImageView>(R.id.adivery_video_action_icon)

            // set data to view
            val config = adObject.config
            val callToAction = config.getString("call_to_action")
            val advertiserLabel = config.getString("advertiser")
            // A missing call_to_action, advertiser or headline throws JSONException, which hides
            // the whole action panel.
            var headlineDesc = config.getString("headline")

            var iconResId = 0
            val app = config.optJSONObject("app")
            if (app != null) {
                val ratings = app.optInt("ratings", 0)
                val stars = app.optDouble("stars", 0.0)
                val installs = app.optInt("installs", 0)
                // Rating is checked before installs. For example, 4.3 stars with 800 ratings shows
                // the star icon and the formatted stars, while 3.9 stars with 20000 installs falls
                // through to the person icon and a plus-prefixed install count. Otherwise the
                // headline from the config stays.
                if (stars >= 4.0 && ratings >= 500) {
                    iconResId = R.drawable.adivery_ic_star
                    headlineDesc = AdUtils.formatNumber(stars, 1) ?: stars.toString()
                } else if (installs >= 10000) {
                    iconResId = R.drawable.adivery_ic_person
                    headlineDesc = "+" + AdUtils.formatNumber(installs.toDouble(), 0)
                }
            }

            // iconResId stays 0 when neither rule matched, so the icon slot is collapsed.
            if (iconResId > 0) {
                headlineIcon.setImageResource(iconResId)
                headlineIcon.visibility = View.VISIBLE
            } else {
                headlineIcon.visibility = View.GONE
            }

            actionButton.text = callToAction
            actionButton.typeface = typeface
            advertiserText.text = advertiserLabel
            advertiserText.typeface = typeface
            headlineText.text = headlineDesc
            headlineText.typeface = typeface

            // set click listeners
            actionButton.setOnClickListener {
                // invoke click events
                adObject.events.enqueueEvents("click")
                // open landing url
                adObject.landingUrl.launchLandingUrl(activity)
                // invoke onAdClicked callback
                adObject.callback!!.onAdClicked()
            }

            // load ad icon
            val loadedDrawable = loadIcon()
            if (loadedDrawable != null) {
                adIcon.setImageDrawable(loadedDrawable)
            } else {
                adIcon.visibility = View.GONE
            }

        } catch (e: JSONException) {
            actionView.visibility = View.GONE
        }

    }

    /**
     * Reads the icon from the file cache and wraps it in a drawable with 4 dp corners. Returns
     * null when the icon is not cached, and the caller then hides the icon view.
     */
    private fun loadIcon(): Drawable? {
        val fileUri = adObject.media.optString("icon")
        val inputStream = FileCache.getCachedStream(fileUri)

        if (inputStream == null) {
            AdLogger.debug("input stream is null")
            return null
        }

        AdLogger.debug("loading bitmap")
        val bitmap = BitmapFactory.decodeStream(inputStream)

        try {
            // The stream is closed once the bitmap is decoded; a failure to close is ignored.
            inputStream.close()
        } catch (ignore: IOException) {
        }

        val drawable = RoundedCornerDrawable(activity.resources, bitmap)
        drawable.cornerRadius = AdUtils.dpToPixels(4f, activity)

        return drawable
    }

    private fun setupVideoPlayer() {
        videoView = activity.findViewById(R.id.adivery_video_player)
        // mediaPlayer is assigned only here, so setMuted must not run before the video is
        // prepared.
        videoView.setOnPreparedListener { mp ->
            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            mp.isLooping = false

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val playbackParams = PlaybackParams()
                playbackParams.speed = 1f
                mp.playbackParams = playbackParams
            }

            mediaPlayer = mp
            mediaPlayer.start()
            // Playback starts muted when the ringer is in silent or vibrate mode, and the mute
            // toggle starts in the same state.
            setMuted(isRingerSilent())

            val muteButton = activity.findViewById<ImageView>(R.id.adivery_mute_button)
            muteToggle = MuteToggle(muteButton, isRingerSilent()) { isMuted -> setMuted(isMuted) }
        }
        videoView.setOnCompletionListener { completeVideo() }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener, which would report REWARDED.
        videoView.setOnErrorListener { _, _, _ ->
            reportVideoError()

            true
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }

        val videoUri = adObject.media.optString("video")
        val videoPath = FileCache.getCachedFilePath(videoUri)

        // If the video is not in the file cache, the ad ends with ERROR during onPrepare itself.
        if (videoPath != null) {
            videoView.setVideoPath(videoPath)
        } else {
            reportVideoError()
        }
    }

    private fun isRingerSilent(): Boolean {
        // true when the ringer is not in normal mode
        return (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode != AudioManager.RINGER_MODE_NORMAL
    }

    private fun setMuted(isMuted: Boolean) {
        if (isMuted) {
            mediaPlayer.setVolume(0f, 0f)
        } else {
            mediaPlayer.setVolume(1f, 1f)
        }

    }

    /**
     * Order matters here. The content view must be set before the lookups below, and progressView
     * and closeButton must exist before onStart starts polling.
     */
    override fun onPrepare() {

        activity.setContentView(R.layout.adivery_video_player)

        typeface = Typeface.createFromAsset(activity.assets, "adivery_dana_normal.ttf")

        setupVideoPlayer()

        progressView = activity.findViewById(R.id.adivery_video_progress)

        closeButton = activity.findViewById(R.id.adivery_close_button)
        closeButton.setOnClickListener { onSkipClicked() }

        // set branding logo action
        activity.findViewById<View>(R.id.adivery_logo).setOnClickListener { AdUtils.openUrl(activity, "https://sdk-vendor.example/?ref=sdk") }

        setupActionView()
    }

    /**
     * Polls every 50 ms. lastProgress starts at -1, so each threshold (0, 25, 50 and 75 percent)
     * fires its event exactly once, when progress first crosses it.
     */
    private val progressUpdater = object : Runnable {
        private var lastProgress = -1.0f

        override fun run() {
            if (!this@VideoAdPresenter::videoView.isInitialized)
                return

            val currentPosition = videoView.currentPosition / 1000.0f
            val videoDuration = videoView.duration / 1000.0f
            // With skipOffset 5, the button stays invisible at 4.9 s and is shown from 5.0 s on.
            closeButton.visibility = if (currentPosition >= skipOffset) View.VISIBLE else View.INVISIBLE

            // Percent of the video played: 12 s into a 30 s video gives 40.
            val progress = currentPosition * 100 / videoDuration

            if (lastProgress <= 0 && progress > 0) {
                adObject.callback!!.onAdShown()
                events.enqueueEvents("impression")
            }
            if (lastProgress <= 25 && progress > 25) {
                events.enqueueEvents("firstQuartile")
            }
            if (lastProgress <= 50 && progress > 50) {
                events.enqueueEvents("midpoint")
            }
            if (lastProgress <= 75 && progress > 75) {
                events.enqueueEvents("thirdQuartile")
            }

            progressView!!.setProgress(progress)

            // check if video finished
            if (progress < 100) {
                // Polling continues only while progress is below 100. After that, completion comes
                // from the scheduled callback or the completion listener.
                scheduleProgressUpdate()
            }

            // complete the video once less than a second is left
            val timeLeft = videoDuration - currentPosition
            // In the last second each poll posts another completion. For example, 29.2 s into a 30
            // s video posts one after 800 ms; the finished flag keeps only the first.
            if (timeLeft > 0 && timeLeft <= 1) {
                AdLogger.debug("posting video finished $finished")
                scheduleCompletion(timeLeft)
            }
            // update last progress
            lastProgress = progress
        }
    }

    fun scheduleProgressUpdate() {
        // Posted on the progress view, so onStop can cancel it with removeCallbacks on the same
        // view.
        progressView!!.postDelayed(progressUpdater, 50)
    }

    private fun scheduleCompletion(timeLeft: Float) {
        videoView.postDelayed({ completeVideo() }, (timeLeft * 1000).toLong())
    }

    override fun onStart() {
        // Resumes the suspended view and returns to the position that onStop saved.
        if (this::videoView.isInitialized) {
            videoView.resume()
            videoView.seekTo(savedPosition)
        }
        scheduleProgressUpdate()
    }

    override fun onStop() {
        progressView!!.removeCallbacks(progressUpdater)
        if (this::videoView.isInitialized) {
            savedPosition = videoView.currentPosition
            videoView.suspend()
        }
    }

    override fun onPause() {

    }

    override fun onDestroy() {
        // Leaving the ad while skipping is already allowed counts as a skip. Before the close
        // button appears, nothing is reported.
        if (this::closeButton.isInitialized && closeButton.visibility == View.VISIBLE) {
            onSkipClicked()
        }
    }
}

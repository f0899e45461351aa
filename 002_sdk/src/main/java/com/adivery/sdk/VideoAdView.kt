/*
 * Plays a cached full-screen video ad inside the host activity and reports its outcome. onShow
 * inflates the layout, wires the VideoView listeners through setupPlayer and binds the
 * call-to-action views. onResume starts progressUpdater, which polls every 50 ms to show the close
 * button, queue quartile tracking events and schedule completion. Completion, skipping and errors
 * all end in postStatus. The first outcome is written to config "video_status", and onRefresh then
 * reports it to the callback and finishes the activity. onHide and onResume save and restore the
 * playback position.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView

import com.adivery.sdk.networks.adivery.VideoProgress

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

/**
 * onShow must run before the other lifecycle methods, because it assigns videoView, closeButton
 * and progressBar, and those methods rely on them.
 */
class VideoAdView(
    private val activity: Activity, private val adObject: AdObject<out DefaultAdiveryCallback>,
) : AdEventHandler() {

    /**
     * Tracking events are queued by name, such as "impression" or "midpoint", from the "events"
     * object of the ad config.
     */
    private val eventTracker = EventBuffer(adObject.config.optJSONObject("events"))
    /**
     * Measured in seconds and compared with the current position. The default 0 makes the close
     * button visible from the first progress tick.
     */
    private val skipOffset: Int = adObject.config.optInt("skip_offset", 0)

    /**
     * Set by the first postStatus call. Later outcomes, and repeated completion or skip attempts,
     * are ignored.
     */
    private var statusPosted: Boolean = false
    private lateinit var mediaPlayer: MediaPlayer

    lateinit var videoView: VideoView

    private var progressBar: VideoProgress? = null

    lateinit var closeButton: View
    private var typeface: Typeface? = null
    private var muteButton: MuteButton? = null
    /**
     * Playback position in milliseconds. It is captured in onHide and sought to in onResume, so it
     * is 0 on the first resume.
     */
    private var savedPosition: Int = 0
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Runs on the progress bar's message queue and reposts itself every 50 ms until progress
     * reaches 100.
     */
    private val progressUpdater: Runnable = object : Runnable {
        // Starts at -1 so that the first tick with positive progress fires the impression. Each
        // threshold fires when progress moves from at or below it to above it between two ticks.
        private var lastProgress: Float = -1f

        override fun run() {
            if (!this@VideoAdView::videoView.isInitialized) return
            // VideoView reports milliseconds, and these lines convert them to seconds.
            val currentCounter = videoView.currentPosition / 1000.0f
            val totalDuration = videoView.duration / 1000.0f

            closeButton.visibility = if (currentCounter >= skipOffset) View.VISIBLE else View.INVISIBLE

            // Example: 7.5 s into a 30 s video gives exactly 25.0, which is not above 25.
            // firstQuartile therefore waits for a later tick. A negative duration from an
            // unprepared player yields negative progress, so no event fires and polling continues.
            val progress = 100.0f * currentCounter / totalDuration
            if (lastProgress <= 0.0f && progress > 0.0f) {
                adObject.callback!!.onAdShown()
                eventTracker.enqueueEvents("impression")
            }
            if (lastProgress <= 25.0f && progress > 25.0f) {
                eventTracker.enqueueEvents("firstQuartile")
            }
            if (lastProgress <= 50.0f && progress > 50.0f) {
                eventTracker.enqueueEvents("midpoint")
            }
            if (lastProgress <= 75.0f && progress > 75.0f) {
                eventTracker.enqueueEvents("thirdQuartile")
            }

            progressBar!!.setProgress(progress)
            if (progress < 100f) {
                scheduleProgressUpdate()
            }

            // Example: at 29.6 s of 30 s, endsIn is 0.4 and completion is posted 400 ms later.
            // This can be scheduled on several consecutive ticks, but complete() acts only once
            // because of statusPosted.
            val endsIn = totalDuration - currentCounter
            if (endsIn > 0.0f && endsIn <= 1.0f) {
                AdiveryLogger.logDebug("posting video finished $statusPosted")
                scheduleComplete(endsIn)
            }

            lastProgress = progress
        }
    }

    private fun scheduleComplete(endsIn: Float) {
        videoView.postDelayed({ onDelayedComplete() }, (endsIn * 1000).toLong())
    }

    private fun onDelayedComplete() {
        complete()
    }

    /**
     * Reached from the delayed post or from the player's completion listener, whichever comes
     * first.
     */
    private fun complete() {
        if (statusPosted) return
        eventTracker.enqueueEvents("complete")
        postStatus(VideoStatus.REWARDED)
    }

    private fun skip() {
        if (statusPosted) return
        eventTracker.enqueueEvents("skip")
        postStatus(VideoStatus.SKIPPED)
    }

    /**
     * Unlike complete and skip, this queues the "error" event even after an outcome is posted.
     * postStatus still keeps the first status.
     */
    private fun fail() {
        eventTracker.enqueueEvents("error")
        postStatus(VideoStatus.ERROR)
    }

    /**
     * The first call wins. It stores the status name in the config, which onRefresh reads back. If
     * the put throws, the activity finishes without any callback.
     */
    private fun postStatus(status: VideoStatus) {
        AdiveryLogger.logDebug("post role $status")
        if (statusPosted) return
        statusPosted = true
        try {
            adObject.config.put("video_status", status.toString())
            onRefresh()
        } catch (ignored: JSONException) {
            activity.finish()
        }
    }

    /**
     * A missing "call_to_action", "advertiser" or "headline" makes getString throw, which hides
     * the whole action container. App stats can replace the headline. With stars 4.5 and 800
     * ratings, the star badge shows the formatted rating. With stars 3.9 and 20000 installs, the
     * person badge shows "+" and the formatted install count.
     */
    private fun bindActionViews(root: View) {
        val container = root.findViewById<View>(R.id.adivery_video_action)
        try {
            val advertiserView = container.findViewById<TextView>(R.id.adivery_video_action_advertiser)
            val subtitleView = container.findViewById<TextView>(R.id.adivery_video_action_subtitle)
            val subtitleIconView = container.findViewById<ImageView>(R.id.adivery_video_action_subtitle_icon)
            val actionButton = container.findViewById<TextView>(R.id.adivery_video_action_button)
            val iconView = container.findViewById<ImageView>(R.id.adivery_video_action_icon)

            val config: JSONObject = adObject.config

            val action = config.getString("call_to_action")
            val advertiser = config.getString("advertiser")
            var subtitle = config.getString("headline")

            var badgeIcon = 0
            val appConfig = config.optJSONObject("app")
            if (appConfig != null) {
                val ratings = appConfig.optInt("ratings", 0)
                val stars = appConfig.optDouble("stars", 0.0)
                val installs = appConfig.optInt("installs", 0)

                if (stars >= 4.0 && ratings >= 500) {
                    badgeIcon = R.drawable.adivery_ic_star
                    subtitle = formatNumber(stars, 1) ?: stars.toString()
                } else if (installs >= 10000) {
                    badgeIcon = R.drawable.adivery_ic_person
                    subtitle = "+" + formatNumber(installs.toDouble(), 0)
                }
            }

            // A badgeIcon of 0 means neither stats rule matched, so the icon view is removed from
            // the layout.
            if (badgeIcon > 0) {
                subtitleIconView.setImageResource(badgeIcon)
                subtitleIconView.visibility = View.VISIBLE
            } else {
                subtitleIconView.visibility = View.GONE
            }

            actionButton.text = action
            actionButton.typeface = typeface

            advertiserView.text = advertiser
            advertiserView.typeface = typeface

            subtitleView.text = subtitle
            subtitleView.typeface = typeface

            actionButton.setOnClickListener { view: View -> onActionClick(view) }

            val icon = loadIcon()
            if (icon != null) {
                iconView.setImageDrawable(icon)
            } else {
                iconView.visibility = View.GONE
            }
        } catch (e: JSONException) {
            container.visibility = View.GONE
        }
    }

    /**
     * Returns null when the media "icon" path has no cached stream, and the caller then hides the
     * icon view. Close errors are ignored. The bitmap gets a 4 dp corner radius.
     */
    private fun loadIcon(): Drawable? {
        val iconPath = adObject.media.optString("icon")
        val stream = FileCache.getCachedStream(iconPath)
        if (stream == null) {
            AdiveryLogger.logDebug("input stream is null")
            return null
        }
        AdiveryLogger.logDebug("loading bitmap")
        val bitmap = BitmapFactory.decodeStream(stream)
        try {
            stream.close()
        } catch (e: IOException) {
        }
        val drawable = RoundedCornerDrawable(activity.resources, bitmap)
        drawable.cornerRadius = dpToPx(4f, activity)
        return drawable
    }

    /**
     * videoView is looked up through the activity, so onShow must set the inflated root as content
     * view first. The mute button stays hidden until onPrepared. A video missing from the cache
     * fails the ad at once, which posts ERROR and finishes the activity.
     */
    private fun setupPlayer(root: View) {
        videoView = activity.findViewById(R.id.adivery_video_player)

        val muteButtonView = root.findViewById<ImageView>(R.id.adivery_mute_button)
        muteButtonView.visibility = View.GONE

        videoView.setOnPreparedListener { mp: MediaPlayer -> onPrepared(muteButtonView, mp) }
        videoView.setOnCompletionListener { mp: MediaPlayer -> onCompletion(mp) }
        videoView.setOnErrorListener { mp: MediaPlayer, what: Int, extra: Int -> onError(mp, what, extra) }

        // On API 26+, playback takes transient audio focus. setMuted later releases the stored
        // request, or replaces it with a new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build()
            videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }

        val path = FileCache.getCachedFilePath(adObject.media.optString("video"))
        if (path != null) {
            videoView.setVideoPath(path)
        } else {
            AdiveryLogger.logDebug("Video path is null")
            fail()
        }
    }

    /**
     * On API levels below 23 this is always false, so playback starts unmuted.
     */
    private val isMuted: Boolean
        get() {
            val manager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && manager.isStreamMute(AudioManager.STREAM_MUSIC)
        }

    /**
     * Muting sets the volume to 0 and abandons focus, while unmuting sets it to 1 and requests
     * focus again. Before onPrepared assigns mediaPlayer, the access throws, and the exception is
     * caught and logged.
     */
    private fun setMuted(muted: Boolean) {
        try {
            if (muted) {
                mediaPlayer.setVolume(0f, 0f)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val am =
                        videoView.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
                }
            } else {
                mediaPlayer.setVolume(1f, 1f)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioFocusRequest =
                        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build()

                    val am =
                        videoView.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    audioFocusRequest?.let { am.requestAudioFocus(it) }
                }
            }
        } catch (e: Exception) {
            AdiveryLogger.logDebugWithThrowable(
                "Cannot update mute state",
                e,
            )
        }
    }

    private fun onSkip() {
        skip()
    }

    private fun onSkipClick(view: View) {
        onSkip()
    }

    private fun openAdvertiserLink(view: View) {
        openUrl(activity, "https://sdk-vendor.example/?ref=sdk")
    }

    /**
     * The click is queued on adObject.events rather than on this view's eventTracker. A non-empty
     * "android_intents" array takes precedence over the landing URL. The callback is notified
     * after the link is opened.
     */
    private fun onActionClick(view: View) {
        adObject.events.enqueueEvents("click")
        val items = adObject.config.optJSONArray("android_intents")
        if (items != null && items.length() != 0) {
            AdiveryLogger.logDebug(items.toString())
            openLandingUrls(activity, items.toString())
        } else {
            adObject.landingUrl.launchLandingUrl(activity)
        }
        adObject.callback!!.onAdClicked()
    }

    /**
     * mediaPlayer is assigned here, and setMuted depends on it. Playback starts at normal speed
     * without looping. Its mute state then mirrors the system music stream, and MuteButton toggles
     * call setMuted.
     */
    private fun onPrepared(muteImageView: ImageView, mp: MediaPlayer) {
        mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
        mp.isLooping = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val params = PlaybackParams()
            params.setSpeed(1.0f)
            mp.setPlaybackParams(params)
        }
        mediaPlayer = mp
        mp.start()

        muteImageView.visibility = View.VISIBLE
        setMuted(this.isMuted)
        muteButton = MuteButton(
            muteImageView,
            this.isMuted,
        ) { muted: Boolean -> this.setMuted(muted) }
    }

    private fun onCompletion(mp: MediaPlayer) {
        complete()
    }

    /**
     * Returning true marks the error as handled, so VideoView neither shows its own error dialog
     * nor calls the completion listener.
     */
    private fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        fail()
        AdiveryLogger.logDebug("video show failed $what $extra")
        return true
    }

    /**
     * Progress polling is not started here but in onResume. Any exception during setup posts
     * SKIPPED, which finishes the activity.
     */
    override fun onShow() {
        try {
            val root = LayoutInflater.from(activity).inflate(R.layout.adivery_video_player, null)
            activity.setContentView(root)

            this.typeface = Typeface.createFromAsset(activity.assets, "adivery_dana_normal.ttf")

            setupPlayer(root)

            // In landscape, resume the video shortly after start
            if (getScreenOrientation(activity) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                Handler(Looper.getMainLooper()).postDelayed(
                    { resumeVideo() },
                    500,
                )
            }

            progressBar = root.findViewById(R.id.adivery_video_progress)

            closeButton = root.findViewById(R.id.adivery_close_button)
            closeButton.setOnClickListener { view: View -> onSkipClick(view) }

            root.findViewById<View>(R.id.adivery_logo).setOnClickListener { v: View ->
                openAdvertiserLink(
                    v,
                )
            }

            bindActionViews(root)
        } catch (e: Exception) {
            postStatus(VideoStatus.SKIPPED)
            AdiveryLogger.logWtf("cannot init video ad", e)
        }
    }

    private fun resumeVideo() {
        videoView.resume()
    }

    /**
     * Does nothing until onShow has found the progress bar.
     */
    fun scheduleProgressUpdate() {
        progressBar?.postDelayed(progressUpdater, 50)
    }

    override fun onPause() {
    }

    /**
     * Restarts playback at the saved position and resumes polling. If setup never created
     * videoView, only the polling is scheduled.
     */
    override fun onResume() {
        if (this::videoView.isInitialized) {
            videoView.resume()
            videoView.seekTo(savedPosition)
        }
        scheduleProgressUpdate()
    }

    /**
     * Stops polling before suspending, so no tick reads the player while it is released.
     */
    override fun onHide() {
        progressBar!!.removeCallbacks(progressUpdater)
        if (this::videoView.isInitialized) {
            savedPosition = videoView.currentPosition
            videoView.suspend()
        }
    }

    override fun onDestroy() {
        if (this::closeButton.isInitialized) {
            // Closing the ad while the close button is visible counts as a skip, unless the
            // video's outcome was already posted.
            if (closeButton.visibility == View.VISIBLE) {
                onSkip()
            }
        }
    }

    /**
     * Reports the outcome written to "video_status" to the callback and closes the ad.
     */
    override fun onRefresh() {
        val callback = adObject.callback
        if (callback is RewardedCallback) {
            // Only REWARDED reports the reward. SKIPPED and ERROR both report false.
            callback.onDismissed(adObject.config.optString("video_status") == VideoStatus.REWARDED.toString())
        } else if (callback is InterstitialCallback) {
            callback.onAdClosed()
        }
        activity.finish()
    }

    /**
     * Stored in the config by name() and compared as a string in onRefresh.
     */
    enum class VideoStatus {
        SKIPPED, REWARDED, ERROR
    }
}

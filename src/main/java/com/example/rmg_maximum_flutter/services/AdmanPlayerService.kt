/*
 * Runs an ad player as a service that is both bound and started, and it owns a single Adman
 * instance. onCreate builds and loads the ad. After that, intent actions and the public methods of
 * bound clients drive the ad. Adman reports back through onEvent, which tracks the adReady flag
 * and forwards start and stop to the client's callback. Audio focus is requested whenever playback
 * or a show begins. It is abandoned on stop, on terminal ad states and in onDestroy. The delayed
 * helpers in the companion check adReady when they fire, not when they are scheduled.
 */
package com.example.rmg_maximum_flutter.services

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log
import com.pelrorio.adman.AdType
import com.pelrorio.adman.Adman
import com.pelrorio.adman.AdmanApi
import com.pelrorio.adman.ServerConfig
import com.pelrorio.adman.VastRequest
import com.pelrorio.adman.event.AdmanEvent
import com.pelrorio.adman.voice2.VoiceModule
import java.util.TimerTask

/**
 * Both bound and started. Ad events arrive through onEvent(event) and audio focus changes through
 * onAudioFocusChange.
 */
class AdmanPlayerService : Service(), AdmanEvent.AdmanListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * The client sets this through the callback field, and onUnbind clears it, so notifications
     * stop once clients unbind.
     */
    interface AdmanCallback {
        fun onLog(log: String)
        fun onAdStarted()
        fun onAdReady()
        fun onAdStopped()
    }

    /**
     * Holds the previous focus change, which the AUDIOFOCUS_GAIN branch reads. Each requestFocus
     * resets it to AUDIOFOCUS_NONE.
     */
    private var lastFocusChange: Int = 0
    /**
     * Set on the READY event and cleared on STARTED or by stopAdman. Both delayed helpers return
     * early while it is false.
     */
    private var adReady: Boolean = false
    private var handler: Handler? = null
    private var stopTask: TimerTask? = null
    var callback: AdmanCallback? = null
    /**
     * Becomes null after releaseAdman, so every use goes through a safe call or a null check.
     */
    var adman: AdmanApi? = null
        private set
    private val binder = ServiceBinder()

    inner class ServiceBinder : Binder() {
        val service: AdmanPlayerService
            get() = this@AdmanPlayerService
    }

    override fun onBind(intent: Intent): IBinder? {
        logAndNotify("onBind")
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        logAndNotify("onCreate")
        createAdman()
        createHandler()
    }

    /**
     * Actions other than the four listed are ignored. START_STICKY asks the system to recreate the
     * service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent is null when the system restarts the sticky service.
        val action = intent?.action
        if (action != null) {
            when (action) {
                "start" -> startPlayback()
                "stop" -> stopPlayback()
                "pause" -> pause(true)
                "resume" -> resume(true, true)
            }
        }
        return START_STICKY
    }

    override fun onUnbind(intent: Intent): Boolean {
        logAndNotify("onUnBind")
        callback = null
        // Returning false means onRebind is not called for later binds.
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        logAndNotify("onDestroy")
        stopForeground(true)
        releaseAudioFocus()
        releaseAdman()
    }

    /**
     * The message always goes to Log. It reaches the callback only when notify is true, and in
     * this service only stopPlayback passes true.
     */
    private fun logAndNotify(msg: String, notify: Boolean = false) {
        Log.d("DAP_Service", msg)
        if (!notify) return
        callback?.onLog(String.format("%s %s", "DAP_Service", msg))
    }

    /**
     * READY only marks the ad as ready. Completed, skipped, none and failed all abandon focus and
     * report a stop to the client.
     */
    override fun onEvent(event: AdmanEvent) {
        logAndNotify("onAdmanEvent: ${event.type.name}")

        when (event.type) {
            AdmanEvent.AdmanState.READY -> {
                this.adReady = true
            }

            AdmanEvent.AdmanState.STARTED -> {
                callback?.onAdStarted()
                this.adReady = false
            }

            AdmanEvent.AdmanState.COMPLETED, AdmanEvent.AdmanState.SKIPPED, AdmanEvent.AdmanState.NONE, AdmanEvent.AdmanState.FAILED -> {
                releaseAudioFocus()
                callback?.onAdStopped()
            }

            else -> {}
        }
    }

    /**
     * A transient loss pauses only the listener's bookkeeping, since pause(false) leaves the ad
     * untouched. A full loss stops the ad and releases focus.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        var event = ""

        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                event = "AUDIOFOCUS_GAIN"
                // If the previous change was a can-duck loss, regaining focus does not call
                // resume.
                if (lastFocusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    resume(false, false)
                }
            }

            AudioManager.AUDIOFOCUS_LOSS -> {
                event = "AUDIOFOCUS_LOSS"
                stopPlayback()
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                event = "AUDIOFOCUS_LOSS_TRANSIENT"
                pause(false)
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                event = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK"
            }
        }

        // The value is stored after the branch, so the next GAIN compares against this change.
        this.lastFocusChange = focusChange

        logAndNotify(String.format("onAudioFocusChange: event %s ( %d )", event, focusChange))
    }

    private fun startPlayback() {
        resume(audioFocus = true, withAdman = true)
    }

    private fun pause(withAdman: Boolean) {
        logAndNotify("CMD pause, withAdman: $withAdman")
        cancelStopTimer()
        if (withAdman) pauseAdman()
    }

    private fun stopPlayback() {
        logAndNotify("CMD stop", true)
        cancelStopTimer()
        stopAdman()
        releaseAudioFocus()
        callback?.onAdStopped()
    }

    /**
     * The service registers itself as a listener, so Adman events arrive in onEvent. The load is
     * started at the end, which means loading begins during onCreate.
     */
    private fun createAdman() {
        // The system property adman.server (a base like http://127.0.0.1:PORT) replaces the default servers.
        val base = System.getProperty("adman.server")
        val server = if (base == null) ServerConfig.DEFAULT else ServerConfig(base, base, "ws" + base.removePrefix("http"), base)
        val builder = VastRequest.Builder().apply {
            setPlacementId(869)
            setServer(server)
            setAdType(AdType.VOICE)
        }

        adman = Adman(this, builder.build()).apply {
            addComponent(VoiceModule(this@AdmanPlayerService))
            addListener(this@AdmanPlayerService)
        }

        loadAd()
    }

    private fun createHandler() {
        if (handler == null) {
            handler = Handler()
        }
    }

    private fun cancelStopTimer() {
        if (stopTask != null) {
            logAndNotify("schedule stop (cancel)")
            stopTask!!.cancel()
            stopTask = null
        } else {
            logAndNotify("schedule stop")
        }
    }

    /**
     * Asks for transient focus. The result of the request is not checked.
     */
    private fun requestFocus() {
        this.lastFocusChange = AudioManager.AUDIOFOCUS_NONE
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        Log.d("DAP_Service", "requestAudioFocus")

        // On API 26 and above, delayed gain is accepted, so focus may be granted later through
        // onAudioFocusChange.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes =
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(
                    AudioAttributes.CONTENT_TYPE_MUSIC
                ).build()
            audioManager.requestAudioFocus(
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(
                    audioAttributes
                ).setAcceptsDelayedFocusGain(true).setOnAudioFocusChangeListener(this).build()
            )
        } else {
            audioManager.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
        }
    }

    private fun releaseAudioFocus() {
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        Log.d("DAP_Service", "abandonAudioFocus")

        audioManager.abandonAudioFocus(this)
    }

    private fun releaseAdman() {
        // The null check lets releaseAdman run more than once. The ad is stopped before reset() and
        // the reference is dropped.
        if (this.adman != null) {
            stopAdman()
            this.adman?.reset()
            adman = null
        }
    }

    fun pauseAdman() {
        this.adman?.pause()
    }

    /**
     * For example, startPlayback passes true, true and plays only if the ad is already active. The
     * focus-gain path passes false, false and only logs.
     */
    private fun resume(audioFocus: Boolean, withAdman: Boolean) {
        logAndNotify("resume, [audioFocus, withAdman]: $audioFocus, $withAdman")
        if (audioFocus) {
            requestFocus()
        }
        // Plays only when withAdman is set and adman exists and reports isActive() true.
        if (this.adman != null && this.adman!!.isActive() && withAdman) {
            playAd()
        }
    }

    /**
     * The client is told the ad started before focus is requested. Then sendCanShow is called,
     * followed by play.
     */
    fun showAd() {
        callback?.onAdStarted()
        requestFocus()

        adman?.sendCanShow()
        adman?.play()
    }

    fun loadAd() {
        adman?.load()
    }

    /**
     * The no-argument Handler uses the calling thread's looper. After 1000 ms the ad is shown, but
     * only if adReady is still true.
     */
    fun scheduleShowAd() {
        val handler = Handler()
        handler.postDelayed({ onShowAdTimeout(this@AdmanPlayerService) }, 1000)
    }

    fun playAd() {
        adman?.play()
    }

    /**
     * Each call creates its own Handler on the calling thread's looper. Repeated calls therefore
     * queue independent checks.
     */
    fun scheduleAdStart() {
        val handler = Handler()
        // Chain: 15000 ms later onAdStartTimeout runs and, if an ad is ready, calls onAdReady and
        // then schedules showAd 1000 ms later, 16 s after this call in total.
        handler.postDelayed({ onAdStartTimeout(this@AdmanPlayerService) }, 15000)
    }

    /**
     * Clearing adReady makes any pending timeout do nothing. stopPlayback also calls onAdStopped
     * after this, so the client receives it twice in that path.
     */
    fun stopAdman() {
        this.adReady = false
        adman?.skip()
        callback?.onAdStopped()
    }

    /**
     * These helpers take the service explicitly, and each checks adReady at the moment its delay
     * ends.
     */
    companion object {
        private fun onShowAdTimeout(service: AdmanPlayerService) {
            if (!service.adReady) return
            service.showAd()
        }

        private fun onAdStartTimeout(service: AdmanPlayerService) {
            if (!service.adReady) return
            service.callback?.onAdReady()
            service.scheduleShowAd()
        }
    }


}

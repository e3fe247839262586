/*
 * Runs an ad session: it loads VAST responses through the attached "source" component, keeps the
 * returned inline ads in a queue and plays them one at a time through a player picked by ad kind.
 * The instance listens on its own EventDispatcher for control, request, player and module events,
 * so public calls such as play, pause and skip only dispatch events and the handlers do the work.
 * Player state and progress callbacks become PlayerEvents, which in turn become AdmanEvents for
 * outside listeners. The usual order is start or load, RequestEvent SUCCESS, playAd, a timer,
 * startPlayback, player states, COMPLETE, ADMAN_COMPLETE, then the next queued ad or a final
 * state. Audio focus is taken at the first PLAYING event and on RESUME, and dropped on PAUSE and
 * at the end of the queue.
 */
package com.pelrorio.adman;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelrorio.adman.device.SelectionRegistry;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventDispatcher;
import com.pelrorio.adman.event.ModuleEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.event.RequestEvent;
import com.pelrorio.adman.source.VastSource;
import com.pelrorio.adman.statistic.StatisticSource;
import com.pelrorio.adman.subscriber.Subscriber;
import app.core.common.analytics.Analytics;
import app.http.Request;
import app.player.AudioPlayer;
import app.player.Player;
import app.player.TimerPlayer;
import app.player.HlsVideoPlayer;
import app.vast.CreativeSelector;
import app.vast.MediaPlayerTracker;
import app.vast.TimedPlayerTracker;
import app.vast.VastAdSource;
import app.vast.VastEventDispatcher;
import app.vast.VastTrackingPlayer;
import app.model.SkipOffset;
import app.model.TrackingEvent;
import app.model.VastInlineAd;
import app.model.VastMediaFile;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The instance is the public API and also its own listener for every event family, player callback
 * and audio focus change, which is why it is passed as each of the three trailing listener
 * arguments to every player it builds.
 */
public class Adman implements AdmanApi, Player.OnPlaybackEnded, Player.StateListener, Player.ProgressListener,
        RequestEvent.RequestListener, PlayerEvent.PlayerListener, ControlEvent.ControlListener, ModuleEvent.ModuleListener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = Adman.class.getSimpleName();

    static {
        // A static block runs once per class load, so creating several Adman objects does not
        // repeat the prefix on the user agent that Request reports.
        Request.setUserAgent("Adman SDK 9.3.6; " + Request.getUserAgent());
    }

    /**
     * Selection requests by id; reset clears it, so selections do not carry over from one ad to
     * the next.
     */
    private SelectionRegistry storage = new SelectionRegistry();
    /**
     * When false, requestAudioFocus and abandonAudioFocus return at once.
     */
    private boolean audioFocusEnabled = true;

    protected Context context;

    /**
     * Ads from the last successful request that have not started yet; the head is removed before
     * each playAd. It stays null until the first SUCCESS arrives.
     */
    protected List<VastInlineAd> ads;
    protected EventDispatcher eventBus;
    /**
     * Its ad field is the current ad; a null ad means nothing is loaded, which startPlayback,
     * getCurrentAd and isResumable rely on.
     */
    protected VastAdSource vastState;
    protected Player player;
    /**
     * The config of the latest RequestEvent of any type; getRequest falls back to the first entry
     * of sources while it is null.
     */
    protected VastRequest source;
    protected UserId userId;
    /**
     * Tracking dispatcher built anew for each ad in playAd and set to null by reset, so every
     * tracking call checks it for null first.
     */
    protected VastEventDispatcher vastPlayback;
    protected VastRequest[] sources;

    /**
     * playing is set at the first PLAYING state of an ad and cleared by reset, and while it is set
     * loadAd refuses to run. autoPlay is passed to each new player. skipped is set by SKIP and
     * read when the ad completes.
     */
    protected boolean playing, autoPlay, skipped;
    protected Map<String, Subscriber> modules;
    protected boolean recording = false;

    /**
     * Makes sure SKIPPABLE or CLOSEABLE is sent only once; it is cleared each time the player
     * enters PLAYING.
     */
    protected boolean skippableShown;
    /**
     * Gate for ALMOST_COMPLETE; it is re-armed each time the player enters PLAYING.
     */
    private boolean almostCompleteAllowed = true;
    private Analytics analytics = null;

    /**
     * When true, startPlayback builds a timer player from the ad's duration instead of a media
     * player.
     */
    private boolean useSingleVast = false;

    public Adman(Context context, VastRequest source) {
        // Wraps the single request in a one-element array.
        this(context, new VastRequest[]{source});
    }

    public Adman(Context context, VastRequest[] sources) {
        Log.i(TAG, "version: " + getVersion());
        this.context = context;
        this.sources = sources;
        this.eventBus = new EventDispatcher();
        // All four registrations happen before any component is attached, so the dispatches made
        // while components attach already reach this instance.
        this.eventBus.addListener(ControlEvent.controlType, this, 10);
        this.eventBus.addListener(RequestEvent.requestType, this, 10);
        this.eventBus.addListener(PlayerEvent.playerType, this, 10);
        this.eventBus.addListener(ModuleEvent.moduleType, this, 10);

        this.vastState = new VastAdSource();

        this.playing = false;
        this.autoPlay = false;
        this.modules = new HashMap<>();

        this.skippableShown = false;
        this.skipped = false;

        // These components are later looked up by the names "statistic" and "source"; addComponent
        // attaches each one to this instance.
        addComponent(new StatisticSource());
        addComponent(new VastSource());

        AdvertisingIdProvider.requestUserId(context, new AdvertisingIdProvider.Callback() {
            @Override
            public void onUserIdReceived(UserId userId) {
                // The callback may come later, so getUserId returns null until it has run.
                Adman.this.userId = userId;
                Log.d(TAG, Adman.this.userId.toString());
                // If no component is registered as "statistic", findComponent returns null and
                // this call throws a NullPointerException.
                Adman.this.<StatisticSource>getComponent("statistic", StatisticSource.class).sendLoad();
            }
        });

        // Built from the application context rather than from the context passed in.
        this.analytics = new Analytics(context.getApplicationContext());
    }

    /**
     * Releases analytics when the object is garbage collected; setting the field to null makes any
     * later call do nothing.
     */
    protected void finalize() {
        if (analytics != null) {
            analytics.release(context);
            analytics = null;
        }
    }

    @Override
    public Analytics getAnalytics() {
        return analytics;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public boolean isActive() {
        return playing;
    }

    @Override
    public Player getPlayer() {
        return player;
    }

    // Hands the delayed playback start over to the main thread
    static class PlaybackTimerTask extends TimerTask {
        /**
         * A weak reference, so a pending task does not keep the Adman alive; if it has been
         * collected by the time the task runs, the runnable does nothing.
         */
        final WeakReference admanRef;

        PlaybackTimerTask(final Adman adman, WeakReference ref) {
            super();
            admanRef = ref;
        }

        class PlaybackRunnable implements Runnable {
            final PlaybackTimerTask timerTask;

            PlaybackRunnable(final PlaybackTimerTask timerTask) {
                this.timerTask = timerTask;
            }

            @Override
            public void run() {
                // The cast is needed because the reference is a raw type.
                final Adman adman = (Adman) this.timerTask.admanRef.get();
                if (adman != null) Adman.startPlayback(adman);
            }
        }

        @Override
        public void run() {
            // TimerTask.run executes on the Timer's own thread; posting to the main looper moves
            // startPlayback and the building of the player onto the main thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new PlaybackRunnable(this));
        }
    }

        /**
         * The video path is used when the current ad is a video ad. Otherwise an audio
         * player takes the portrait file's url, else the other one. If both files are null this
         * throws, and startPlayback reports FAILED.
         */
        private Player createVastPlayer(Adman adman, VastMediaFile ad, VastMediaFile audio) {
            final boolean isVideo = vastState.ad != null && vastState.ad.isVideoAd();
            final Player player;
            if (isVideo) {
                HlsVideoPlayer videoPlayer = new VastTrackingPlayer(
                    adman.context, ad, audio, true,
                    adman.vastPlayback, adman.autoPlay, adman, adman, adman
                );
                videoPlayer.setTag("VASTPlayer");
                player = videoPlayer;

            } else {
                String source = ad != null ? ad.url : audio.url;
                AudioPlayer audioPlayer = new MediaPlayerTracker(
                    adman.context, source, adman.vastPlayback,
                    adman.autoPlay, adman, adman, adman
                );
                audioPlayer.setTag("VASTPlayer");
                player = audioPlayer;
            }

            return player;
        }

        /**
         * Builds a TimedPlayerTracker for the given duration, with the same tracking dispatcher,
         * autoPlay flag and listener arguments as the media players.
         */
        private TimerPlayer createFallbackPlayer(Adman adman, int duration) {
            TimerPlayer player = new TimedPlayerTracker(
                    duration,
                    adman.vastPlayback, adman.autoPlay,
                    adman, adman, adman);
            return player;
        }

    /**
     * Runs on the main thread about 200 ms after playAd. It returns quietly when reset() has
     * cleared the ad in the meantime. The orientation-matched file only decides whether to go on;
     * both files are handed to the player. A successful build returns early, so FAILED is sent
     * only on an exception, a missing file or a negative duration.
     */
    protected static void startPlayback(Adman adman) {
        if (adman.vastState == null || adman.vastState.ad == null) {
            Log.i(TAG, "Playback is interrupted. VAST reset");
            return;
        }

        VastMediaFile ad = adman.vastState.getAdForOrientation(true);
        VastMediaFile audio = adman.vastState.getAdForOrientation(false);

        // Example: on a landscape device where only the portrait file exists, source is null and
        // FAILED is sent, even though the player would have been given the portrait file.
        VastMediaFile source = DisplayUtils.isPortrait(adman.context) ? ad : audio;
        int duration = adman.vastState.getDuration();

        if (source != null && duration >= 0)
            try {
                Log.i(TAG, "Init VAST playback");
                // The field is set only after the build succeeds, so an exception leaves the
                // previous value in place.
                adman.player = adman.useSingleVast ?
                        adman.createFallbackPlayer(adman, adman.vastState.ad.durationMillis) :
                        adman.createVastPlayer(adman, ad, audio);
                return;
            } catch (Exception e) {
                Log.e(TAG, "VAST playback exception", e);
            }
        else
            Log.e(TAG, "Unsupported ad medias: " + (adman.vastState.ad != null ? adman.vastState.ad.mediaFiles : null) + "; duration: " + duration);
        // Reached from the catch block and from the else branch.
        adman.dispatchState(AdmanEvent.AdmanState.FAILED);
    }

    /**
     * Wraps any state, not only errors, in an AdmanEvent; listeners added through addListener
     * receive it.
     */
    private void dispatchState(AdmanEvent.AdmanState errorState) {
        this.eventBus.dispatch(new AdmanEvent(errorState));
    }

    private void loadAd(boolean autoPlay) {
        if (isActive()) {
            Log.w(TAG, "Ad is already playing! Please complete the playback then request the new ad.");
            return;
        }

        // Stored before the load starts, so the players built later for this request get the right
        // flag.
        this.autoPlay = autoPlay;
        // Each load asks for the user id again and starts VastSource.load only when the callback
        // fires.
        AdvertisingIdProvider.requestUserId(context, new AdvertisingIdProvider.Callback() {
            @Override
            public void onUserIdReceived(UserId userId) {
                Adman.this.<VastSource>getComponent("source", VastSource.class).load(sources);
            }
        });
    }

    /**
     * Voice ads need only RECORD_AUDIO, and are checked first, so an ad that is both kinds is
     * judged by the microphone alone. Video ads also need ExoPlayer 2 on the class path.
     * Any other ad passes.
     */
    private boolean hasRequiredPermissions(VastInlineAd ad) {
        boolean ok = false;
        // The microphone permission is checked for every ad, including ads that end up not needing
        // it.
        boolean micAccess = context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (ad.isVoiceAd()) {
            if (!micAccess) Log.d(TAG, "Voice ad, not microphone permission");
            return micAccess;
        }

        if (ad.isVideoAd()) {
            final boolean hasExoPlayer = isClassAvailable("com.google.android.exoplayer2.ExoPlayer");
            // For video ads both the microphone permission and the ExoPlayer class are required.
            ok = micAccess && hasExoPlayer;
            if (!ok) Log.d(TAG, "Video ad, microphone permission: " + micAccess + "; exoplayer2: " + hasExoPlayer);
            return ok;
        }
        return true;
    }

    private void playAd(VastInlineAd current) {
        // Sent before the permission check, so modules see the ad even when it then fails.
        eventBus.dispatch(new ModuleEvent(ModuleEvent.ModuleState.UPDATE_CURRENT_AD, current, TAG));

        if (!hasRequiredPermissions(current)) {
            Log.w(TAG, "Current ad - " + current.adSystem + " cannot be played");
            // A refused ad sends FAILED and leaves the remaining queue as it is.
            dispatchState(AdmanEvent.AdmanState.FAILED);
            return;
        }

        // Set before the timer is scheduled; if reset clears it during the 200 ms delay,
        // startPlayback aborts.
        vastState.ad = current;
        vastPlayback = new VastEventDispatcher(vastState);

        final WeakReference curRef = new WeakReference<>(this);
        final PlaybackTimerTask playbackTimerTask = new PlaybackTimerTask(this, curRef);
        Log.i(TAG, "Prepare VAST playback");
        // Runs the task once, 200 ms from now.
        new Timer().schedule(playbackTimerTask, 200);
    }

    /**
     * Does nothing while there is no player; onAudioFocusChange uses it to duck the volume and to
     * restore it.
     */
    public void setVolume(float level) {
        if (player != null)
            player.setVolume(level);
    }

    @Override
    public void onProgress(int current, int duration) {
        Log.d(TAG, "onProgressChange");
        eventBus.dispatch(new PlayerEvent(PlayerEvent.PlayerState.PROGRESS, TAG));

        int percent = 0;
        final VastInlineAd ad = vastState.ad;
        if (ad == null) {
            Log.i(TAG, "Event onProgressChange. Ad is null!");
            return;
        }

        SkipOffset offset = ad.skipOffset;
        PlayerEvent.PlayerState event = PlayerEvent.PlayerState.SKIPPABLE;

        if (offset == null) {
            offset = new SkipOffset(5000);
            event = PlayerEvent.PlayerState.CLOSEABLE;
        }

        // isSkippableAt decides from the offset, current and duration. The skippableShown flag
        // keeps the event from repeating on later progress ticks.
        if (!skippableShown && SkipOffset.isSkippableAt(offset, current, duration)) {
            eventBus.dispatch(new PlayerEvent(event, TAG));
            skippableShown = true;
        }

        // A duration of 0 leaves percent at 0 and avoids dividing by zero. Example: current 22500
        // and duration 30000 give 2250000 / 30000 = 75, so ALMOST_COMPLETE is sent once.
        if (duration > 0) percent = (current * 100) / duration;
        if (percent >= 75 && almostCompleteAllowed) {
            almostCompleteAllowed = false;
            dispatchState( AdmanEvent.AdmanState.ALMOST_COMPLETE );
        }
    }

    @Override
    public void removeListener(AdmanEvent.AdmanListener listener) {
        eventBus.removeListener(AdmanEvent.adType, listener);
    }

    @Override
    public void onEvent(ControlEvent event) {
        // RESUME and PAUSE are turned into module events, so the same ADMAN_RESUME and ADMAN_PAUSE
        // handling serves both API calls and audio focus changes.
        final ControlEvent.ControlAction action = event.getType();
        switch (action) {
            case RESUME:
                if (this.player != null) {
                    requestAudioFocus();
                }
                // ADMAN_RESUME is sent even when there is no player; only the focus request
                // depends on one.
                eventBus.dispatch(new ModuleEvent(ModuleEvent.ModuleState.ADMAN_RESUME, TAG));
                break;
            case PAUSE:
                eventBus.dispatch(new ModuleEvent(ModuleEvent.ModuleState.ADMAN_PAUSE, TAG));
                abandonAudioFocus();
                break;
            case SKIP:
                // Set even when nothing is playing; reset clears it again.
                skipped = true;

                if (playing) {
                    if (vastPlayback != null)
                        vastPlayback.dispatch(TrackingEvent.skip);

                    if (player != null)
                        player.stop();
                }
                break;
            case RESTART:
                if (player != null)
                    player.seekToStart();
                break;
            case CLICK:
                // Clicks whose mode is something other than null or ADMAN are ignored here.
                if (event.mode == null || event.mode == ControlEvent.ControlType.ADMAN) {
                    click();
                }
                break;
            case CLOSE:
                // CLOSE only resumes a player that is paused; in any other state it does nothing.
                if (player != null && player.getState() == Player.State.PAUSED) {
                    player.play();
                }
                break;
        }
    }

    @Override
    public void onEvent(ModuleEvent event) {
        Log.d(TAG, "ModuleEvent: " + event);
        switch (event.getType()) {
            case ADMAN_RESUME:
                if (player != null)
                    player.play();
                break;
            case ADMAN_PAUSE:
                if (player != null)
                    player.pause();
                break;
            // Capture the skip flag before reset() clears it, or a skipped last ad would be
            // reported as COMPLETED. The next queued ad plays if one is left; otherwise focus is
            // dropped and the final state sent.
            case ADMAN_COMPLETE:
                final boolean oskipped = skipped;

                Log.d(TAG, "ADMAN_COMPLETE: sender " + event.name + "; skipped: " + oskipped);
                reset();
                if (ads.size() > 0) {
                    // Queued ads always play automatically, however the first ad was started.
                    autoPlay = true;
                    playAd(ads.remove(0));
                } else {
                    abandonAudioFocus();
                    dispatchState( oskipped ? AdmanEvent.AdmanState.SKIPPED : AdmanEvent.AdmanState.COMPLETED );
                }
                break;
            case RECORD_START:
                recording = true;
                break;
            case RECORD_STOP:
                recording = false;
                break;
        }
    }

    @Override
    public void onEvent(PlayerEvent event) {
        switch (event.getType()) {
            case PLAYING:
                // onStateChanged sends PlayerEvent PLAYING only at the first PLAYING state of an
                // ad, so focus is requested and STARTED is sent once per ad; later resumes send
                // PLAY instead.
                requestAudioFocus();
                dispatchState( AdmanEvent.AdmanState.STARTED );
                break;
            case READY:
                dispatchState( AdmanEvent.AdmanState.READY );
                break;
            case FAILED:
                Log.d(TAG, "FAILED");
                // reset runs before FAILED is sent, so listeners see the player released and no
                // current ad; the remaining queue is not played.
                reset();
                dispatchState( AdmanEvent.AdmanState.FAILED );
                break;
            case COMPLETE:
                // onStateChanged produces COMPLETE from the player's STOPPED state.
                final boolean voiceOrVideo = vastState.isVoiceAd() || vastState.isVideoAd();
                // A player COMPLETE becomes ADMAN_COMPLETE only after a skip, or when the state is
                // neither a voice nor a video ad.
                if (skipped || !voiceOrVideo) {
                    eventBus.dispatch(new ModuleEvent(ModuleEvent.ModuleState.ADMAN_COMPLETE, TAG));
                }
                break;
        }
    }

    private boolean isClassAvailable(final String className) {
        Class clazz = null;
        try {
            // Uses the class loader of this class; a ClassNotFoundException means the class is
            // absent.
            clazz = getClass().getClassLoader().loadClass(className);
        } catch (ClassNotFoundException ignored) {
        }
        return clazz != null;
    }

    private void abandonAudioFocus() {
        if (!audioFocusEnabled) return;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            Log.d(TAG, "abandonAudioFocus");
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Asks for transient focus. From API 26 on it uses an AudioFocusRequest with media and music
     * attributes and allows delayed gain; older versions use the stream-based call. The result is
     * ignored, so playback goes on whether or not focus is granted.
     */
    private void requestAudioFocus() {
        if (!audioFocusEnabled) return;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            Log.d(TAG, "requestAudioFocus");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                audioManager.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(this)
                        .build());
            } else {
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        String message = "";
        switch (focusChange) {
            // Permanent loss skips the ad, transient loss pauses it, loss that allows ducking
            // halves the volume, and gain resumes and sets the volume back to 1. Any other value
            // is only logged.
            case AudioManager.AUDIOFOCUS_LOSS:
                skip();
                message = "AUDIOFOCUS_LOSS";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                eventBus.dispatch(new ModuleEvent(ModuleEvent.ModuleState.ADMAN_PAUSE, TAG));
                message = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                setVolume(0.5f);
                message = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                eventBus.dispatch(new ModuleEvent(ModuleEvent.ModuleState.ADMAN_RESUME, TAG));
                setVolume(1f);
                message = "AUDIOFOCUS_GAIN";
                break;
        }
        Log.d(TAG, "onAudioFocusChange: " + message + " (" + focusChange + ")");
    }

    @Override
    public void onEvent(RequestEvent event) {
        source = event.config;
        switch (event.getType()) {
            case LOAD:
                dispatchState( AdmanEvent.AdmanState.PREPARE );
                break;
            case SUCCESS:
                // The first ad is taken off the queue and played, and the rest wait for
                // ADMAN_COMPLETE. An empty result sends FAILED.
                ads = VastInlineAd.filterInline(event.files);
                if (ads.size() < 1) {
                    Log.d(TAG, "VAST-format is not valid!");
                    dispatchState( AdmanEvent.AdmanState.FAILED );
                } else {
                    playAd(ads.remove(0));
                }
                break;
            case FAILED:
                dispatchState( AdmanEvent.AdmanState.FAILED );
                break;
            case NONE:
                dispatchState( AdmanEvent.AdmanState.NONE );
                break;
        }
    }

    @Override
    public void removeComponent(Subscriber module) {
        // The lookup goes by name, so passing any module with the same name detaches and removes
        // the registered one.
        if (modules.containsKey(module.getName())) {
            modules.get(module.getName()).detach();
            modules.remove(module.getName());
        }
    }

    @Override
    public <T extends Subscriber> T getComponent(String name, Class<T> clazz) {
        return findComponent(name);
    }

    @Override
    public void onStateChanged(Player.State state) {
        switch (state) {
            case PREPARE:
                eventBus.dispatch(new PlayerEvent(PlayerEvent.PlayerState.PREPARE, TAG));
                break;
            case READY:
                eventBus.dispatch(new PlayerEvent(PlayerEvent.PlayerState.READY, TAG));
                break;
            case PLAYING:
                almostCompleteAllowed = true;
                skippableShown = false;
                if (playing) {
                    eventBus.dispatch(new PlayerEvent(PlayerEvent.PlayerState.PLAY, TAG));
                } else {
                    this.playing = true;
                    eventBus.dispatch(new ModuleEvent(ModuleEvent.ModuleState.ADMAN_START, TAG));
                    eventBus.dispatch(new PlayerEvent(PlayerEvent.PlayerState.PLAYING));
                }
                break;
            case PAUSED:
                // Sends ADMAN_PAUSE too, so modules also learn of pauses that the player started
                // itself.
                eventBus.dispatch(new ModuleEvent(ModuleEvent.ModuleState.ADMAN_PAUSE, TAG));
                eventBus.dispatch(new PlayerEvent(PlayerEvent.PlayerState.PAUSE, TAG));
                break;
            case STOPPED:
                eventBus.dispatch(new PlayerEvent(PlayerEvent.PlayerState.COMPLETE, TAG));
                break;
            case BUFFERING:
                eventBus.dispatch(new PlayerEvent(PlayerEvent.PlayerState.BUFFERING, TAG));
                break;
            case ERROR:
                eventBus.dispatch(new PlayerEvent(PlayerEvent.PlayerState.FAILED, TAG));
        }
    }

    @Override
    public void requestSelection(String id, int priority, boolean enabled) {
        // After each put, selectFirst works out the selection again from all stored entries;
        // getSelectionState reads the result.
        storage.put(id, priority, enabled);
        storage.selectFirst();
    }

    @Override
    public SelectionRegistry.State getSelectionState(String id) {
        return storage.getState(id);
    }

    @Override
    public <T extends Subscriber> T findComponent(String alias) {
        // Returns null when no module has that alias.
        return (T) modules.get(alias);
    }

    @Override
    public void onEnded() {
    }

    @Override
    public void addComponent(Subscriber m) {
        // A module with the same name is detached before it is replaced. attach runs after put, so
        // the new module can already be found through findComponent while it attaches.
        if (modules.containsKey(m.getName()))
            modules.get(m.getName()).detach();
        modules.put(m.getName(), m);
        m.attach(this);
    }

    @Override
    public void addListener(AdmanEvent.AdmanListener l) {
        eventBus.addListener(AdmanEvent.adType, l);
    }

    @Override
    public void pause() {
        eventBus.dispatch(new ControlEvent(ControlEvent.ControlAction.PAUSE));
    }

    /**
     * True only when there is a current ad and the "source" component reports that it is
     * available.
     */
    public boolean isResumable() {
        if (getCurrentAd() == null) {
            Log.i(TAG, "VAST is absent");
            return false;
        } else {
            return this.<VastSource>getComponent("source", VastSource.class).isAvailable();
        }
    }

    @Override
    public void play() {
        // Resumes the current ad when possible; otherwise it starts a fresh load with autoplay,
        // which loadAd refuses while an ad is playing.
        if (isResumable()) {
            eventBus.dispatch(new ControlEvent(ControlEvent.ControlAction.RESUME));
        } else {
            Log.i(TAG, "VAST expiration");
            start();
        }
    }

    @Override
    public VastRequest getRequest() {
        // Example: before any request event with two sources it returns sources[0]; with an empty
        // array it returns null.
        return source != null ? source : (sources.length > 0 ? sources[0] : null);
    }

    @Override
    public VastInlineAd getCurrentAd() {
        return vastState.ad;
    }

    @Override
    public void reset() {
        Log.d(TAG, "reset, player is null: " + (player == null));
        // The field is cleared before release, so any callback fired during release sees no
        // player.
        final Player oplayer = player;
        player = null;
        if (oplayer != null) oplayer.release();

        storage.clear();
        // The ads queue is kept, so ADMAN_COMPLETE can still go on to the next ad after this
        // reset.
        vastState.ad = null;
        vastPlayback = null;
        skipped = false;
        playing = false;
    }

    @Override
    public void click() {
        // Tracks the click only while a dispatcher exists, then opens the click-through URL if the
        // ad has one.
        if (vastPlayback != null)
            vastPlayback.dispatch(TrackingEvent.click);

        String url = vastState.getClickThroughUrl();
        if (url != null)
            IntentUtils.openUrl(context, url);
    }

    @Override
    public void sendCanShow() {
        // After the user id arrives, sends one "can_show" action for each configured request.
        AdvertisingIdProvider.requestUserId(context, new AdvertisingIdProvider.Callback() {
            @Override
            public void onUserIdReceived(UserId userId) {
                final StatisticSource ss = getComponent("statistic", StatisticSource.class);
                for (VastRequest url : sources)
                    ss.sendAction(url, "can_show");
            }
        });
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void load() {
        loadAd(false);
    }

    @Override
    public UserId getUserId() {
        return userId;
    }

    @Override
    public EventDispatcher getEventDispatcher() {
        return eventBus;
    }

    @Override
    public String getVersion() {
        return "9.3.6";
    }

    @Override
    public void skip() {
        // Goes through SKIP, so it tracks a skip when playing.
        eventBus.dispatch(new ControlEvent(ControlEvent.ControlAction.SKIP));
    }

    @Override
    public List<VastInlineAd> getAds() {
        return ads;
    }

    @Override
    public CreativeSelector getCreativeSelector() {
        // Delegates to the ad state, so the result follows the current ad.
        return vastState.getCreativeSelector();
    }

    @Override
    public void start() {
        // Same as load, but the player starts by itself once it is built.
        loadAd(true);
    }

    @Override
    public VastEventDispatcher getVastEventDispatcher() {
        return vastPlayback;
    }
}

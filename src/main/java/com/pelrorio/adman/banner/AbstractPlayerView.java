/*
 * Shows an ad player screen over the host activity's content and keeps it in step with player,
 * voice, ad and module events. When playback starts, startPlayer builds a layout through a view
 * holder factory, adds it to the activity's content view and fills in progress text, play and
 * pause buttons, the close button, voice indicators and a companion banner. Player and voice
 * events are acted on only while the selection state kept under this subscriber's name is TRUE;
 * that state is reset and read again on attach, on PREPARE or READY, and on current-ad updates.
 * closePlayer removes the layout and the overlay and dispatches a CLOSE view event. View changes
 * are posted to the activity's UI thread, and the activity is held weakly, so many paths do
 * nothing once it is gone.
 */
package com.pelrorio.adman.banner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrorio.adman.AdmanApi;
import com.pelrorio.adman.subscriber.AbstractSubscriber;
import com.pelrorio.adman.ui.AdScreen;
import com.pelrorio.adman.ui.ViewHolder;
import com.pelrorio.adman.ui.DisplayMode;
import com.pelrorio.adman.ui.ViewKey;
import com.pelrorio.adman.ui.ViewRef;
import com.pelrorio.adman.ui.ViewEvent;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.ModuleEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.device.SelectionRegistry;
import com.pelrorio.adman.voice2.VoiceEvent;
import com.pelrorio.adman.voice2.VoiceModule;
import app.player.Player;
import app.vast.CreativeSelector;
import app.model.VastInlineAd;
import app.model.VastResource;
import app.vast.VastTrackingNode;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Layouts come from getViewHolderFactory(), and the selection request passes getPriority(). Clicks
 * on registered layout views arrive through onClick and become control events or direct player
 * calls.
 */
public abstract class AbstractPlayerView extends AbstractSubscriber implements AdScreen,
        PlayerEvent.PlayerListener, VoiceEvent.VoiceEventListener, AdmanEvent.AdmanListener,
        ModuleEvent.ModuleListener,
        View.OnClickListener {

    /**
     * getName returns this value, so it is also the key for selection state and selection requests
     * in the manager.
     */
    public static final String TAG = AbstractPlayerView.class.getSimpleName();
    private static final String LOG_TAG = AbstractPlayerView.class.getSimpleName();

    /**
     * A weak reference, so this view does not keep a finished activity alive; setActivity replaces
     * it.
     */
    protected WeakReference<Activity> activityRef;
    /**
     * When null, getContainer falls back to the activity's content view.
     */
    protected ViewGroup container;
    /**
     * Built by initControls on each first run of startPlayer. It is null before that and when the
     * factory or activity fails, so every lookup checks it.
     */
    private ViewHolder layout;
    /**
     * A transparent layer added after the close button is pressed, and removed again by
     * closePlayer.
     */
    protected View overlay;

    protected BannerImageView banner;
    /**
     * True after a CLOSEABLE event and false after SKIPPABLE. It decides whether the close button
     * closes the view or dispatches SKIP.
     */
    private boolean closeable;
    /**
     * Stops startPlayer from building and adding the layout twice. addPlayerView's result
     * overwrites it, and closePlayer clears it once the layout view is removed.
     */
    private boolean controlsShown;
    /**
     * Lets a voice STOP show the processing indicator only when a START came first.
     */
    private boolean voiceActive;
    /**
     * Set from the ad's "controls" extension in createLayout. It keeps its earlier value when an
     * ad has no such extension.
     */
    private boolean controlsEnabled = false;

    /**
     * NONE means not yet known; checkSuitable evaluates it again whenever it finds NONE.
     */
    private SelectionRegistry.State suitableState = SelectionRegistry.State.NONE;

    public AbstractPlayerView(Activity activity) {
        this.setActivity(activity);
    }

    @Override
    public String getName() {
        return TAG;
    }


    /**
     * Returns null when the activity is gone. Besides choosing the display mode, it reads the
     * "controls" extension into controlsEnabled before the layout is made.
     */
    private ViewHolder createLayout(VastInlineAd vast) {
        Activity activity = activityRef.get();
        if (activity == null) {
            Log.i(LOG_TAG, "Activity is null");
            return null;
        }

        if (vast != null && vast.extensions != null) {
            VastTrackingNode node = null;
            if (vast.extensions.containsKey("controls")) {
                node = vast.extensions.get("controls");
            }

            if (node != null) {
                // Only the text "1" enables controls, so "0" or "2" disable them. Integer.parseInt
                // throws NumberFormatException on text that is not a number.
                controlsEnabled = 1 == Integer.parseInt(node.value);
            }
        }

        // A voice ad always gets the VOICE layout. Orientation decides between PORTRAIT and
        // LANDSCAPE only for other ads. The orientation is read when the layout is built, so a
        // rotation shows only after the layout is rebuilt.
        if (vast != null && vast.isVoiceAd()) {
            return getViewHolderFactory().create(DisplayMode.VOICE, activity);
        } else {
            DisplayMode displayMode = activity.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT
                    ? DisplayMode.PORTRAIT : DisplayMode.LANDSCAPE;

            return getViewHolderFactory().create(displayMode, activity);
        }
    }

    /**
     * Pads minutes and seconds to two digits without capping minutes, so 125 gives "02:05" and
     * 3725 gives "62:05".
     */
    protected String formatTime(int totalSeconds) {
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return (minutes < 10 ? "0" : "") + minutes +
                ":" +
                (seconds < 10 ? "0" : "") + seconds;
    }

    /**
     * Takes position and duration in milliseconds. With position 12500 and duration 30000,
     * remaining is 17500 / 1000 = 17, shown as "00:17", alongside "00:12" and "00:30". The seek
     * bar uses the raw milliseconds as its range.
     */
    private void updateProgress(final int position, final int duration) {
        Activity activity = activityRef.get();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                int secondsLeft = (duration - position) / 1000;

                // Checked inside the posted runnable because the layout can be replaced or cleared
                // between posting and running.
                if (layout == null) {
                    return;
                }

                if (layout.hasView(ViewKey.REMAINING)) {
                    TextView textView = layout.findView(ViewKey.REMAINING);
                    textView.setText(formatTime(secondsLeft));
                }

                if (layout.hasView(ViewKey.PROGRESS)) {
                    SeekBar progressBar = layout.findView(ViewKey.PROGRESS);
                    progressBar.setMax(duration);
                    progressBar.setProgress(position);
                }

                if (layout.hasView(ViewKey.POSITION)) {
                    TextView position_view = layout.findView(ViewKey.POSITION);
                    position_view.setText(formatTime(position / 1000));
                }

                if (layout.hasView(ViewKey.DURATION)) {
                    TextView duration_view = layout.findView(ViewKey.DURATION);
                    duration_view.setText(formatTime(duration / 1000));
                }
            }
        });
    }

    /**
     * Keys missing from the current layout are skipped, so one call works for the voice, portrait
     * and landscape layouts alike.
     */
    private void setViewsVisibility(int visibility, ViewKey<?>... ids) {
        if (layout == null) {
            return;
        }

        for (ViewKey<?> id : ids) {
            if (layout.hasView(id)) {
                View v = layout.findView(id);
                v.setVisibility(visibility);
            }
        }
    }

    /**
     * An Android view can have only one parent, and addView throws IllegalStateException
     * otherwise. The banner is therefore removed from any earlier parent first.
     */
    private void attachBanner(ViewGroup bannerView, ImageView banner) {
        if (banner != null) {
            ViewGroup p = (ViewGroup) banner.getParent();
            if (p != null) {
                p.removeView(banner);
            }

            bannerView.addView(banner);
        }
    }

    /**
     * Clears the previous weak reference so nothing still holding it reaches the old activity.
     */
    public void setActivity(Activity activity) {
        WeakReference<Activity> old = this.activityRef;
        this.activityRef = new WeakReference<Activity>(activity);
        if (old != null) {
            old.clear();
        }
    }

    @Override
    public void attach(AdmanApi manager) {
        super.attach(manager);
        // Evaluates suitability as soon as a manager is available, which may issue a selection
        // request.
        updateSuitableState(null);
    }

    @Override
    public void onEvent(AdmanEvent event) {
        switch (event.getType()) {
            case PREPARE:
            case READY:
                updateSuitableState(null);
                break;
            case COMPLETED:
            case SKIPPED:
            case FAILED:
                // When the voice module is READY or PROCESS, the view stays open after the ad ends
                // so the voice interaction can go on.
                if (!isVoiceReady()) {
                    closePlayer();
                }
                break;
        }
    }

    @Override
    public void onEvent(ModuleEvent event) {
        Log.d(LOG_TAG, "ModuleEvent: " + event);
        switch (event.getType()) {
            case UPDATE_CURRENT_AD:
                // The payload counts only as proof that an ad exists; the state itself still comes
                // from the manager.
                updateSuitableState(event.payload);
                break;
        }
    }

    @Override
    public void onEvent(PlayerEvent event) {
        handlePlayerState(event.getType());
    }

    @Override
    public void onEvent(VoiceEvent event) {
        handleVoiceState(event.getType());
    }

    /**
     * Ignores every state while this view is not the selected one. PLAYING builds and shows the
     * layout, PLAY and PAUSE swap the buttons on the UI thread, and PROGRESS reads the player's
     * position.
     */
    private void handlePlayerState(PlayerEvent.PlayerState state) {
        if (!checkSuitable()) return;

        switch (state) {
            case PLAYING:
                startPlayer();
                break;
            case PLAY: {
                Activity activity = activityRef.get();
                // A missing activity ends handling here, so no button update is posted.
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateButtons(PlayerEvent.PlayerState.PLAY);
                    }
                });
                break;
            }
            case PAUSE: {
                Activity activity = activityRef.get();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateButtons(PlayerEvent.PlayerState.PAUSE);
                    }
                });
                break;
            }
            case PROGRESS: {
                AdmanApi manager = getAdman();
                // Position and duration come from the player itself, not from the event.
                Player player = manager.getPlayer();
                if (player != null) {
                    updateProgress(player.getCurrentPosition(), player.getDuration());
                }
                break;
            }
            case CLOSEABLE:
            case SKIPPABLE:
                // SKIPPABLE makes the close button visible at once and brings it above its
                // siblings. CLOSEABLE only records the flag, which initControls and onClick read
                // later.
                closeable = state == PlayerEvent.PlayerState.CLOSEABLE;
                if (!closeable && layout != null && layout.hasView(ViewKey.CLOSE)) {
                    View view = layout.findView(ViewKey.CLOSE);
                    view.setVisibility(View.VISIBLE);
                    view.bringToFront();
                }
        }
    }

    /**
     * A typical run is START, which shows the response area and indicator, then STOP, which shows
     * processing, then RESPONSE or FAIL, which hides all three.
     */
    private void handleVoiceState(VoiceEvent.VoiceEventType state) {
        if (!checkSuitable()) return;

        switch (state) {
            case START:
                setViewsVisibility(View.VISIBLE, ViewKey.RESPONSE_CONTAINER, ViewKey.VOICE_INDICATOR);
                voiceActive = true;
                break;
            case STOP:
                // Without a preceding START, a STOP only hides views and never shows the
                // processing indicator.
                if (voiceActive) {
                    setViewsVisibility(View.VISIBLE, ViewKey.VOICE_PROCESSING);
                    voiceActive = false;
                }
                setViewsVisibility(View.INVISIBLE, ViewKey.RESPONSE_CONTAINER, ViewKey.VOICE_INDICATOR);
                break;
            case FAIL:
            case RESPONSE:
                setViewsVisibility(View.INVISIBLE, ViewKey.RESPONSE_CONTAINER, ViewKey.VOICE_PROCESSING,
                        ViewKey.VOICE_INDICATOR);
                voiceActive = false;
                break;
        }
    }

    /**
     * Does nothing without an ad, an activity or a BANNER slot in the layout. The companion
     * resource is picked by the manager's creative selector from the ad's companions.
     */
    private void showBanner(VastInlineAd ad, Activity activity) {
        if (ad == null || activity == null) {
            return;
        }

        if (layout == null || !layout.hasView(ViewKey.BANNER)) {
            return;
        }

        ViewGroup bannerView = layout.findView(ViewKey.BANNER);

        CreativeSelector selector = getAdman().getCreativeSelector();
        VastResource companion = null;
        if (selector != null) {
            companion = selector.selectCompanion(ad.companions);
        }

        if (companion != null) {
            // Whether the ad is a voice ad is captured now, so a click reports ADMAN_VOICE or
            // ADMAN for the ad the banner was built for.
            boolean voice = ad.isVoiceAd();
            banner = new BannerImageView(activity, companion.url, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ControlEvent.ControlType type = voice ? ControlEvent.ControlType.ADMAN_VOICE :
                            ControlEvent.ControlType.ADMAN;
                    getAdman().getEventDispatcher().dispatch(new ControlEvent(ControlEvent.ControlAction.CLICK, type));
                }
            });
            // Starts the image load; the loaded image is placed by BannerImageView itself.
            banner.loadImage(null);
            bannerView.setVisibility(View.VISIBLE);
            attachBanner(bannerView, banner);
        } else {
            // With no matching companion, the banner slot stays hidden but keeps its space,
            // because it is set INVISIBLE rather than GONE.
            bannerView.setVisibility(View.INVISIBLE);
        }
    }

    public ViewGroup getContainer() {
        if (container != null) {
            return container;
        }

        Activity activity = activityRef.get();
        if (activity == null) {
            Log.w(LOG_TAG, "Activity is null");
            return null;
        }

        // android.R.id.content is the activity's content frame, so the layout is laid over the
        // app's own views.
        return activity.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    public View getLayoutView() {
        if (layout != null) {
            // The layout's root for adding and removing is the view under the CONTAINER key, not
            // the holder itself.
            return layout.findView(ViewKey.CONTAINER);
        }

        return null;
    }

    /**
     * Does nothing unless the ad enabled controls. PLAYING and PLAY both show the pause button and
     * hide play, while PAUSE does the reverse.
     */
    private void updateButtons(PlayerEvent.PlayerState state) {
        if (!controlsEnabled) return;

        if (layout == null) {
            Log.w(LOG_TAG, "Bundle  not found");
            return;
        }

        if (state == PlayerEvent.PlayerState.PLAYING) {
            if (layout.hasView(ViewKey.PLAY)) {
                layout.findView(ViewKey.PLAY).setVisibility(View.GONE);
            }
            if (layout.hasView(ViewKey.PAUSE)) {
                layout.findView(ViewKey.PAUSE).setVisibility(View.VISIBLE);
            }
        } else if (state == PlayerEvent.PlayerState.PLAY) {
            if (layout.hasView(ViewKey.PLAY)) {
                layout.findView(ViewKey.PLAY).setVisibility(View.GONE);
            }
            if (layout.hasView(ViewKey.PAUSE)) {
                layout.findView(ViewKey.PAUSE).setVisibility(View.VISIBLE);
            }
        } else if (state == PlayerEvent.PlayerState.PAUSE) {
            if (layout.hasView(ViewKey.PLAY)) {
                layout.findView(ViewKey.PLAY).setVisibility(View.VISIBLE);
            }
            if (layout.hasView(ViewKey.PAUSE)) {
                layout.findView(ViewKey.PAUSE).setVisibility(View.GONE);
            }
        }
    }

    /**
     * While no ad is known, the state stays NONE, so checkSuitable returns false and evaluates
     * again on its next call. When an ad exists but the manager has no state yet, a selection is
     * requested and the state stays NONE until a later evaluation reads the answer.
     */
    private void updateSuitableState(VastInlineAd inlineAd) {
        Log.d(LOG_TAG, "updateStateSuitableVAST");
        suitableState = SelectionRegistry.State.NONE; // reset before re-evaluating
        AdmanApi manager = getAdman();
        SelectionRegistry.State state = manager == null ? null : manager.getSelectionState(getName());
        VastInlineAd ourAd = manager != null ? manager.getCurrentAd() : null;
        // only when an ad is present: take the known state, or request one if there is none yet
        if (ourAd != null || inlineAd != null ) {
            if (state == null) {
                if (manager != null)
                    manager.requestSelection(this.getName(), getPriority(), true);
            } else {
                suitableState = state;
            }
        }
        Log.d(LOG_TAG, "updateStateSuitableVAST, stateSuitableVAST: " + suitableState + "; from adman: " + state);
    }

    /**
     * Returns early without a live activity or while not selected. Only the first run after a
     * close builds anything, because controlsShown guards the runnable.
     */
    public void startPlayer() {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        if (!checkSuitable()) {
            return;
        }


        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!controlsShown) {
                    // Set before the build, then replaced by addPlayerView's result. If adding
                    // fails, false lets a later PLAYING event try again.
                    controlsShown = true;
                    initControls();
                    updateButtons(PlayerEvent.PlayerState.PLAYING);
                    controlsShown = addPlayerView();

                    AdmanApi manager = getAdman();

                    // Once the layout is added, progress and an ongoing recording are pushed into
                    // it. A view built mid-ad then matches the player state instead of waiting for
                    // the next event.
                    if (manager != null && manager.isActive()) {
                        Player player = manager.getPlayer();
                        if (player != null) {
                            updateProgress(player.getCurrentPosition(), player.getDuration());
                        }

                        if (manager.isRecording()) {
                            handleVoiceState(VoiceEvent.VoiceEventType.START);
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds the layout across the whole container and dispatches SHOW. It returns false when there
     * is no container or no layout root, though the link text and banner are still handled either
     * way.
     */
    private boolean addPlayerView() {
        boolean result = true;
        AdmanApi manager = getAdman();
        VastInlineAd vast = manager.getCurrentAd();
        VastTrackingNode node = vast != null && vast.extensions != null && vast.extensions.containsKey("linkTxt") ?
                vast.extensions.get("linkTxt") : null;

        // adding text
        if (layout != null && layout.hasView(ViewKey.LINK_TEXT) && node != null) {
            TextView textView = layout.findView(ViewKey.LINK_TEXT);
            textView.setText(node.value);
            textView.setSelected(true);
            // Found again by key, so the view made visible is the one in the layout.
            layout.findView(ViewKey.LINK_TEXT).setVisibility(View.VISIBLE);
        }

        ViewGroup container = getContainer();
        if (container != null) {
            View view = getLayoutView();
            if (view != null) {
                container.addView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                ));
                manager.getEventDispatcher().dispatch(new ViewEvent(ViewEvent.Action.SHOW));
            } else {
                Log.e(LOG_TAG, "View container not found");
                result = false;
            }
        } else {
            result = false;
        }
        //add banner
        Activity activity = activityRef.get();
        showBanner(vast, activity);
        return result;
    }

    /**
     * Being clickable and focusable, the full-size transparent layer takes touches that would
     * otherwise reach the views beneath it. It returns null without an activity.
     */
    private View createOverlayLayout() {
        Activity activity = activityRef.get();
        if (activity == null) {
            return null;
        }

        LinearLayout layout = new LinearLayout(activity);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
        ));
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        layout.setFocusable(true);
        layout.setClickable(true);

        return layout;
    }

    private void removeOverlay() {
        if (overlay != null) {
            ViewGroup container = getContainer();
            if (container != null) {
                container.removeView(overlay);
            }
            // Cleared even when no container was found, so a later showOverlay builds a new one.
            overlay = null;
        }
    }

    /**
     * Hides the playback and response buttons only when the ad did not enable controls; with
     * controls enabled, updateButtons manages them instead.
     */
    private void hideDefaultControls() {
        if (controlsEnabled) return;

        if (layout == null) {
            return;
        }

        if (this.layout.hasView(ViewKey.PLAY)) {
            this.layout.findView(ViewKey.PLAY).setVisibility(View.GONE);
        }
        if (this.layout.hasView(ViewKey.PAUSE)) {
            this.layout.findView(ViewKey.PAUSE).setVisibility(View.GONE);
        }
        if (this.layout.hasView(ViewKey.RESTART)) {
            this.layout.findView(ViewKey.RESTART).setVisibility(View.GONE);
        }
        if (this.layout.hasView(ViewKey.RESPONSE_POSITIVE)) {
            this.layout.findView(ViewKey.RESPONSE_POSITIVE).setVisibility(View.GONE);
        }
        if (this.layout.hasView(ViewKey.RESPONSE_NEGATIVE)) {
            this.layout.findView(ViewKey.RESPONSE_NEGATIVE).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the layout from the current ad on each call, so orientation and voice mode are
     * chosen again each time.
     */
    private void initControls() {
        layout = createLayout(getAdman().getCurrentAd());

        if (layout == null) {
            Log.e(LOG_TAG, "Layout has not built");
            return;
        }

        if (layout.hasView(ViewKey.BANNER)) {
            View bannerView = layout.findView(ViewKey.BANNER);
            // Hidden until showBanner finds a companion to put in it.
            bannerView.setVisibility(View.INVISIBLE);
        }

        if (layout.hasView(ViewKey.CLOSE)) {
            View closeView = layout.findView(ViewKey.CLOSE);
            // When closeable, the button is INVISIBLE, so it keeps its space; otherwise it is GONE
            // until a SKIPPABLE event shows it.
            if (closeable) {
                closeView.setVisibility(View.INVISIBLE);
            } else {
                closeView.setVisibility(View.GONE);
            }
        }

        if (layout.hasView(ViewKey.STOP)) {
            layout.findView(ViewKey.STOP).setVisibility(View.GONE);
        }

        if (this.layout.hasView(ViewKey.PLAY)) {
            this.layout.findView(ViewKey.PLAY).setVisibility(View.GONE);
        }

        hideDefaultControls();

        ViewKey<?>[] ids = new ViewKey<?>[]{
                ViewKey.RESTART,
                ViewKey.PLAY,
                ViewKey.PAUSE,
                ViewKey.SITE_LINK,
                ViewKey.LINK_TEXT,
                ViewKey.RESPONSE_POSITIVE,
                ViewKey.RESPONSE_NEGATIVE,
                ViewKey.STOP,
                ViewKey.CLOSE
        };

        // Only keys present in this layout get the listener, and onClick maps the view id back to
        // its key.
        for (ViewKey<?> id : ids) {
            if (layout.hasView(id)) {
                layout.findView(id).setOnClickListener(this);
            }
        }
    }

    /**
     * Adds at most one overlay; a second press keeps the existing one.
     */
    private void showOverlay() {
        if (overlay == null) {
            ViewGroup container = getContainer();
            if (container != null) {
                overlay = createOverlayLayout();
                container.addView(overlay);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Views not registered in the current layout, or any click when no layout exists, are
        // ignored.
        ViewRef ref = layout != null ? layout.getViewRef(view.getId()) : null;

        if (ref == null) return;

        if (ref.type == ViewKey.RESTART) {
            Player player = getAdman().getPlayer();
            if (player != null) {
                player.seekToStart();
            }
        } else if (ref.type == ViewKey.PLAY) {
            getAdman().getEventDispatcher().dispatch(new ControlEvent(ControlEvent.ControlAction.RESUME));
        } else if (ref.type == ViewKey.PAUSE) {
            getAdman().getEventDispatcher().dispatch(new ControlEvent(ControlEvent.ControlAction.PAUSE));
        } else if (ref.type == ViewKey.SITE_LINK) {
            // Opens a fixed web page with ACTION_VIEW. startActivity throws
            // ActivityNotFoundException when no app on the device handles it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://adsdk.example"));
            Context context = activityRef.get();
            if (context != null) {
                context.startActivity(intent);
            }
        } else if (ref.type == ViewKey.STOP) {
            Player player = getAdman().getPlayer();
            player.stop();
        } else if (ref.type == ViewKey.LINK_TEXT) {
            // The link text goes through the manager's own click handling rather than a control
            // event.
            getAdman().click();
        } else if (ref.type == ViewKey.CLOSE) {
            // A closeable ad closes the view and resumes the player if it was paused. Otherwise a
            // SKIP control event is sent and the view stays until the ad ends.
            if (closeable) {
                closePlayer();
                Player player = getAdman().getPlayer();
                if (player != null) {
                    if (player.getState() == Player.State.PAUSED) {
                        player.play();
                    }
                }
            } else {
                getAdman().getEventDispatcher().dispatch(new ControlEvent(ControlEvent.ControlAction.SKIP));
            }

            showOverlay();
        } else if (ref.type == ViewKey.RESPONSE_POSITIVE) {
            getAdman().getEventDispatcher().dispatch(new ControlEvent(ControlEvent.ControlAction.CLICK_POSITIVE));
        } else if (ref.type == ViewKey.RESPONSE_NEGATIVE) {
            getAdman().getEventDispatcher().dispatch(new ControlEvent(ControlEvent.ControlAction.CLICK_NEGATIVE));
        }
    }

    @Override
    public void detach() {
        closePlayer();
        super.detach();
    }

    /**
     * The two runnables run on the UI thread in the order posted, but the CLOSE event is
     * dispatched on the calling thread and is sent even when no layout was shown. controlsShown is
     * cleared only when a layout view was actually removed.
     */
    public void closePlayer() {
        final Activity activity = this.activityRef.get();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeOverlay();
            }
        });

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = getLayoutView();
                if (view != null) {
                    ViewGroup container = getContainer();
                    container.removeView(view);
                    controlsShown = false;
                }
            }
        });

        AdmanApi manager = getAdman();
        if (manager != null) {
            manager.getEventDispatcher().dispatch(new ViewEvent(ViewEvent.Action.CLOSE));
        }
    }

    @Override
    public EventType[] getEvents() {
        return new EventType[]{PlayerEvent.playerType, VoiceEvent.VOICE, AdmanEvent.adType,
                ModuleEvent.moduleType};
    }

    /**
     * Both closePlayer and startPlayer go through runOnUiThread, which keeps their order. The
     * removal and the controlsShown reset therefore happen before the rebuild, which reads the
     * orientation again, for example after a rotation.
     */
    @Override
    public void dismiss() {
        closePlayer();
        AdmanApi manager = getAdman();

        if (manager != null && manager.isActive()) {
            startPlayer();
        }
    }

    /**
     * Evaluates again only while the state is NONE, so a known TRUE or other value is reused until
     * the next reset.
     */
    private boolean checkSuitable() {
        if (suitableState == SelectionRegistry.State.NONE) {
            updateSuitableState(null);
        }

        return suitableState == SelectionRegistry.State.TRUE;
    }

    /**
     * Returns false when the manager has no "voice" component. Only the READY and PROCESS states
     * count as ready.
     */
    private boolean isVoiceReady() {
        VoiceModule module = getAdman().getComponent("voice", VoiceModule.class);

        if (module == null) return false;

        VoiceModule.State voiceState = module.getState();

        return voiceState == VoiceModule.State.READY || voiceState == VoiceModule.State.PROCESS;
    }

}

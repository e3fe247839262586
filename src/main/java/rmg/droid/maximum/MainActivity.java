/*
 * Hosts the Flutter UI and ties it to a bound AdmanPlayerService that plays ads. Each resume binds
 * the service. When the connection arrives, the activity takes the service's AdmanApi, adds a
 * LayoutSet player view to it and registers itself as the service callback. Dart code asks for ads
 * over a method channel, and ad start and stop events update two flags on the UI thread. On
 * destroy or disconnect, the callback is cleared, the view is removed and the service is unbound.
 */
package rmg.droid.maximum;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.rmg_maximum_flutter.services.AdmanPlayerService;
import com.google.android.material.snackbar.Snackbar;
import com.pelrorio.adman.AdmanApi;
import com.pelrorio.adman.ui.layout.LayoutSet;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public final class MainActivity extends FlutterActivity implements AdmanPlayerService.AdmanCallback {
	/**
	 * The Dart side must open a MethodChannel with exactly this name, or its calls never reach
	 * this handler.
	 */
	private final String channelName = "flutter.native/helper";
	private final int permissionRequestCode = 1;
	/**
	 * The same connection object is passed to both bindService and unbindService, and the service
	 * must be unbound with the connection it was bound with.
	 */
	private final ServiceConnection serviceConnection;
	private AdmanPlayerService playerService;
	private boolean adActive;
	private boolean adPending;
	private boolean autoResumeEnabled = true;
	/**
	 * Guards attachAdman, which does its work only while this is false, and unbindPlayerService
	 * resets it to false.
	 */
	private boolean isPlayerBound;
	private AdmanApi adman;
	private LayoutSet playerView;

	public MainActivity() {
		this.serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				MainActivity.handleServiceConnected(MainActivity.this, binder);
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				MainActivity.handleServiceDisconnected(MainActivity.this);
			}
		};
	}

	@Override
	public void onLog(String log) {
	}

	@Override
	public void configureFlutterEngine(FlutterEngine flutterEngine) {
		super.configureFlutterEngine(flutterEngine);
		// Each incoming call is forwarded, together with its reply object, to onMethodCall for
		// this activity.
		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.channelName).setMethodCallHandler((call, result) -> MainActivity.onMethodCall(MainActivity.this, call, result));
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.requestAudioPermission();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Context context = this.getBaseContext();
		// Binding is repeated on every resume.
		this.bindService(new Intent(context, AdmanPlayerService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		this.unbindPlayerService();
		super.onDestroy();
	}

	@Override
	public void onAdStarted() {
		// The service may call back on another thread, so the flags are written only on the UI
		// thread.
		this.runOnUiThread(() -> MainActivity.markAdActive(MainActivity.this));
	}

	@Override
	public void onAdReady() {
	}

	@Override
	public void onAdStopped() {
		// autoResumeEnabled starts true, and while it is false the flags keep their values after
		// an ad stops.
		if (this.autoResumeEnabled) {
			this.runOnUiThread(() -> MainActivity.resetAdFlags(MainActivity.this));
		}

	}

	private final void requestAudioPermission() {
		View rootView = this.getWindow().getDecorView().getRootView();
		if (ContextCompat.checkSelfPermission(this.getBaseContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// If the permission is already granted, nothing happens. If a rationale is due, the
			// request waits until the user taps OK on an indefinite snackbar. Otherwise the
			// request is made at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
				// If building or showing the snackbar throws, the exception is dropped and no
				// request is made.
				try {
					Snackbar snackbar = Snackbar.make(rootView, R.string.permission_record_audio_rationale, Snackbar.LENGTH_INDEFINITE);
					snackbar.setAction(R.string.ok, (view) -> MainActivity.onRationaleAccepted(this, view));
					snackbar.show();
				} catch (Exception e1) {
				}
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, this.permissionRequestCode);
			}
		}

	}

	/**
	 * The service callback is cleared first, so no ad events reach this activity while the
	 * player view is being torn down.
	 */
	private final void releaseAdman() {
		if (this.playerService != null) {
			this.playerService.setCallback(null);
		}

		if (this.playerView != null) {
			// The view is closed before it is detached from adman. Dropping the reference
			// afterwards makes the next attachAdman build a fresh view.
			this.playerView.closePlayer();

			if (this.adman != null) {
				this.adman.removeComponent(this.playerView);
			}

			this.playerView = null;
		}

		if (this.adman != null) {
			this.adman = null;
		}

	}

	/**
	 * Requires playerService to be set. An existing player view is reused rather than recreated.
	 */
	private final void attachAdman() {
		if (!this.isPlayerBound) {
			this.adman = this.playerService.getAdman();
			if (this.playerView == null) {
				this.playerView = new LayoutSet(this);
			}

			this.adman.addComponent(this.playerView);
			this.playerService.setCallback(this);
			// When an ad is already running at attach time, the view starts at once instead of
			// waiting for the next ad.
			if (this.adman.isActive()) {
				if (this.playerView != null) {
					this.playerView.startPlayer();
				}
			}

		}
	}

	private final void unbindPlayerService() {
		// releaseAdman must run before playerService is nulled, because it needs the service to
		// clear the callback.
		this.releaseAdman();
		if (this.playerService != null) {
			this.unbindService(this.serviceConnection);
			this.playerService = null;
		}

		this.isPlayerBound = false;
	}

	private final void onServiceBound(IBinder binder) {
		// The cast holds only if the service's binder is a ServiceBinder. Any other binder throws
		// ClassCastException.
		AdmanPlayerService.ServiceBinder serviceBinder = (AdmanPlayerService.ServiceBinder) binder;
		this.playerService = serviceBinder.getService();
		this.attachAdman();
	}

	private final void startAdman(MethodChannel.Result result) {
		if (this.playerService != null) {
			this.playerService.scheduleAdStart();
		}

		// The reply is true even when no service is bound and nothing was scheduled.
		result.success(true);
	}

	public static final void handleServiceDisconnected(MainActivity activity) {
		activity.unbindPlayerService();
	}

	public static final void handleServiceConnected(MainActivity activity, IBinder binder) {
		activity.onServiceBound(binder);
	}

	private static final void onRationaleAccepted(MainActivity activity, View view) {
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, activity.permissionRequestCode);
	}

	private static final void onMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
		// Only this method name is acted on.
		if (call.method.equals("doStartAdman")) {
			activity.startAdman(result);
		}

	}

	private static final void resetAdFlags(MainActivity activity) {
		activity.adActive = false;
		activity.adPending = false;
	}

	private static final void markAdActive(MainActivity activity) {
		activity.adActive = true;
	}
}

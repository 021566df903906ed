/*
 * Runs one video call's media for as long as the screen lives. onCreate points the RTP sender at
 * the far end, picks the packet handler for the far end's codec, and registers two receivers for
 * call events. setRenderingSurface starts playback and reception on the local media port, and
 * createEncoder makes the outgoing sender. Ending from this side (finishCall) and from the engine
 * (endCall) both go through finishVideoActivity, which frees the media before finish(). onDestroy
 * unregisters the receivers and frees the media again.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.customview.CameraController;
import com.elvalio.itelmobiledialer.util.TimestampStore;
import com.elvalio.itelmobiledialer.video.encoding.H264Encoder;
import com.elvalio.itelmobiledialer.video.packethandler.BasePacketHandler;
import com.elvalio.itelmobiledialer.video.packethandler.H263Handler;
import com.elvalio.itelmobiledialer.video.packethandler.H263PlusHandler;
import com.elvalio.itelmobiledialer.video.player.RenderingSurface;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.itelmobiledialer.video.stream.rtp.RtpSender;
import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

import java.io.IOException;

/**
 * The in-call video screen: the camera preview goes out as H.264 RTP to the far end, and the far
 * end's H.263 or H.263+ RTP, received on the local media port, is drawn in the remote view. The
 * call engine starts it with the extras below and tells it of the call's end through
 * CALL_EVENT_ACTION broadcasts; it tells the engine it ended the call with a CALL_STATUS_ACTION one.
 */
public class VideoCallFrameActivity extends Activity {
	public static final String EXTRA_FAR_END_HOST = "far_end_host";
	public static final String EXTRA_FAR_END_MEDIA_PORT = "far_end_media_port";
	public static final String EXTRA_LOCAL_MEDIA_PORT = "local_media_port";
	/** "H263" or "H263+" (the default): what the far end sends. */
	public static final String EXTRA_FAR_END_CODEC = "far_end_codec";
	public static final String CALL_EVENT_ACTION = "call_event";

	/**
	 * Static, so it is shared across instances. switchCamera hands its holder to the camera.
	 */
	static SurfaceView previewSurfaceView;
	/**
	 * Static. onCreate and releaseResources set it to false, and createEncoder sets it to true, so
	 * it tells a call's first sender from one made again later.
	 */
	static boolean videoStarted = false;
	/**
	 * Holds only 0 or 1, which switchCamera flips.
	 */
	static int cameraId = 0;
	SurfaceView remoteSurfaceView;
	/**
	 * 176 by 144 is the size used both for the encoder and for the camera configuration.
	 */
	final int videoWidth = 176;
	final int videoHeight = 144;
	CameraController cameraController;
	H264Encoder encoder;
	/**
	 * Holds the last encoder that createEncoder made successfully.
	 */
	H264Encoder videoSender;
	VideoPlayer videoPlayer = new VideoPlayer();
	/**
	 * Handles the far end's packets and feeds the decoded video to videoPlayer.
	 */
	BasePacketHandler callMonitor;
	final BroadcastReceiver receiver = new CallEndReceiver(this);
	/**
	 * Both receivers are registered for the same action, so each call event reaches both of them.
	 */
	final BroadcastReceiver crashReceiver = new VideoCrashReceiver(this);
	ImageView dialpadIcon;
	View dialpadContainer;
	View controls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_call_frame);
		videoStarted = false;
		// The far-end port arrives as a decimal string extra and is parsed here.
		RtpSender.setDestination(getIntent().getStringExtra(EXTRA_FAR_END_HOST),
				Integer.parseInt(getIntent().getStringExtra(EXTRA_FAR_END_MEDIA_PORT)));
		// Any codec value other than exactly "H263", including no value at all, picks H.263+.
		callMonitor = "H263".equals(getIntent().getStringExtra(EXTRA_FAR_END_CODEC))
				? new H263Handler(videoPlayer) : new H263PlusHandler(videoPlayer);
		((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("MyApp").disableKeyguard();
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(getApplicationContext());
		broadcasts.registerReceiver(receiver, new IntentFilter(CALL_EVENT_ACTION));
		broadcasts.registerReceiver(crashReceiver, new IntentFilter(CALL_EVENT_ACTION));

		previewSurfaceView = (SurfaceView) findViewById(R.id.previewSurfaceView);
		previewSurfaceView.getHolder().addCallback(new EncodingCallback(this));
		remoteSurfaceView = (SurfaceView) findViewById(R.id.remoteSurfaceView);
		remoteSurfaceView.getHolder().addCallback(new DecodingCallback(this));

		controls = findViewById(R.id.controls);
		GestureDetector gestureDetector = new GestureDetector(this, new TouchGestureListener(this));
		// Every touch on the video frame goes to the gesture detector, and its result tells
		// whether the touch was handled.
		findViewById(R.id.videoFrame).setOnTouchListener((view, event) -> gestureDetector.onTouchEvent(event));
		dialpadIcon = (ImageView) findViewById(R.id.dialpadIcon);
		dialpadContainer = findViewById(R.id.dialpadContainer);
		dialpadIcon.setOnClickListener(view -> openDialpad());
		findViewById(R.id.cameraSwitchButton).setOnClickListener(view -> switchCamera());
	}

	/**
	 * The player starts before the handler opens the port, so it is ready for the first packets.
	 * If the port can't be opened, the call ends with the exception's message as the reason.
	 */
	void setRenderingSurface(RenderingSurface surface) {
		videoPlayer.start(surface);
		try {
			callMonitor.start(Integer.parseInt(getIntent().getStringExtra(EXTRA_LOCAL_MEDIA_PORT)));
		} catch (IOException e) {
			Log.e("VideoCallFrameActivity", "media port not opened", e);
			finishCall(this, e.getMessage());
		}
	}

	/**
	 * Returns null on any failure, such as the H.264 encoder being unavailable.
	 */
	H264Encoder createEncoder() {
		try {
			H264Encoder created = new H264Encoder(videoWidth, videoHeight, this);
			// A sender made again during the call keeps its RTP clock
			TimestampStore.resuming = videoStarted;
			created.startPacketizer();
			videoSender = created;
			// Set only after the packetizer has started, so a failed first attempt still counts as
			// the first one next time.
			videoStarted = true;
			return created;
		} catch (Exception e) {
			Log.e("VideoCallFrameActivity", "encoder not made", e);
			return null;
		}
	}

	void onScreenTouched() {
		// Each touch flips the controls between shown and gone.
		controls.setVisibility(controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	private void openDialpad() {
		dialpadIcon.setImageResource(R.drawable.ic_callframe_dtmfpad_open);
		dialpadContainer.setBackgroundResource(R.drawable.btn_rec_normal);
		VideoFrameDialpadListener listener = new VideoFrameDialpadListener(this);
		// The items have no click handler, so only the dialog's dismissal reaches the listener.
		new AlertDialog.Builder(this).setItems(R.array.dialpad_keys, null)
				.setOnDismissListener(dialog -> listener.onDialpadClosed()).show();
	}

	private void switchCamera() {
		// Flips between the two ids: 0 becomes 1, and 1 becomes 0.
		cameraId = 1 - cameraId;
		// The rest runs only if the camera both opens and accepts the 176x144 configuration.
		// Otherwise nothing more happens, and cameraId stays flipped.
		if (cameraController.openCamera(cameraId) && cameraController.configure(videoWidth, videoHeight)) {
			try {
				cameraController.setEncoder(encoder);
				cameraController.setPreviewDisplay(previewSurfaceView.getHolder());
				cameraController.startPreview();
			} catch (IOException e) {
				Log.e("VideoCallFrameActivity", "camera preview not shown", e);
			}
		}
	}

	/** Ends the call from this side: tells the call engine, then closes the screen. */
	static void finishCall(VideoCallFrameActivity activity, String reason) {
		Intent status = new Intent(OutgoingVideoCallerAcitivity.CALL_STATUS_ACTION);
		// The engine gets "from_call" = "end" and the reason before the screen goes away.
		status.putExtra("from_call", "end");
		status.putExtra("reason", reason);
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(status);
		activity.finishVideoActivity();
	}

	/** The call engine ended the call. */
	void endCall() {
		finishVideoActivity();
	}

	void finishVideoActivity() {
		releaseResources();
		finish();
	}

	/** Stops and frees the call's media: receiving, player, encoder with its sender, camera. */
	void releaseResources() {
		// Stops reception before the player, so no packets are handed to a stopped player. The
		// encoder is stopped before the camera that feeds it.
		callMonitor.stop();
		videoPlayer.stop();
		if (encoder != null) {
			encoder.release();
		}
		if (cameraController != null) {
			cameraController.release();
		}
		// Reset so that the next call's first sender starts a fresh RTP clock.
		videoStarted = false;
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(getApplicationContext());
		// Receivers are removed first, so a late call event can't reach a half-freed activity.
		broadcasts.unregisterReceiver(receiver);
		broadcasts.unregisterReceiver(crashReceiver);
		releaseResources();
		super.onDestroy();
	}
}

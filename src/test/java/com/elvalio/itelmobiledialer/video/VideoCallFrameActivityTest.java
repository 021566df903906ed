/*
 * End-to-end tests of VideoCallFrameActivity. Each start builds the activity from an intent
 * carrying the far end's host, two free UDP ports and a codec, lets Launcher create its surfaces
 * and starts a FarEnd that exchanges media with it. runUntil idles the main looper and feeds one
 * camera preview frame per round. Each start queues cleanups that tearDown runs, pausing, stopping
 * and destroying the activity and closing the far end, so several starts in one test are all torn
 * down. Tests cover video sent and received, the broadcasts and lost surfaces that end a call, and
 * the touch, dialpad and camera-switch controls.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.elvalio.itelmobiledialer.Launcher;
import com.elvalio.itelmobiledialer.customview.CameraController;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

import farend.FarEnd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoCallFrameActivityTest {
    /**
     * Run in the order added, after each test.
     */
    private final List<Runnable> cleanups = new ArrayList<>();
    private FarEnd farEnd;
    private int localPort;
    /**
     * Frame counter passed to feedPreviewFrame; it keeps growing across all runUntil calls in a
     * test.
     */
    private int tick;

    /** A free port below the ephemeral range, which other programs' sockets take. */
    private static int freePort() {
        while (true) {
            // Tries ports 20000 to 31999; a successful bind shows the port is free and closing the
            // socket frees it again, otherwise another is tried.
            try (DatagramSocket socket = new DatagramSocket(20000 + new Random().nextInt(12000))) {
                return socket.getLocalPort();
            } catch (SocketException e) {
                // taken
            }
        }
    }

    /** Starts the screen as the call engine would, its surfaces, and the far end. */
    private VideoCallFrameActivity start(String codec, int cameras) throws Exception {
        for (int id = 0; id < cameras; id++) {
            ShadowCamera.addCameraInfo(id, new Camera.CameraInfo());
        }
        // Kept so tests can check later that the media port was freed.
        localPort = freePort();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCallFrameActivity.class)
                .putExtra(VideoCallFrameActivity.EXTRA_FAR_END_HOST, "127.0.0.1")
                .putExtra(VideoCallFrameActivity.EXTRA_FAR_END_MEDIA_PORT, "" + freePort())
                .putExtra(VideoCallFrameActivity.EXTRA_LOCAL_MEDIA_PORT, "" + localPort)
                .putExtra(VideoCallFrameActivity.EXTRA_FAR_END_CODEC, codec);
        ActivityController<VideoCallFrameActivity> controller = Robolectric.buildActivity(VideoCallFrameActivity.class, intent).setup();
        Launcher.createSurfaces(controller.get().getWindow().getDecorView());
        farEnd = Launcher.startFarEnd(intent);
        cleanups.add(() -> controller.pause().stop().destroy());
        cleanups.add(farEnd::close);
        return controller.get();
    }

    /** Idles the main looper, feeding the camera, until the condition holds (15 s at most). */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Unlike waitFor in the money tests, a timeout does not fail here; the caller asserts
        // afterwards.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            Launcher.feedPreviewFrame(tick++);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() {
        cleanups.forEach(Runnable::run);
    }

    @Test
    public void sendsMyVideoToTheFarEnd() throws Exception {
        start("H263+", 2);
        runUntil(() -> farEnd.framesDecoded > 1);
        assertTrue(farEnd.framesDecoded > 1);
        // The far end decodes 176 by 144 frames.
        assertEquals(176, farEnd.width);
        assertEquals(144, farEnd.height);
    }

    @Test
    public void showsTheFarEndsVideoInH263PlusAndH263() throws Exception {
        for (String codec : new String[] { "H263+", "H263" }) {
            VideoCallFrameActivity activity = start(codec, 2);
            Set<Drawable> pictures = new HashSet<>();
            // Set.add is true only for a new foreground, so the loop runs until null and at least
            // two distinct pictures have been seen.
            runUntil(() -> pictures.add(activity.remoteSurfaceView.getForeground()) && pictures.size() > 2);
            assertTrue(codec, pictures.size() > 2);  // null and at least two pictures
            Bitmap picture = ((BitmapDrawable) activity.remoteSurfaceView.getForeground()).getBitmap();
            assertEquals(176, picture.getWidth());
            int background = picture.getPixel(4, 4);  // the far end's blue
            // Both codecs must give a blue picture: blue above 150 and red below 100 at pixel (4,
            // 4).
            assertTrue(codec, Color.blue(background) > 150 && Color.red(background) < 100);
        }
    }

    @Test
    public void callEndAndCrashBroadcastsCloseTheScreenAndFreeTheMedia() throws Exception {
        // Each pair is an extra name and value, sent as CALL_EVENT_ACTION to a newly started
        // screen.
        String[][] events = { { "display_status", "Call End" }, { "call_finish", "yes" }, { "video_crashed", "no decoder" } };
        for (String[] event : events) {
            VideoCallFrameActivity activity = start("H263+", 2);
            runUntil(() -> farEnd.framesDecoded > 0);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(
                    new Intent(VideoCallFrameActivity.CALL_EVENT_ACTION).putExtra(event[0], event[1]));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(event[0], activity.isFinishing());
            assertFalse(CameraController.isCameraOpen());
            // Binding a socket to localPort throws if the activity still holds it, so this proves
            // the media port was freed.
            new DatagramSocket(localPort).close();  // the media port is free again
        }
        // The crash event, sent last, shows its message after "Video Not Available : ".
        assertEquals("Video Not Available : no decoder", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void surfacesGoingAwayReleaseEverything() throws Exception {
        VideoCallFrameActivity activity = start("H263+", 2);
        runUntil(() -> farEnd.framesDecoded > 0);
        // The camera is kept so its shadow can be checked after the surfaces go.
        Camera camera = CameraController.camera;
        for (SurfaceView view : new SurfaceView[] { activity.remoteSurfaceView, VideoCallFrameActivity.previewSurfaceView }) {
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                // Both the remote view and the preview view report their surfaces destroyed.
                callback.surfaceDestroyed(view.getHolder());
            }
        }
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(activity.encoder.sending);
        assertFalse(VideoPlayer.running);
        new DatagramSocket(localPort).close();
    }

    @Test
    public void touchDialpadAndCameraSwitchControls() throws Exception {
        VideoCallFrameActivity activity = start("H263+", 2);
        View controls = activity.findViewById(R.id.controls);
        // The first touch hides the controls and the second shows them again.
        for (int visibility : new int[] { View.GONE, View.VISIBLE }) {
            activity.findViewById(R.id.videoFrame).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 9, 9, 0));
            assertEquals(visibility, controls.getVisibility());
        }

        activity.dialpadIcon.performClick();
        // While the dialpad dialog is shown the icon is the open one; dismissing it brings back
        // the close icon.
        assertEquals(R.drawable.ic_callframe_dtmfpad_open, shadowOf(activity.dialpadIcon.getDrawable()).getCreatedFromResId());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_callframe_dtmfpad_close, shadowOf(activity.dialpadIcon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.btn_rec_pressed, shadowOf(activity.dialpadContainer.getBackground()).getCreatedFromResId());

        // With two cameras id 1 is in use; the switch button opens id 0 and frames from it still
        // reach the far end.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.cameraSwitchButton).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        runUntil(() -> farEnd.framesDecoded > 1);  // the other camera's frames go out
        assertTrue(farEnd.framesDecoded > 1);

        ShadowCamera.clearCameraInfo();
        // With a single camera the switch button is hidden.
        assertEquals(View.GONE, start("H263+", 1).findViewById(R.id.cameraSwitchButton).getVisibility());
    }
}

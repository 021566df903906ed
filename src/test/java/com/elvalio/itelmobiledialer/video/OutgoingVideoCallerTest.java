/*
 * Tests the camera handling of OutgoingVideoCallerAcitivity under Robolectric. Cameras are
 * registered with ShadowCamera before the screen starts, and startWithSurface then calls each
 * surface callback's surfaceCreated, as the device window would; this is when the activity opens a
 * camera and starts its preview. One test checks that the front camera is preferred, that the back
 * one is used otherwise, and that surfaceDestroyed releases the camera. The other checks that with
 * no camera the call is rejected by a local broadcast and the screen finishes.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OutgoingVideoCallerTest {

    /**
     * Registers camera id with the given facing; ids start at 0.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Starts the screen and lets the window create its preview surface, as the device would. */
    private static OutgoingVideoCallerAcitivity startWithSurface() {
        OutgoingVideoCallerAcitivity activity = Robolectric.setupActivity(OutgoingVideoCallerAcitivity.class);
        // Iterating a copy lets a callback add or remove callbacks without breaking the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder(activity).getCallbacks())) {
            callback.surfaceCreated(holder(activity));
        }
        return activity;
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(OutgoingVideoCallerAcitivity activity) {
        return shadowOf((SurfaceView) activity.findViewById(R.id.camera_preview)).getFakeSurfaceHolder();
    }

    @Test
    public void previewsTheFrontCameraElseTheBackOneAndReleasesIt() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        OutgoingVideoCallerAcitivity activity = startWithSurface();
        // With a back camera at id 0 and a front one at id 1, id 1 is opened.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = activity.camera;
        assertTrue(activity.cameraPreviewing);
        assertTrue(shadowOf(camera).isPreviewing());
        // An identity check: the preview must draw on the activity's own holder.
        assertTrue(shadowOf(camera).getPreviewDisplay() == activity.surfaceHolder);

        // Losing the surface releases the camera and clears the activity's field.
        holder(activity).getCallbacks().iterator().next().surfaceDestroyed(holder(activity));
        assertTrue(shadowOf(camera).isReleased());
        assertNull(activity.camera);

        ShadowCamera.clearCameraInfo();
        // With only a back camera registered, id 0 is opened instead.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        activity = startWithSurface();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(activity.camera).isPreviewing());
    }

    @Test
    public void withoutACameraRejectsTheCallAndCloses() {
        ShadowCamera.clearCameraInfo();
        final List<Intent> statuses = new ArrayList<>();
        // The receiver is registered before the activity starts so a status broadcast sent during
        // start-up is caught.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        statuses.add(intent);
                    }
                }, new IntentFilter(OutgoingVideoCallerAcitivity.CALL_STATUS_ACTION));

        OutgoingVideoCallerAcitivity activity = startWithSurface();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(activity.camera);
        assertFalse(activity.cameraPreviewing);
        assertEquals("Failed camera open!!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, statuses.size());
        // Exactly one status arrives, carrying "reject" under "from_call".
        assertEquals("reject", statuses.get(0).getStringExtra("from_call"));
        assertTrue(activity.isFinishing());
    }
}

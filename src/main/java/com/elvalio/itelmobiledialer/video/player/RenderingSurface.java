package com.elvalio.itelmobiledialer.video.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Surface;
import android.view.View;

import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

/**
 * Draws the far end's pictures, stretched to fill, on the remote view's surface. Where the window
 * gives the view no surface to lock (a host without a compositor, such as Robolectric), the
 * picture is shown as the remote view's foreground instead.
 */
public final class RenderingSurface {
	private final Surface surface;
	private final Activity activity;

	public RenderingSurface(Surface surface, Activity activity) {
		this.surface = surface;
		this.activity = activity;
	}

	void draw(Bitmap picture) {
		if (surface != null && surface.isValid()) {
			Canvas canvas = surface.lockCanvas(null);
			// The destination is the whole canvas, so the picture is stretched and its aspect
			// ratio is not kept.
			canvas.drawBitmap(picture, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			// Every lockCanvas must be matched by an unlock, or the surface stays locked for the
			// next picture.
			surface.unlockCanvasAndPost(canvas);
			return;
		}
		View remoteView = activity.findViewById(R.id.remoteSurfaceView);
		// draw runs on the player's thread, but the foreground may only be set on the UI thread.
		activity.runOnUiThread(() -> remoteView.setForeground(new BitmapDrawable(activity.getResources(), picture)));
	}
}

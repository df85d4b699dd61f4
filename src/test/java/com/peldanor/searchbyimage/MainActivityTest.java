/*
 * Robolectric tests of MainActivity's camera lifecycle, capture and history result. Each test gets
 * a fresh activity, because JUnit builds a new instance per test and the fields run setup. The
 * camera is read reflectively because the activity replaces it on every resume. A capture is
 * simulated by clicking Capture and then handing a synthetic NV21 frame to the shadow camera's
 * preview callback.
 */
package com.peldanor.searchbyimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity activity = controller.get();
	/**
	 * The CameraPreview is the only child that onCreate adds to the Preview frame.
	 */
	private final CameraPreview preview = (CameraPreview) ((FrameLayout) activity.findViewById(R.id.Preview)).getChildAt(0);

	private Camera camera() {
		return ReflectionHelpers.getField(activity, "camera_");
	}

	private Bitmap picture() {
		Drawable drawable = ((ImageView) activity.findViewById(R.id.Picture)).getDrawable();
		return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
	}

	/** A 640x480 NV21 frame, bright in its top half and dark in its bottom half. */
	private void captureFrame() {
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// NV21 holds 640*480 luma bytes, then half as many interleaved chroma bytes, 460800 in
		// all. Luma 235 fills rows 0-239 and luma 16 fills rows 240-479. Chroma 128 is neutral, so
		// the two halves decode to near white and near black.
		Arrays.fill(frame, 0, 640 * 240, (byte) 235);
		Arrays.fill(frame, 640 * 240, 640 * 480, (byte) 16);
		Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
		// Capture saves the next preview frame, so the click must come before the frame is
		// delivered.
		activity.findViewById(R.id.Capture).performClick();
		shadowOf(camera()).invokePreviewCallback(frame);
	}

	@Test
	public void startShowsPreviewReleasesOnPauseAndReopensOnResume() {
		// The surface callback is invoked by hand to start previewing on the preview's holder.
		preview.surfaceCreated(preview.getHolder());
		Camera first = camera();
		assertTrue(shadowOf(first).isPreviewing());
		assertSame(preview.getHolder(), shadowOf(first).getPreviewDisplay());

		controller.pause();
		assertTrue(shadowOf(first).isReleased());

		controller.resume();
		// The resumed camera is a new object and needs the surface callback again before it
		// previews.
		preview.surfaceCreated(preview.getHolder());
		assertTrue(camera() != first && shadowOf(camera()).isPreviewing());
		captureFrame();
		assertNotNull(picture());
	}

	@Test
	public void captureSavesRotatedFrameAndShowsIt() {
		preview.surfaceCreated(preview.getHolder());
		captureFrame();

		File[] files = activity.getExternalFilesDir(null).listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		Bitmap shown = picture();
		// Width and height swap from 640x480 to 480x640 because the frame is turned 90 degrees.
		assertEquals(480, shown.getWidth());
		assertEquals(640, shown.getHeight());
		// Turned by 90 degrees clockwise: the bright top lies on the right, the dark bottom on the left.
		assertTrue(Color.red(shown.getPixel(360, 320)) > 200);
		assertTrue(Color.red(shown.getPixel(120, 320)) < 50);
		// OnCaptured restarts the preview that the capture stopped.
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void historyResultShowsPickedPictureAndCancelKeepsIt() throws Exception {
		activity.findViewById(R.id.History).performClick();
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(HistoryActivity.class.getName(), started.getComponent().getClassName());

		try (FileOutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(null), "a.jpg"))) {
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("name", "a.jpg"));
		Bitmap shown = picture();
		assertEquals(30, shown.getWidth());

		shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
		// A canceled result with null data leaves the same Bitmap object shown.
		assertSame(shown, picture());
	}
}

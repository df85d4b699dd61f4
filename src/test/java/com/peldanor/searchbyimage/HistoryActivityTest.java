/*
 * Robolectric tests that drive HistoryActivity against real JPEG files in the app's external files
 * directory. start writes the files, builds the activity and idles the main looper so the ListView
 * has laid out its rows. rowY and deleteButton then read those children, and touch feeds synthetic
 * gestures to the list at row midpoints. Together they check listing with thumbnails, picking by
 * tap, revealing delete by long press or swipe, deleting everything after a confirmation, and
 * canceling.
 */
package com.peldanor.searchbyimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
	private final File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	private HistoryActivity activity;
	private ListView list;

	private void start(String... names) throws Exception {
		for (String name : names) {
			try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
				// Each file is an 80x64 JPEG, which the first test expects to see as a 10x8
				// thumbnail, an eighth of each side.
				Bitmap.createBitmap(80, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		// The files are written first so they are on disk when setup runs the activity through
		// create and resume.
		activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.History);
		// Runs pending main-looper work so the rows are laid out before getChildAt is called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private float rowY(int position) {
		View row = list.getChildAt(position);
		// Vertical centre of a row in the list's own coordinates, which are the coordinates touch
		// dispatches in.
		return (row.getTop() + row.getBottom()) / 2f;
	}

	private View deleteButton(int position) {
		return list.getChildAt(position).findViewById(R.id.button);
	}

	/** Dispatches a touch to the ListView: down at the first point, moves through the others, and up at the last (if more than one). */
	private void touch(float... xy) {
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			// For touch(250, y, 150, y, 20, y): DOWN goes at 250. i=2 gives MOVE at 150 at down+20
			// ms, and i=4 gives UP at 20 at down+40 ms. Passing only two values sends DOWN alone,
			// which leaves the press held.
			int action = i + 2 < xy.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action, xy[i], xy[i + 1], 0));
		}
	}

	@Test
	public void listShowsEveryFileWithThumbnailOrNothing() throws Exception {
		start();
		// An empty directory gives an empty list. The second start builds a fresh activity over
		// the same directory.
		assertEquals(0, list.getAdapter().getCount());

		start("a.jpg", "b.jpg");
		ListAdapter adapter = list.getAdapter();
		// Row order is not fixed, so the names are compared as sets.
		assertEquals(new HashSet<>(Arrays.asList("a.jpg", "b.jpg")),
				new HashSet<>(Arrays.asList((String) adapter.getItem(0), (String) adapter.getItem(1))));
		View row = list.getChildAt(1);
		assertEquals(adapter.getItem(1), ((TextView) row.findViewById(R.id.label)).getText().toString());
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
		assertEquals(10, thumbnail.getWidth());
		assertEquals(8, thumbnail.getHeight());
	}

	@Test
	public void tapReturnsNameAndTapOutsideRowsDoesNothing() throws Exception {
		start("a.jpg", "b.jpg");
		// Five pixels above the list's bottom edge lies below both rows, so this tap must not
		// finish the activity.
		touch(100, list.getHeight() - 5, 100, list.getHeight() - 5);
		assertFalse(activity.isFinishing());

		touch(100, rowY(1), 100, rowY(1));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(list.getAdapter().getItem(1), shadowOf(activity).getResultIntent().getStringExtra("name"));
	}

	@Test
	public void longPressShowsDeleteThatDeletesFileAndRow() throws Exception {
		start("a.jpg", "b.jpg");
		// The name is read first because after the deletion item 0 is the other file.
		String name = (String) list.getAdapter().getItem(0);
		touch(100, rowY(0));
		// With no UP sent, advancing the clock one second passes the long-press timeout while the
		// finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, deleteButton(0).getVisibility());

		deleteButton(0).performClick();
		assertFalse(new File(dir, name).exists());
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(new File(dir, (String) list.getAdapter().getItem(0)).exists());
	}

	@Test
	public void swipeOnOneRowShowsDeleteUntilNextTouch() throws Exception {
		start("a.jpg", "b.jpg");
		touch(250, rowY(1), 150, rowY(1), 20, rowY(1));
		assertEquals(View.VISIBLE, deleteButton(1).getVisibility());

		// A new gesture that starts on row 0 and drags rightwards hides row 1's button without
		// revealing row 0's.
		touch(20, rowY(0), 150, rowY(1), 250, rowY(1));
		assertEquals(View.GONE, deleteButton(1).getVisibility());
		assertEquals(View.GONE, deleteButton(0).getVisibility());
	}

	@Test
	public void deleteAllAsksThenDeletesEveryFileOnYes() throws Exception {
		start("a.jpg", "b.jpg");
		activity.findViewById(R.id.DeleteAll).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling lets any posted dialog handling run before the directory is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, dir.list().length);

		activity.findViewById(R.id.DeleteAll).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, dir.list().length);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void cancelReturnsCanceled() throws Exception {
		start();
		activity.findViewById(R.id.Cancel).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}

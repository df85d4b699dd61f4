/*
 * Lists the files in the app's external files directory, each row with its name and a downsampled
 * thumbnail, and returns the tapped file's name to the caller under the extra "name" with
 * RESULT_OK. Touches on the list go through a GestureDetector: taps pick a row, while long presses
 * or horizontal swipes reveal that row's delete button. DeleteButton_ tracks the one visible
 * delete button and is hidden on every new touch down. onClick handles the DeleteAll view, which
 * deletes every listed file after confirmation, and the Cancel view, which returns
 * RESULT_CANCELED.
 */
package com.peldanor.searchbyimage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class HistoryActivity extends ActionBarActivity {
	private ListView listview;

 	private class StableArrayAdapter extends ArrayAdapter<String> {

		/**
		 * Holds the same list passed to the superclass, so removing from it changes what the list
		 * view shows once notifyDataSetChanged runs.
		 */
		private ArrayList<String> mList = new ArrayList<String>();

		private Activity mAct;
		private LayoutInflater mInflater;
		
		public StableArrayAdapter(Context context, ArrayList<String> objects) {
			super(context, R.layout.rowlayout, objects);
            mList = objects;
            mAct = (Activity) context;
            mInflater = mAct.getLayoutInflater();
		}

		@Override
		public View getView(final int position, final View view, final ViewGroup parent) {
			View rowView = view;
			// Recycled row views are reused; a new row is inflated only when none is handed in.
			if (rowView == null) {
				rowView = mInflater.inflate(R.layout.rowlayout, null, true);
			}
			TextView txtTitle = (TextView) rowView.findViewById(R.id.label);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			
			Button btn=(Button)rowView.findViewById(R.id.button);
			// The listener is replaced on every bind so it captures this row's current position. A
			// click deletes that file and removes the entry, which shifts later rows up by one.
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String name = mAct.getExternalFilesDir(null).getPath() + File.separator + mList.get(position);
					Log.d("MYAPP","Delete - " + name);
					File f = new File(name);
					f.delete();
					mList.remove(position);
					notifyDataSetChanged();
				}
			});

			// Each bind hides the button. Only showDeleteButton makes it visible, and only for one row
			// at a time.
			btn.setVisibility(View.GONE);
			
			String name = mAct.getExternalFilesDir(null).getPath() + File.separator + mList.get(position);
			Log.d("MYAPP", position 
					+ ": " + view
					+ ": " + name);
			BitmapFactory.Options options=new BitmapFactory.Options();
			// Decodes at one eighth of the width and height, so a 640x480 image becomes an 80x60
			// thumbnail with 1/64 of the pixels.
			options.inSampleSize = 8;
			Bitmap bmp = BitmapFactory.decodeFile(name,options);
	
			txtTitle.setText(mList.get(position));
			imageView.setImageBitmap(bmp);
			return rowView;
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_history);
		
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int densityPixel = dm.densityDpi;

        // Converts density-independent sizes to pixels, with the +0.5 rounding to nearest: at 320
        // dpi, 120*320/160 + 0.5 = 240.5, which truncates to 240 px.
        REL_SWIPE_MIN_DISTANCE = (int) (120.0f * densityPixel / DisplayMetrics.DENSITY_DEFAULT + 0.5);
        REL_SWIPE_MAX_OFF_PATH = (int) (250.0f * densityPixel / DisplayMetrics.DENSITY_DEFAULT + 0.5);
        REL_SWIPE_THRESHOLD_VELOCITY = (int) (200.0f * densityPixel / DisplayMetrics.DENSITY_DEFAULT + 0.5);
        
		
		listview = (ListView) findViewById(R.id.History);
		
		ArrayList<String> list = new ArrayList<String>();

        File mediaStorageDir = getExternalFilesDir(null);
        // The directory is null when external storage is unavailable, and listFiles gives null if
        // it cannot be listed. Either way the list stays empty.
        File[] files = mediaStorageDir == null ? null : mediaStorageDir.listFiles();
		
        for (int i = 0; files != null && i < files.length; i++) {
			// Inserting at index 0 reverses the order that listFiles returned.
			list.add(0, files[i].getName());
		}

		StableArrayAdapter adapter = new StableArrayAdapter(this, list);
		
		listview.setAdapter(adapter);

		// Gesture detection
		final GestureDetector gestureDetector = new GestureDetector(
				new MyGestureDetector());
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false when the detector does not consume the event lets the ListView
				// handle it, so scrolling still works.
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}
				return false;
			}
		};
		
		listview.setOnTouchListener(gestureListener);
		
	}
	
	public void onClick(View target) {
		switch (target.getId()) {
		case R.id.DeleteAll:
			// Any open row delete button is hidden before the confirmation dialog appears.
			if(DeleteButton_ != null) {
				DeleteButton_.setVisibility(View.GONE);
				DeleteButton_ = null;
			}
			AlertDialog.Builder ab=new AlertDialog.Builder(this);
			ab.setMessage(Html.fromHtml("<strong><font color=\"#ff0000\"> Confirm</font></strong><br><br>Are you sure ??"));
			ab.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        Log.d("MYAPP","DeleteAll - yes");
			        StableArrayAdapter adapter = (StableArrayAdapter)listview.getAdapter();
			   		File mediaStorageDir = getApplicationContext().getExternalFilesDir(null);
					// Each listed name is resolved against the directory and deleted, and then the
					// list is cleared in one step.
					for(String name : adapter.mList) {
						File f = new File(mediaStorageDir, name);
						System.out.println(f.getAbsolutePath());
						f.delete();  
					}
					adapter.mList.clear();
					adapter.notifyDataSetChanged();	
			        dialog.dismiss();
			    }
			});
			ab.setNegativeButton("Cancel", null);
			ab.show();
			break;

		case R.id.Cancel:
			Log.d("MYAPP","Cancel");
		    // RESULT_CANCELED tells the caller that no item was picked.
		    setResult(RESULT_CANCELED);
		    finish();
		    
		default:
			break;
		}
	}

	private Button DeleteButton_;
	
	public void showDeleteButton(boolean right, int pos) {

		// Get line view we are editing
		int firstPosition = listview.getFirstVisiblePosition() - listview.getHeaderViewsCount(); // This is the same as child #0
		int wantedChild = pos - firstPosition;

		// Say, first visible position is 8, you want position 10, wantedChild will now be 2
		// So that means your view is child #2 in the ViewGroup:
		if (wantedChild < 0 || wantedChild >= listview.getChildCount()) {
			return;
		}
		View wantedView = listview.getChildAt(wantedChild);
		TextView txtTitle = (TextView) wantedView.findViewById(R.id.label);
		Button btn=(Button)wantedView.findViewById(R.id.button);
		btn.setVisibility(View.VISIBLE);
		// Remembered so that the next onDown or DeleteAll hides it, keeping at most one button
		// visible.
		DeleteButton_ = btn;
		Log.d("MYAPP", "xxx " + txtTitle.getText().toString());		


	}
	
	 public void returnItem(ListAdapter adapter, int position) {
	    	// The adapter must be a StableArrayAdapter, because the name is read straight from its
	    	// list.
	    	String item = ((StableArrayAdapter)adapter).mList.get(position);
	    	Intent intent = new Intent();
	    	intent.putExtra("name", item);
	    	setResult(RESULT_OK, intent);
		    finish();
	    }

	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		
		/**
		 * Row under the finger at touch down, or -1 before any touch; a swipe acts only if it
		 * starts and ends on this row.
		 */
		private int downPosition = -1;

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int pos = listview.pointToPosition((int) e.getX(), (int) e.getY());
			myOnItemClick(pos);
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			int pos = listview.pointToPosition((int) e.getX(), (int) e.getY());
			showDeleteButton(true, pos);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Each new touch first hides any open delete button, so tapping elsewhere dismisses
			// it.
			if(DeleteButton_ != null) {
				DeleteButton_.setVisibility(View.GONE);
				DeleteButton_ = null;
			}
	    	downPosition = listview.pointToPosition((int) e.getX(), (int) e.getY());
	        return super.onDown(e);
	    }

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// right to left swipe
			if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH) {
				return false;
			} else if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
				// The row is found from the start x and the end y. At 320 dpi the swipe must cover
				// more than 240 px and move faster than 400 px/s horizontally.
				int pos = listview.pointToPosition((int) e1.getX(), (int) e2.getY());

				if (pos >= 0 && downPosition == pos) {
					showDeleteButton(false, pos);
				}

				return false;
			} else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
				int pos = listview.pointToPosition((int) e1.getX(), (int) e2.getY());

				if (pos >= 0 && downPosition == pos) {
					showDeleteButton(true, pos);
				}
				return false;
			}
			return false;
		}

	}

	private void myOnItemClick(int pos) {
		// Taps that land outside any row give -1 and are ignored.
		if (pos >= 0) {
			returnItem(listview.getAdapter(), pos);
		} 
	}

	/**
	 * Pixel thresholds computed in onCreate from 120, 250 and 200 dp; they stay 0 until then.
	 */
	private int REL_SWIPE_MIN_DISTANCE;
	private int REL_SWIPE_MAX_OFF_PATH;
	private int REL_SWIPE_THRESHOLD_VELOCITY;
}

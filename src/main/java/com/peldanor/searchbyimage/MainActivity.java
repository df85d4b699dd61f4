/*
 * Keeps a camera preview running and shows the last captured or picked picture. onCreate opens the
 * camera for a CameraPreview placed in the Preview frame. onPause releases both and nulls camera_,
 * which tells onResume to reopen the camera and reattach it to the same preview. Capture hands off
 * to the preview, which calls back OnCaptured with the saved file; History starts HistoryActivity
 * and decodes the file named in its result.
 */
package com.peldanor.searchbyimage;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the camera preview and the last captured or picked picture. Capture saves the next
 * preview frame, History picks a saved picture.
 */
public class MainActivity extends ActionBarActivity {
	private Camera camera_;
	private CameraPreview preview_;
	private ImageView picture_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		picture_ = (ImageView) findViewById(R.id.Picture);
		// Left set so that the onResume which follows onCreate skips its reopen branch.
		camera_ = Camera.open();
		preview_ = new CameraPreview(this, camera_);
		((FrameLayout) findViewById(R.id.Preview)).addView(preview_);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera and the preview's surface callback were released in onPause, so both are set
		// up again.
		if (camera_ == null) {
			camera_ = Camera.open();
			preview_.getHolder().addCallback(preview_);
			preview_.setCamera(camera_);
			preview_.refreshCamera(camera_);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		preview_.Release();
		camera_.release();
		camera_ = null;
	}

	public void onClick(View target) {
		switch (target.getId()) {
		case R.id.Capture:
			Log.d("MYAPP","Capture");
			// Any orientation other than portrait, including an undefined one, gives an angle of
			// 0.
			boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			preview_.SetAngle(portrait ? 90 : 0);
			preview_.Capture();
			break;

		case R.id.History:
			startActivityForResult(new Intent(this, HistoryActivity.class), 0);
			break;

		default:
			break;
		}
	}

	/**
	 * Called by CameraPreview with the saved picture. The preview was stopped for the capture and
	 * is started again for the next one.
	 */
	public void OnCaptured(File f) {
		// A file that cannot be decoded yields null, which clears the picture.
		picture_.setImageBitmap(BitmapFactory.decodeFile(f.getPath()));
		preview_.startPreview();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// The name is resolved against the same external files directory that HistoryActivity
			// lists. Data is read only on RESULT_OK, since a canceled result may carry none.
			File f = new File(getExternalFilesDir(null), data.getStringExtra("name"));
			picture_.setImageBitmap(BitmapFactory.decodeFile(f.getPath()));
		}
	}
}

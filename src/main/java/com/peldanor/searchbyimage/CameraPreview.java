/*
 * Shows a camera preview on a SurfaceView and, when asked, saves the next preview frame as a
 * rotated JPEG in the app's external files directory, then passes that file to MainActivity. The
 * surface callbacks drive the preview: surfaceCreated starts it, and surfaceChanged stops it and
 * restarts it with the current camera. Capture only raises a flag, and onPreviewFrame acts on that
 * flag with the rotation that SetAngle last set. Release detaches both the frame callback and the
 * surface callback.
 */
package com.peldanor.searchbyimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private SurfaceHolder mHolder;
    private Camera mCamera;
    protected MainActivity mainActivity_;
    /**
     * Set by Capture and cleared by the first onPreviewFrame that sees it, so each Capture saves
     * at most one frame.
     */
    private boolean GetPreviewImage_;
    /**
     * Degrees passed to Matrix.postRotate for the saved frame; the default 0 leaves it as
     * captured.
     */
    private int Angle_;

    public void SetAngle(int angle) {
    	Angle_ = angle;
    }
    
    public void Capture() {
    	GetPreviewImage_ = true;
    }
    
    public CameraPreview(Context context, Camera camera) {
        super(context);
        Log.d("MYAPP","CameraPreview");
        
        mCamera = camera;

        mHolder = getHolder();
        mHolder.addCallback(this);
        
        // deprecated setting
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);        
        
        // The cast throws ClassCastException unless the view is built with a MainActivity as its
        // context.
        mainActivity_ = (MainActivity) context;
    }
    
    public void Release() {
		mCamera.setPreviewCallback(null);
		mHolder.removeCallback(this);
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        Log.d("MYAPP","surfaceCreated");
        startPreview();
    }
    
	public void stopPreview() {
		Log.d("MYAPP","stopPreview");
	    try {
	        mCamera.stopPreview();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

    public void startPreview() {
		Log.d("MYAPP","startPreview");
		
	    try {
	        // The display must be set before startPreview. The frame callback is registered again
	        // on every start, so frames keep arriving after a restart; any exception is only
	        // printed.
	        mCamera.setPreviewDisplay(mHolder);
		    mCamera.setPreviewCallback(this);
	        mCamera.startPreview();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
    
	public void refreshCamera(Camera camera) {
		Log.d("MYAPP","refreshCamera");
		
	    // With no surface, setPreviewDisplay would have nothing to draw on, so the restart is
	    // skipped.
	    if (mHolder.getSurface() == null) {
	      // preview surface does not exist
	      return;
	    }
	    // restart the preview with the given camera
	    stopPreview();
	    setCamera(camera);
	    startPreview();
	  }
	
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d("MYAPP","surfaceChanged");
        // Passes the same camera, so this just restarts the preview after a size or format change.
        refreshCamera(mCamera);
    }

    public void setCamera(Camera camera) {
    	Log.d("MYAPP","setCamera");
		mCamera = camera;
	}
    
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("MYAPP","surfaceDestroyed");
    }

        
    public void onPreviewFrame(byte[] data, Camera camera) {
        if(GetPreviewImage_) {
        	// Cleared before any work, so later frames pass straight through even if saving fails.
        	GetPreviewImage_ = false;
            File mediaStorageDir = mainActivity_.getExternalFilesDir(null);
            // With external storage unavailable there is nowhere to save, so the frame is dropped.
            if (mediaStorageDir == null) {
            	return;
            }
            // The name has one-second resolution, so two captures within the same second write to
            // the same path.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String filename = mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg";
    		File pictureFile = new File(filename);
    		try{
    	         Camera.Parameters parameters = camera.getParameters();
    	         Camera.Size size = parameters.getPreviewSize();
    	         Log.d("MYAPP","saved - w: " + size.width + ", h: " + size.height + ", r: "+ getResources().getConfiguration().orientation);
    	         // YuvImage wraps the raw preview bytes using the camera's preview format and
    	         // size; a null strides array means default row strides, and JPEG output supports
    	         // only NV21 or YUY2.
    	         YuvImage image = new YuvImage(data, parameters.getPreviewFormat(), size.width, size.height, null);

    	         FileOutputStream filecon = new FileOutputStream(pictureFile);
    	         image.compressToJpeg(
    	               new Rect(0, 0, image.getWidth(), image.getHeight()), 90, 
    	      filecon);

    	         // The preview stays stopped after this frame; this method does not restart it.
    	         camera.stopPreview();

    			filecon.flush();
    			filecon.close();
    			
    	         // rotate the saved frame and overwrite the file
    	         Bitmap bmp = BitmapFactory.decodeFile(filename);
                 Matrix matrix = new Matrix();

                 matrix.postRotate(Angle_);
                 bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                                         matrix, true);
                 // A failure writing the rotated image is only printed, and OnCaptured still runs
                 // with the file as it stands.
                 try {                    
                    FileOutputStream fOut = new FileOutputStream(filename);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                    fOut.flush();
                    fOut.close();

                }catch (FileNotFoundException e) {
                    e.printStackTrace();

                } catch (IOException e) {
                    e.printStackTrace();

                }
                mainActivity_.OnCaptured(pictureFile);
    	      }
    	      catch(IOException e){
    	         e.printStackTrace();
    	      }
        }
    }

}

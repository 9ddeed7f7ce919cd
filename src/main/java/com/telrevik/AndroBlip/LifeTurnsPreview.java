/*
 * A SurfaceView that owns the camera for the LifeTurns screen. Because it registers itself as the
 * holder callback, the camera is opened in surfaceCreated, configured and started in
 * surfaceChanged, and stopped and released in surfaceDestroyed. surfaceChanged also builds the
 * rest of the screen: the LifeTurnsView overlay with an aspect factor, an options panel whose
 * shutter button calls LifeTurns.onClick, a pose picker dialog that redraws the window with the
 * chosen pose, and an info dialog. The context is cast to LifeTurns throughout, so it must be one.
 */
package com.telrevik.AndroBlip;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

class LifeTurnsPreview extends SurfaceView implements SurfaceHolder.Callback {
	Camera mCamera;
	SurfaceHolder mHolder;
	Context context;

	public Typeface georgiaTypeFace;

	/** Which type of window to draw */
	int mode; 

	public LifeTurnsPreview(Context context, int mode) {
		super(context);
		this.context = context;
	    this.mode = mode;	// this constructor is only called with mode 0!!!!

	    // The typeface is taken from the activity, which requires the context to be a LifeTurns.
	    this.georgiaTypeFace =((LifeTurns)context).georgiaTypeFace;
	       
		// Install a SurfaceHolder.Callback so we get 
		// "notified" when the underlying surface 
		//	is created and destroyed.
	    
		this.holderCreation();
	}
	
	
	public void holderCreation() {
		
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Push buffers are the surface type the camera preview needs on older Android versions.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		

		
	}

	

	public void surfaceCreated(SurfaceHolder holder) {

		// The Surface has been created, acquire the camera and tell it where
		//	to draw.

		mCamera = Camera.open();
		try {
           mCamera.setPreviewDisplay(holder);
       } catch (IOException exception) {
           // If the preview display cannot be set, the camera is released at once and mCamera
           // stays null.
           mCamera.release();
           mCamera = null;
       }
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Surface will be destroyed when we return, so stop the preview.
		// Because the CameraDevice object is not a shared resource, it's very
		// important to release it when the activity is paused.

		mCamera.stopPreview();
		
		mCamera.release();
		mCamera = null;
		
	}


	/**
	 * Runs after the surface exists and has a size. It adds the overlay and the options panel on
	 * top of the activity, then starts the preview.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		
		LifeTurns lt = (LifeTurns)this.context;		
		Camera.Parameters parameters = mCamera.getParameters();
		
		int picH = parameters.getPictureSize().height;
		int picW = parameters.getPictureSize().width;
		int preH = parameters.getPreviewSize().height;
		int preW = parameters.getPreviewSize().width;
		// Compensate for possible difference in aspect ratio
		float scale = (float)(picH*preW)/(picW*preH); 
		
        // The overlay reads lt.pose now, so it shows the pose stored by the latest drawWindow
        // call.
        LifeTurnsView	lt1	=	new	LifeTurnsView(lt,	lt.pose, lt.camH, AndroBlipActivity.wPix, scale);
        lt1.mode = this.mode;
       	lt.addContentView(lt1,	new	ViewGroup.LayoutParams	(
       			ViewGroup.LayoutParams.WRAP_CONTENT, 
       			ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout myLinear= (LinearLayout) View.inflate(lt, R.layout.lifeturns_options, null);

		TextView title = (TextView)myLinear.findViewById(R.id.lifeturns_title);
		title.setTypeface(georgiaTypeFace);

		TextView poseText = (TextView)myLinear.findViewById(R.id.lifeturns_spinnerlabel);
		poseText.setTypeface(georgiaTypeFace);

		Button mBut = (Button)myLinear.findViewById(R.id.lifeturns_makeitso);
		mBut.setTypeface(georgiaTypeFace);
		// The shutter button goes to the activity's onClick, which reads the LifeTurns from this
		// view's context.
		mBut.setOnClickListener(lt);

		Button poseBut = (Button)myLinear.findViewById(R.id.lifeturns_poses);
		poseBut.setTypeface(georgiaTypeFace);
		// The label shows the current pose number, for example "Pose 3".
		poseBut.setText("Pose "+lt.pose);
		poseBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final LifeTurns lpt = (LifeTurns)v.getContext();
				final Dialog dialog = new Dialog(lpt, R.style.dialogGreyBackground);

				LinearLayout posesLayout = (LinearLayout)View.inflate(lpt, R.layout.lifeturns_poses, null);
				posesLayout.setPadding(0, 0, 0, 10);
				
				// Each of the eight images calls drawWindow with its own pose number 1 to 8. That
				// rebuilds the preview, releasing this camera and opening it again, and then the
				// dialog is cancelled.
				ImageView pose1 = (ImageView)posesLayout.findViewById(R.id.lifeturns_pose1);
				Drawable poseD = lpt.getResources().getDrawable(R.drawable.one_pose);
				pose1.setImageDrawable(poseD);
				pose1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((LifeTurns)v.getContext()).drawWindow(LifeTurnsView.LTCAMPREVIEW,1);
						dialog.cancel();
					}
				});

				ImageView pose2 = (ImageView)posesLayout.findViewById(R.id.lifeturns_pose2);
				poseD = lpt.getResources().getDrawable(R.drawable.two_pose);
				pose2.setImageDrawable(poseD);
				pose2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((LifeTurns)v.getContext()).drawWindow(LifeTurnsView.LTCAMPREVIEW,2);
						dialog.cancel();
					}
				});			

				ImageView pose3 = (ImageView)posesLayout.findViewById(R.id.lifeturns_pose3);
				poseD = lpt.getResources().getDrawable(R.drawable.three_pose);
				pose3.setImageDrawable(poseD);
				pose3.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((LifeTurns)v.getContext()).drawWindow(LifeTurnsView.LTCAMPREVIEW,3);
						dialog.cancel();
					}
				});			

				ImageView pose4 = (ImageView)posesLayout.findViewById(R.id.lifeturns_pose4);
				poseD = lpt.getResources().getDrawable(R.drawable.four_pose);
				pose4.setImageDrawable(poseD);
				pose4.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((LifeTurns)v.getContext()).drawWindow(LifeTurnsView.LTCAMPREVIEW,4);
						dialog.cancel();
					}
				});			

				ImageView pose5 = (ImageView)posesLayout.findViewById(R.id.lifeturns_pose5);
				poseD = lpt.getResources().getDrawable(R.drawable.five_pose);
				pose5.setImageDrawable(poseD);
				pose5.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((LifeTurns)v.getContext()).drawWindow(LifeTurnsView.LTCAMPREVIEW,5);
						dialog.cancel();
					}
				});			

				ImageView pose6 = (ImageView)posesLayout.findViewById(R.id.lifeturns_pose6);
				poseD = lpt.getResources().getDrawable(R.drawable.six_pose);
				pose6.setImageDrawable(poseD);
				pose6.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((LifeTurns)v.getContext()).drawWindow(LifeTurnsView.LTCAMPREVIEW,6);
						dialog.cancel();
					}
				});			

				ImageView pose7 = (ImageView)posesLayout.findViewById(R.id.lifeturns_pose7);
				poseD = lpt.getResources().getDrawable(R.drawable.seven_pose);
				pose7.setImageDrawable(poseD);
				pose7.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((LifeTurns)v.getContext()).drawWindow(LifeTurnsView.LTCAMPREVIEW,7);
						dialog.cancel();
					}
				});			

				ImageView pose8 = (ImageView)posesLayout.findViewById(R.id.lifeturns_pose8);
				poseD = lpt.getResources().getDrawable(R.drawable.eight_pose);
				pose8.setImageDrawable(poseD);
				pose8.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((LifeTurns)v.getContext()).drawWindow(LifeTurnsView.LTCAMPREVIEW,8);
						dialog.cancel();
					}
				});			


		
				dialog.addContentView(posesLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				dialog.setTitle("life.turns.poses"); 
				// The dialog closes on the back key or on a touch outside it, and the pose stays
				// unchanged.
				dialog.setCanceledOnTouchOutside(true);
				dialog.setCancelable(true);
				dialog.show();

			}


		});

		
		TextView infoB = (TextView)myLinear.findViewById(R.id.lifeturns_info);
		infoB.setTypeface(georgiaTypeFace);
		infoB.setFocusable(true);

		infoB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final LifeTurns lpt = (LifeTurns)v.getContext();
				final Dialog dialog = new Dialog(lpt, R.style.dialogGreyBackground);

				TextView infoText = new TextView(lpt);
				// The text says that the saved image is the uncropped shot, that the upload date
				// comes from the phone's date, and that autofocus can be turned off in the
				// settings.
				infoText.setText("All life.turns shots will be saved in the default camera dir, sadly without date; they'll be in the bottom. This will be the uncropped shot." +
						"\n\n" +
						"When you upload trough the AndroBlip life.turns extension you upload a shot you just made, so you can't select the date. Make sure your phonedate is up-to-date!" +
						"\n\n" +
						"You can turn autofocus off in the settings.");
				infoText.setPadding(15, 0, 15, 15);
				infoText.setTypeface(LifeTurnsPreview.this.georgiaTypeFace);				

				dialog.addContentView(infoText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				dialog.setTitle("life.turns.info"); 
				dialog.setCanceledOnTouchOutside(true);
				dialog.setCancelable(true);
				dialog.show();

			}


		});
		

		
		lt.addContentView(myLinear, new ViewGroup.LayoutParams (
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		

		// The parameters are written back as they were read, and the preview starts only after the
		// overlay and panel have been added.
		mCamera.setParameters(parameters);
		mCamera.startPreview();
	}
}

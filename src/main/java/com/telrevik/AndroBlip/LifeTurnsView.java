/*
 * Draws one of eight pose drawables as an overlay the width of the camera image, choosing it once
 * in the constructor from the pose number. On each draw it then fills the strip between the camera
 * width and the screen width with grey. The mode field is read at draw time and decides how the
 * drawable is sized. In camera preview mode it is stretched vertically by the preview scale;
 * otherwise it is drawn as a cW by cW square.
 */
package com.telrevik.AndroBlip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

/**
 * This {@link View} draws the pose drawable for the chosen pose, either
 * scaled over the camera preview or over the picture just taken, and fills
 * the rest of the screen width with grey.
 */
class LifeTurnsView extends View {

	int mPose;
	int cW;
	int sW;
	Drawable d;
	public static final int LTCAMPREVIEW = 0;
	public static final int LTPICTUREPREVIEW = 1;
	int mode = LTCAMPREVIEW;
	float scale;

	public LifeTurnsView(Context context, int pose, int camWidth, int screenWidth, float scale) {
		super(context);
		cW = camWidth;
		sW = screenWidth;
		mPose = pose;
		this.scale = scale;

		// Pose numbers 1 to 8 map to the drawables one to eight; any other value, including 0 or a
		// negative number, falls back to one.
		switch (mPose) {
		case (1):
			d = context.getResources().getDrawable(R.drawable.one);
			break;
		case (2):
			d = context.getResources().getDrawable(R.drawable.two);
			break;
		case (3):
			d = context.getResources().getDrawable(R.drawable.three);
			break;
		case (4):
			d = context.getResources().getDrawable(R.drawable.four);
			break;
		case (5):
			d = context.getResources().getDrawable(R.drawable.five);
			break;
		case (6):
			d = context.getResources().getDrawable(R.drawable.six);
			break;
		case (7):
			d = context.getResources().getDrawable(R.drawable.seven);
			break;
		case (8):
			d = context.getResources().getDrawable(R.drawable.eight);
			break;
		default:
			d = context.getResources().getDrawable(R.drawable.one);
			break;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		switch (mode) {
		case (LTPICTUREPREVIEW):
			d.setAlpha(255);
			d.setBounds(new Rect(0, 0, cW, cW));
			d.draw(canvas);

			Paint filler = new Paint();
			filler.setStyle(Paint.Style.FILL);
			filler.setColor(Color.parseColor("#666666"));
			canvas.drawRect(new Rect(cW, 0, sW, cW), filler);
			break;
		case (LTCAMPREVIEW):
			// s is half of the extra height that the scale adds, so the drawable stays vertically
			// centred. With cW 480 and scale 1.5, s is 120 and the bounds run from -120 to 600, a
			// height of 720.
			int s = (int) (0.5 * (scale - 1) * cW);
			d.setAlpha(255);
			d.setBounds(new Rect(0, -1 * s, cW, cW + s));
			d.draw(canvas);
		
			Log.e("ablip", "cW: " + cW + "scale: " + scale + "scaleDiff: " + s);

			Paint scrapFiller = new Paint();
			scrapFiller.setStyle(Paint.Style.FILL);
			scrapFiller.setColor(Color.parseColor("#666666"));
			canvas.drawRect(new Rect(cW, 0, sW, cW), scrapFiller);
			break;
		default:
			break;
		}

		super.onDraw(canvas);
	}

}

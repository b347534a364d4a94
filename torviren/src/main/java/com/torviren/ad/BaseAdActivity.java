/*
 * Hosts a full-screen interstitial ad screen whose content a subclass supplies. onCreate reads the
 * ad from the launching intent and dismisses at once if the ad is missing, is not OK, has no media
 * files, or anything throws. Otherwise it builds a FrameLayout: the subclass fills it through
 * setUpView, the base adds a hidden close button top-right and an icon bottom-right, and the
 * subclass wires addCloseListener before the layout becomes the content view. Images load from the
 * app's assets first and fall back to the class path. When run, showClose makes the hidden close
 * button visible.
 */
package com.torviren.ad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.utils.Utils;

import java.io.InputStream;

public abstract class BaseAdActivity extends Activity {

	private static final float CLOSE_BUTTON_SIZE_HEIGHT_WIDTH = 30;
	private static final float CLOSE_BUTTON_MARGIN = 10;
	private static final float ICON_HEIGHT_SIZE_DP = 20;
	private static final float ICON_WIDTH_SIZE_DP = 126;
	private static final float ICON_MARGIN = 5;

	protected Handler handler = new Handler();
	protected int videoDuration, firstQuartile, secondQuartile, thirdQuartile;
	protected BFIOInterstitalAd ad;
	protected ImageView closeButton;
	private FrameLayout mLayout;
	protected float scale;

	/**
	 * The back key does nothing while this screen is shown.
	 */
	public void onBackPressed() {

	}

	
	/**
	 * Needs setupViews to have run first, because closeButton is null until
	 * showInterstitialCloseButton creates it.
	 */
	protected Runnable showClose = new Runnable() {

		@Override
		public void run() {
			closeButton.setVisibility(View.VISIBLE);

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Density converts the dp constants to pixels in the layout methods.
		scale = metrics.density;
		// Window features must be requested before setContentView, which setupViews calls later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		try {
			ad = (BFIOInterstitalAd) getIntent().getSerializableExtra(
					BFIOInterstitial.AD_INTENT);
			if (ad == null || ad.getResult() == null
					|| ad.getResult() != BFIOInterstitalAd.ResultType.OK
					|| ad.getMediaFiles().isEmpty()) {
				// Returning here keeps setupViews from building views for a screen that is being
				// dismissed.
				dismiss();
				return;
			}
			setupViews();
		} catch (Exception e) {
			dismiss();
		}

	}

	private void setupViews() {
		mLayout = new FrameLayout(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		// The subclass content is added first so that the close button and icon, added after it,
		// draw on top in the FrameLayout.
		setUpView(mLayout);
		showInterstitialCloseButton();
		showICON();
		// Runs after showInterstitialCloseButton so that closeButton already exists when the
		// subclass attaches its listener.
		addCloseListener();
		setContentView(mLayout);

	}

	public abstract void addCloseListener();
	public abstract void setUpView(FrameLayout mLayout);
	public abstract void dismiss();
	
	protected void showInterstitialCloseButton() {
		// The button and its drawables are built only once and reused on later calls.
		if (closeButton == null) {
			StateListDrawable states = new StateListDrawable();
			// The negated attribute matches the not-pressed state, so the button shows one image
			// normally and the other while pressed.
			states.addState(new int[] { -android.R.attr.state_pressed },
					getDrawableFromClassPath("closeButton.png"));
			states.addState(new int[] { android.R.attr.state_pressed },
					getDrawableFromClassPath("closeButtonPressed.png"));
			closeButton = new ImageView(this);
			closeButton.setBackgroundDrawable(states);
		}
		// For example, at density 2.0 the button is 60 by 60 pixels with 20-pixel margins.
		int buttonHeight = ((int) (CLOSE_BUTTON_SIZE_HEIGHT_WIDTH * scale));
		int margin = ((int) (CLOSE_BUTTON_MARGIN * scale));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				buttonHeight, buttonHeight);
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		params.setMargins(margin, margin, margin, margin);
		// The button starts hidden and appears only when showClose runs.
		closeButton.setVisibility(View.GONE);
		// Removing first lets repeated calls re-add the button without it already having a parent
		// in this layout.
		mLayout.removeView(closeButton);
		mLayout.addView(closeButton, params);

	}

	protected void showICON() {
		ImageView icon = new ImageView(this);
		icon.setImageBitmap(getBitmapFromClassPath("icon.png"));
		// At density 1.5 the icon is 189 by 30 pixels with a 7-pixel margin, since the int cast
		// truncates 7.5.
		int iconHeight = ((int) (ICON_HEIGHT_SIZE_DP * scale));
		int iconWidth = ((int) (ICON_WIDTH_SIZE_DP * scale));
		int margin = ((int) (ICON_MARGIN * scale));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				iconWidth, iconHeight);
		params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		params.setMargins(margin, margin, margin, margin);
		mLayout.removeView(icon);
		mLayout.addView(icon, params);

	}

	/**
	 * Returns null when the file is found in neither the assets nor the class path.
	 */
	private Drawable getDrawableFromClassPath(String file) {
		InputStream is = null;
		BitmapDrawable bmp = null;
		is = loadFromAssets(file);
		if (is == null) {
			is = BaseAdActivity.class.getClassLoader().getResourceAsStream(file);
			if (is != null) {
				Bitmap mBitmap = BitmapFactory.decodeStream(is);
				bmp = new BitmapDrawable(mBitmap);
			}
		} else {
			Bitmap mBitmap = BitmapFactory.decodeStream(is);
			bmp = new BitmapDrawable(mBitmap);
		}
		// Closes the stream after decoding on both paths.
		Utils.closeQuietly(is);
		return bmp;
	}

	private InputStream loadFromAssets(String file) {
		InputStream ims = null;
		try {
			// A missing asset throws here, and returning null then tells the callers to try the
			// class path.
			ims = getAssets().open(file);
		} catch (Exception e) {
			ims = null;
		}
		return ims;
	}

	private Bitmap getBitmapFromClassPath(String file) {
		InputStream is = null;
		Bitmap bmp = null;
		is = loadFromAssets(file);
		if (is == null) {
			is = BaseAdActivity.class.getClassLoader().getResourceAsStream(file);
			if (is != null) {
				bmp = BitmapFactory.decodeStream(is);
			}
		} else {
			bmp = BitmapFactory.decodeStream(is);
		}
		Utils.closeQuietly(is);
		return bmp;
	}

	@Override
	protected void onDestroy() {
		// mLayout is null when onCreate dismissed before setupViews ran.
		if (mLayout != null)
			mLayout.removeAllViews();
		super.onDestroy();
	}

}

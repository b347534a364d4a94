package com.torviren.ad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.utils.Utils;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base for full-screen ad activities. Subclasses build the ad views. This class reads the ad from
 * the launching intent, sizes the close button and icon from dp, and sends every setup failure to
 * dismiss().
 */
public abstract class BaseAdActivity extends Activity{
	
	protected int videoDuration;
	protected int firstQuartile;
	protected int secondQuartile;
	protected int thirdQuartile;
	
	protected BFIOInterstitalAd ad;
	
	/**
	 * The sizes and margins below are in dp and are multiplied by scale to get pixels. For
	 * example, 30 dp at density 2.0 gives a 60 px close button.
	 */
	protected static final float CLOSE_BUTTON_SIZE_HEIGHT_WIDTH = 30;
	protected static final float CLOSE_BUTTON_MARGIN = 10;
	protected static float ACTION_HEIGHT_SIZE_DP = 40;
	protected static float ACTION_WIDTH_SIZE_DP = 40;
	protected static float ICON_HEIGHT_SIZE_DP = 20;
	protected static float ICON_WIDTH_SIZE_DP = 126;
	protected static float ICON_MARGIN = 5;
	protected static float ACTION_MARGIN = 8;
	protected static float BOTTOM_CONTAINER_PADDING = 2;
	/**
	 * Pixels per dp. It stays 0 until onCreate sets it, so any view sized before then gets 0 px.
	 */
	protected float scale;
	
	protected int displayWidth = 0;
	public int displayHeight = 0;
	protected int displayOrientation = 0;
	
	protected Handler handler = new Handler();
	protected ImageView closeButton;
	/**
	 * Only showClose sets this to true, so subclasses can check whether the button has been
	 * revealed.
	 */
	protected boolean closeButtonVisibility = false;
	protected FrameLayout mLayout;
	protected FrameLayout secondLayout;
	
	//******* ABSTRACT METHODS ********//
	public abstract void setUpView(FrameLayout layout);
	public abstract void setUpViewInteractive(FrameLayout layout);
	public abstract void addCloseListener();
	public abstract void buildBottomLayout();
	public abstract void dismiss();
	
	//Overridden empty so the back button doesn't dismiss and destroy our activity and ad.
	@Override
	public void onBackPressed(){
	}
	
	/**
	 * The values are cached in fields and change only when this method runs again.
	 */
	protected void loadDisplay() {
		//Let's detect our screen width and height.
		@SuppressWarnings("deprecation")
		Display display = getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		displayOrientation = display.getOrientation();
	}
	
	//Here we setup the activity view.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//We need to take care of the orientation of our screen first.
		loadDisplay();
		scale = getResources().getDisplayMetrics().density;
		
		//Now setting up our window display
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must come before setContentView, so window setup has to precede the
		// view setup below.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		try{
			// The ad arrives serialized under this extra key. A missing extra gives null, which
			// takes the dismiss branch.
			ad = (BFIOInterstitalAd)getIntent().getSerializableExtra(BFIOInterstitial.AD_INTENT);
		
			// Dismiss unless the ad has an OK result and at least one media file. The null checks
			// come first so the later calls cannot throw.
			if(ad == null || ad.getResult() == null || ad.getResult() != BFIOInterstitalAd.ResultType.OK || ad.getMediaFiles().isEmpty()){
				dismiss();
			}else{
				
				//We need to setup our views, based on if we have an interactive ad, or normal ad.
				if(!ad.isInteractive())
					setupViews();
				else
					setupViewsInteractive();
			}
		}catch(Exception e){
			//Safety net in case we get weird behaviours in our views, memory issues etc.
			dismiss();
		}
	}
	
	/**
	 * Order matters here. setUpView fills mLayout first, so the close button and icon added
	 * afterwards are drawn above the ad content.
	 */
	private void setupViews(){
		//Setting up main layout.
		mLayout = new FrameLayout(this);
		
		//Setup our root layout.
		setUpView(mLayout);
		
		//Show Interstitial close button
		showInterstitialCloseButton();
		
		//Show ICON layer
		showICON();
		
		//Call close listener to our close button
		addCloseListener();
		
		//Set content view
		setContentView(mLayout);
	}
	
	/**
	 * In the interactive variant there is no icon layer. secondLayout is created before the
	 * subclass callbacks that may use it.
	 */
	private void setupViewsInteractive(){
		//Setting up main layout.
		mLayout = new FrameLayout(this);
		secondLayout = new FrameLayout(this);
		
		setUpViewInteractive(mLayout);
		
		//Show Interstitial close button
		showInterstitialCloseButton();
		
		buildBottomLayout();
		
		//Call close listener to our close button
		addCloseListener();
		
		//Set content view
		setContentView(mLayout);
	}
	
	/**
	 * The close button is built once and reused. Each call re-adds it at the top right of mLayout,
	 * hidden until showClose runs.
	 */
	protected void showInterstitialCloseButton() {
		if(closeButton == null){
			StateListDrawable states = new StateListDrawable();
			
			try{
				if(Build.MODEL.equalsIgnoreCase("nexus player")) {
					states.addState(new int[] {-android.R.attr.state_pressed}, getDrawableFromClassPath("android_tv_close.jpg"));
					states.addState(new int[] {android.R.attr.state_pressed}, getDrawableFromClassPath("android_tv_close_pressed.jpg"));
				}else if(Build.MODEL.equalsIgnoreCase("AFTB")) { //Detecting Amazon Fire TV.
					states.addState(new int[] {-android.R.attr.state_pressed}, getDrawableFromClassPath("fire_tv_close.jpg"));
					states.addState(new int[] {android.R.attr.state_pressed}, getDrawableFromClassPath("fire_tv_close_pressed.jpg"));
				}else{
					states.addState(new int[] {-android.R.attr.state_pressed}, getDrawableFromClassPath("closeButton.png"));
					states.addState(new int[] {android.R.attr.state_pressed}, getDrawableFromClassPath("closeButtonPressed.png"));
				}
			}catch(Exception e){
				// getDrawableFromClassPath returns null when an image is not found, so a state may
				// have no drawable.
				states.addState(new int[] {-android.R.attr.state_pressed}, getDrawableFromClassPath("closeButton.png"));
				states.addState(new int[] {android.R.attr.state_pressed}, getDrawableFromClassPath("closeButtonPressed.png"));
			}
			
			closeButton = new ImageView(this);
			closeButton.setBackgroundDrawable(states);
		}

		int buttonSize = (int)(CLOSE_BUTTON_SIZE_HEIGHT_WIDTH * scale);
		int margin = (int)(CLOSE_BUTTON_MARGIN * scale);
		
		FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		buttonLayout.gravity = Gravity.TOP | Gravity.RIGHT;
		buttonLayout.setMargins(margin, margin, margin, margin);
		closeButton.setVisibility(View.GONE);
		
		// Removing it first lets a repeated call on the same mLayout succeed, because addView
		// throws IllegalStateException for a child that already has a parent.
		mLayout.removeView(closeButton);
		mLayout.addView(closeButton, buttonLayout);
	}
	
	protected void showICON(){
		//Creates our ICON button and layer.
		ImageView icon = new ImageView(this);
		// If icon.png is found in neither location, the bitmap is null and the view shows nothing.
		icon.setImageBitmap(getBitmapFromClassPath("icon.png"));
		
		int height = (int) (ICON_HEIGHT_SIZE_DP * scale);
		int width = (int) (ICON_WIDTH_SIZE_DP * scale);
		int margin = (int) (ICON_MARGIN * scale);

		FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(width,height);
		buttonLayout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		buttonLayout.setMargins(margin, margin, margin, margin);
		mLayout.removeView(icon);
		mLayout.addView(icon, buttonLayout);
	}
	
	/**
	 * closeButton must already exist, so showInterstitialCloseButton has to run before this is
	 * posted.
	 */
	protected Runnable showClose = new Runnable() {
		@Override
		public void run() {
			closeButtonVisibility = true;
			closeButton.setVisibility(View.VISIBLE);
		}
	};
	
	//Returns a Drawable object from jar or assets files
	protected Drawable getDrawableFromClassPath(String name) {

        BitmapDrawable result = null;
        //Try to load from assets
        InputStream is = loadFromAssets(name);
        if (is == null) {
            //Try to load from the jar using the classloader
            is = BaseAdActivity.class.getClassLoader().getResourceAsStream(name);
            if (is != null) {
                Bitmap bmp = BitmapFactory.decodeStream(is);
                result = new BitmapDrawable(bmp);
            }
        } else {
            Bitmap bmp = BitmapFactory.decodeStream(is);
            result = new BitmapDrawable(bmp);
        }
        Utils.closeQuietly(is);
        return result;
    }
	
	/**
	 * Any failure to open the asset, including a missing file, becomes null, so callers fall
	 * through to the classpath.
	 */
	private InputStream loadFromAssets(String name) {
        InputStream ims = null;
        try {
            ims = getAssets().open(name);            
        } catch (Exception e) {
            ims = null;
        }
        return ims;
    }
	
	/**
	 * Uses the same lookup order as getDrawableFromClassPath. Returns null if the file is not
	 * found or cannot be decoded.
	 */
	protected Bitmap getBitmapFromClassPath(String name) {

        Bitmap result = null;
        //Try to load from assets
        InputStream is = loadFromAssets(name);
        if (is == null) {
            //Try to load from the jar using the classloader
            is = BaseAdActivity.class.getClassLoader().getResourceAsStream(name);
            if (is != null) {
                result = BitmapFactory.decodeStream(is);
            }
        } else {
            result = BitmapFactory.decodeStream(is);
        }
        Utils.closeQuietly(is);
        return result;
    }
	
	@Override
	protected void onDestroy(){
		// mLayout is null when onCreate dismissed before any views were built.
		if(mLayout != null)
			mLayout.removeAllViews();
		
		super.onDestroy();
	}
	
	/**
	 * Generate a value suitable for use in View#setId(int).
	 * This value will not collide with ID values generated at build time by aapt for R.id.
	 *
	 * @return a generated ID value
	 */
	protected final static AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	/**
	 * Returns values from 1 to 0x00FFFFFF. After 0x00FFFFFF is handed out, the next result is 1
	 * again.
	 */
	protected int generateViewId() {
	    for (;;) {
	        final int result = sNextGeneratedId.get();
	        // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
	        int newValue = result + 1;
	        if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
	        // If another thread moved the counter between get and compareAndSet, loop and retry.
	        if (sNextGeneratedId.compareAndSet(result, newValue)) {
	            return result;
	        }
	    }
	}
}

/*
 * Shows an in-feed ad full screen in a dialog, playing it in a fresh VideoViewInFeed over a black
 * backdrop. The new player reports back through the OnDialogCloseListner callbacks, and the
 * dismiss listener then decides whether the inline player passed to the constructor resumes
 * playback.
 */
package com.torviren.ad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

public class InFeedFullScreenDialog extends Dialog implements OnDialogCloseListner{

	Context context;
	private VideoViewInFeed videoViewInFeed;
	private BFIOInFeed ad;
	/**
	 * Holds this dialog so the anonymous dismiss listener can reach the inline player field.
	 */
	private InFeedFullScreenDialog instance;

	public InFeedFullScreenDialog(Context context, BFIOInFeed ad, VideoViewInFeed videoViewInFeed) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.context = context;
		this.videoViewInFeed = videoViewInFeed;
		this.ad = ad;
		instance = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Layout to wrap video and text view
		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundColor(Color.BLACK);

		// This local player is separate from the inline videoViewInFeed field, which is only
		// touched again when the dialog is dismissed.
		VideoViewInFeed videoViewInFeed = new VideoViewInFeed(context, true);
		videoViewInFeed.setExitFullScreenListner(this);
		videoViewInFeed.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		View backdrop = new View(context);
		backdrop.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		backdrop.setBackgroundColor(Color.BLACK);
		layout.addView(backdrop);
		layout.addView(videoViewInFeed);
		videoViewInFeed.startPreRoll(ad);
		setContentView(layout);
		setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if(!onlyClose)
					if(instance.videoViewInFeed != null){
						instance.videoViewInFeed.playWhenResume();
					}
			}
		});
	}
	
	/**
	 * Set by the two close callbacks just before dismiss: false asks the inline player to resume,
	 * true does not. It starts false, so a dismiss from any other path also resumes it.
	 */
	boolean onlyClose = false;

	@Override
	public void onClose() {
		onlyClose = false;
		this.dismiss();
	}

	@Override
	public void onCloseNotPlay() {
		onlyClose = true;
		this.dismiss();
	}
}

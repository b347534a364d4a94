package com.torviren.ad;

/**
 * Told by the full-screen in-feed player how its dialog is to close.
 */
public interface OnDialogCloseListner {

	/*
	*	Close the dialog and resume the inline player.
	*/
	public void onClose();

	/*
	*	Close the dialog and leave the inline player stopped.
	*/
	public void onCloseNotPlay();
}

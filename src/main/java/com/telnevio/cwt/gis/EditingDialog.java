/*
 * Base for dialogs whose subclasses build their content in onCreateViews. onCreate calls that hook
 * and then styles the window with the editing background, full width, content height and centered.
 */
package com.telnevio.cwt.gis;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

public abstract class EditingDialog extends Dialog
{
	public EditingDialog(Context context)
	{
		super(context);
	}
	
	public EditingDialog(Context context,int theme)
	{
		super(context,theme);
	}
	
	public EditingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context,cancelable,cancelListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Runs before the window setup, so the subclass content is already in place when the
		// window is sized and positioned.
		onCreateViews();
		
		Window window=getWindow();
		window.setBackgroundDrawableResource(R.drawable.editing_bg);
		window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
	}
	
	protected abstract void onCreateViews();
}

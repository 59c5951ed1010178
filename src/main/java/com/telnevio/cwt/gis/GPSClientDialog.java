/*
 * Subclasses android.app.Dialog without adding behaviour: each of its three constructors hands its
 * arguments unchanged to the matching Dialog constructor.
 */
package com.telnevio.cwt.gis;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 客户端对话框基类，内容由子类设置
 */
public class GPSClientDialog extends Dialog
{
	public GPSClientDialog(Context context)
	{
		super(context);
	}

	public GPSClientDialog(Context context, int theme)
	{
		super(context, theme);
	}

	public GPSClientDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}
}

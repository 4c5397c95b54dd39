/*
 * Shows a dialog with a title, a message and confirm and cancel buttons, whose texts come from the
 * five-argument constructor and are put into the base_dialog layout in onCreate. The confirm
 * button calls the registered listener, or logs a debug line if none is set, and then dismisses
 * the dialog. The cancel button cancels the dialog.
 */
package com.raldavan.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raldavan.kind84_15.R;
import com.raldavan.util.Debug;

/**
 * 带标题、消息、确定和取消按钮的对话框
 */
public final class MyDialog extends Dialog {
	private OnDialogListener onDialogListener;
	
	private CharSequence mTitle;
	private CharSequence mMessage;
	private String mConfirm;
	private String mCancel;
	
	public MyDialog(Context context) {
		super(context);
	}
	
	/**
	 * Only stores the texts, because the views do not exist until onCreate; with the one-argument
	 * constructor all four stay null.
	 */
	public MyDialog(Context context, CharSequence title, CharSequence message, String confirm, String cancel) {
		this(context);
		
		mTitle = title;
		mMessage = message;
		mConfirm = confirm;
		mCancel = cancel;
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.base_dialog);
		
		
		TextView 	tvTitle 	= (TextView) findViewById(R.id.base_dialog_title);
		TextView 	tvNotice 	= (TextView) findViewById(R.id.base_dialog_message);
		Button 		btnConfirm 	= (Button) 	 findViewById(R.id.base_dialog_confirm);
		Button 		btnCancel 	= (Button) 	 findViewById(R.id.base_dialog_cancel);
		
		tvTitle.setText(mTitle);
		btnConfirm.setText(mConfirm);
		btnCancel.setText(mCancel);
		tvNotice.setText(mMessage);
		 
		//确定按钮的点击事件
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The listener is read at click time, so it can be set before or after the dialog
				// is shown.
				if(onDialogListener==null)Debug.print("Not set OnDialogListener.");
				else onDialogListener.onDialogConfirm();
				// Runs after the callback, whether or not a listener was set.
				dismiss();
			}
		});
		
		//取消按钮的点击事件
		btnCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { cancel(); } });
	}
	
	
	/**
	 * Passing null clears the listener, after which confirm only logs and closes.
	 */
	public void setOnDialogListener(OnDialogListener onDialogListener) { this.onDialogListener = onDialogListener; }
	
	
	public static interface OnDialogListener { public void onDialogConfirm();}//对话框事件监听
	
	
}

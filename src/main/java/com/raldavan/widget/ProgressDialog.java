package com.raldavan.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.raldavan.kind84_15.R;

public final class ProgressDialog extends Dialog {
    
    private ProgressDialog(Context context) { super(context); }
    private ProgressDialog(Context context, int theme) { super(context, theme); }

    private static ProgressDialog progressDialogUtils = null;
    
    public static ProgressDialog createDialog(Context context){
    	 progressDialogUtils = new ProgressDialog(context,R.style.ProgressDialog);
         progressDialogUtils.setContentView(R.layout.loading);
         progressDialogUtils.setCanceledOnTouchOutside(false);
         return progressDialogUtils;
    }
    
    public static ProgressDialog createDialogUpdate(Context context){
    	 progressDialogUtils = new ProgressDialog(context,R.style.ProgressDialogUpdate);
         progressDialogUtils.setContentView(R.layout.loading);
         progressDialogUtils.setCanceledOnTouchOutside(false);
         return progressDialogUtils;
    }
     
     public ProgressDialog setMessage(String strMessage){
           TextView tvMsg = (TextView)findViewById(R.id.id_progressdialog_textview);
           if (tvMsg != null){ tvMsg.setText(strMessage); }
           return this;
     }
     
}

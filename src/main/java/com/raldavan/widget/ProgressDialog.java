/*
 * Builds loading dialogs from the loading layout through two static factories that differ only in
 * style, since the constructors are private. Each factory stores the new instance in a shared
 * static field and returns it. setMessage fills the text view and returns this for chaining.
 */
package com.raldavan.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.raldavan.kind84_15.R;

public final class ProgressDialog extends Dialog {
    
    private ProgressDialog(Context context) { super(context); }
    private ProgressDialog(Context context, int theme) { super(context, theme); }

    /**
     * Holds the most recently created dialog from either factory and is overwritten on each call.
     */
    private static ProgressDialog progressDialog = null;
    
    public static ProgressDialog createDialog(Context context){
    	 progressDialog = new ProgressDialog(context,R.style.ProgressDialog);
         progressDialog.setContentView(R.layout.loading);
         // A touch outside the dialog does not close it.
         progressDialog.setCanceledOnTouchOutside(false);
         return progressDialog;
    }
    
    public static ProgressDialog createDialogUpdate(Context context){
    	 progressDialog = new ProgressDialog(context,R.style.ProgressDialogUpdate);
         progressDialog.setContentView(R.layout.loading);
         progressDialog.setCanceledOnTouchOutside(false);
         return progressDialog;
    }
     
     /**
      * The factories have already set the content view, so this lookup can succeed; if the view is
      * absent, the message is ignored. Returning this allows
      * createDialog(ctx).setMessage(text).show().
      */
     public ProgressDialog setMessage(String strMessage){
           TextView tvMsg = (TextView)findViewById(R.id.id_progressdialog_textview);
           if (tvMsg != null){ tvMsg.setText(strMessage); }
           return this;
     }
     
}

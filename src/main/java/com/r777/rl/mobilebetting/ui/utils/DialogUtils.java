/*
 * Builds modal alert dialogs from string resources looked up through RWrapper, and opens links in
 * an external viewer. Each builder returns a created AlertDialog without showing it, so the caller
 * must call show(). Every dialog is non-cancelable and closes only through its buttons. Several of
 * those buttons end the whole process with System.exit(1) after dismissing. The popup builders
 * also record the last context, and where given the last URL, in the static fields.
 */
package com.r777.rl.mobilebetting.ui.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.r777.rl.utility.RWrapper;

public class DialogUtils {

	static String _strUrl = "";
	static Context _context = null;
	
	/**
	 * ACTION_VIEW lets the system pick an app for the URI, such as a browser for an http link. The
	 * activity starts only when the string is non-empty. If no installed app can handle the URI,
	 * startActivity throws ActivityNotFoundException.
	 */
	public static void OpenExternalLink(Context context,String strurl)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(strurl));
		if(!TextUtils.isEmpty(strurl))
			context.startActivity(intent);
		
	}
	
	/**
	 * Informational popup: pressing OK opens strUrl when it is non-empty, then only dismisses and
	 * leaves the app running. strUrl must be non-null, because length() is called on it in the
	 * click handler.
	 */
	public static AlertDialog buildAlertPopUpTest(final Context context,String strCaption,String strBoddy,final String strUrl)
	{
		_context = context;
		_strUrl = strUrl;
		final AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(context);
		  builder.setTitle(strCaption)
        .setMessage(strBoddy)
        .setCancelable(false)
        .setPositiveButton(context.getString(RWrapper.string.Okay()),
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            final DialogInterface dialog,
                            final int id) {
                    	
                    	if(strUrl.length() > 0)
                    	OpenExternalLink(context,strUrl);
                    	
                        dialog.dismiss();
                    }

                });
        return builder.create();
	}
	
	
	/**
	 * Same popup without a link; the button only dismisses.
	 */
	public static AlertDialog buildAlertPopUpTest(final Context context,String strCaption,String strBoddy)
	{
		_context = context;
		final AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(context);
		  builder.setTitle(strCaption)
        .setMessage(strBoddy)
        .setCancelable(false)
        .setPositiveButton(context.getString(RWrapper.string.Okay()),
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            final DialogInterface dialog,
                            final int id) {
                        dialog.dismiss();
                    }

                });
        return builder.create();
	}
	
	
	/**
	 * Same as the link variant of buildAlertPopUpTest, except that OK also terminates the process.
	 * strUrl must be non-null for the same length() check.
	 */
	public static AlertDialog buildAlertPopUp(final Context context,String strCaption,String strBoddy,final String strUrl)
	{
		_context = context;
		_strUrl = strUrl;
		final AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(context);
		  builder.setTitle(strCaption)
        .setMessage(strBoddy)
        .setCancelable(false)
        .setPositiveButton(context.getString(RWrapper.string.Okay()),
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            final DialogInterface dialog,
                            final int id) {
                    	
                    	if(strUrl.length() > 0)
                    	OpenExternalLink(context,strUrl);
                    	
                        dialog.dismiss();
                        // Exit status 1 ends the process immediately, so nothing after the dismiss
                        // runs in this app.
                        System.exit(1);
                    }

                });
        return builder.create();
	}
	
	    /**
	     * Shown when there is no connection; its only button closes the app.
	     */
	    public static AlertDialog buildAlertMessageNoInternet(final Context context) {
	        final AlertDialog.Builder builder;
	            builder = new AlertDialog.Builder(context);
	      builder.setTitle(context.getString(RWrapper.string.no_internet_connection_title()))
	            .setMessage(context.getString(RWrapper.string.no_internet_connection_message()))
	                    .setCancelable(false)
	                    .setPositiveButton(context.getString(RWrapper.string.Okay()),
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(
	                                        final DialogInterface dialog,
	                                        final int id) {
	                                    dialog.dismiss();
	                                    System.exit(1);
	                                }

	                            });
	            return builder.create();
	    }		
	
	    /**
	     * Cancel only dismisses the dialog, while the OK action comes from the caller through
	     * yesListener.
	     */
	    public static AlertDialog buildPushNotificationAlert(final Context context, 
	            final DialogInterface.OnClickListener yesListener, String msg)
	    {
	        final AlertDialog.Builder builder;
	            builder = new AlertDialog.Builder(context);
	        builder.setTitle(context.getString(RWrapper.string.app_name()))
	                .setMessage(msg)
	              .setCancelable(false)
	              .setNegativeButton(RWrapper.string.Cancel(), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                }).setPositiveButton(context.getString(RWrapper.string.Okay()), yesListener);
	           
	        return builder.create();
	    
	    }
	    
	    /**
	     * The negative Close button exits the app, while Reload runs the caller's yesListener, so
	     * any retry logic belongs to the caller.
	     */
	    public static AlertDialog buildNetworkErrorAlert(final Context context,
	            final DialogInterface.OnClickListener yesListener)
	    {
	        final AlertDialog.Builder builder;
	           builder = new AlertDialog.Builder(context);
	           builder.setTitle(context.getString(RWrapper.string.network_error()))
	           .setMessage(context.getString(RWrapper.string.connection_error_occured()))
	          .setCancelable(false)
	          .setNegativeButton(context.getString(RWrapper.string.close()), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                    System.exit(1);
	                }
	            }).setPositiveButton(context.getString(RWrapper.string.reload()), yesListener);
	           return builder.create();
	    }
}

/*
 * Shows short-duration toasts from either literal text or a string resource.
 */
package com.duowan.pretendbaselibrary.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void shortToast( Context context , String msg  )
	{
		Toast.makeText( context , msg , Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Resolves the resource ID to text and reuses the text overload.
	 */
	public static void shortToast( Context context , int msgID )
	{
		shortToast( context , context.getString( msgID ) );
	}
}

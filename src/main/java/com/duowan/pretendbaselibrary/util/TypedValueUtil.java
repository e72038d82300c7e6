/*
 * Converts density-independent pixels to whole pixels; for example, 3 dp at density 1.5 gives 4.5,
 * which the cast truncates to 4.
 */
package com.duowan.pretendbaselibrary.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

public class TypedValueUtil {
	
	public static int dpToPx( int dp , DisplayMetrics dm )
	{
		return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP , dp , dm );
		
	}

}

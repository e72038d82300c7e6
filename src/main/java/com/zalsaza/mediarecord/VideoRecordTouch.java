/*
 * Declares one callback that takes an event code, integer x and y coordinates, and a status value.
 */
package com.zalsaza.mediarecord;

public interface VideoRecordTouch
{
	public void onVideoRecordTouch(int event, int x, int y, int status);
}

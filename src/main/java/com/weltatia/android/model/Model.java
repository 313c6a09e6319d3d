/*
 * Error codes and the callback through which models report failures with an optional object.
 */
package com.weltatia.android.model;

public class Model
{
	public static final int ERROR_NOT_INIT = 1;
	public static final int ERROR_IOEXCEPTION = 2;
	
	public interface IStatus
	{
		public void onError(int errorCode,Object object);
	}
}

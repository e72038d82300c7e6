/*
 * Exception that carries an integer error code and a text description. Descriptions come from the
 * static map, which holds one text per code constant and is keyed by the code's decimal string.
 * For example, new MediaError(ERROR_IO, "disk") has code 40101 and description "io error:disk". An
 * Exception wrapped through the third constructor keeps that exception's toString as its
 * description.
 */
package com.zalsaza.common;

import java.util.HashMap;

/**
 * @brief 带错误码和错误描述的异常，成功为OK
 */
public class MediaError extends Exception
{
	private static final long serialVersionUID = 5482590384056522748L;

	private int mErrorCode = 0;
	private String mDescription = "";


	public MediaError(int errorCode)
	{
		mErrorCode = errorCode;
		// A code missing from the map gets a null description, which toString prints as "null".
		mDescription = getErrorDescription(mErrorCode);
	}

	public MediaError(int errorCode, String errorExtraInfo)
	{
		mErrorCode = errorCode;
		// String concatenation turns a missing description into "null", giving for example
		// "null:extra".
		mDescription = getErrorDescription(mErrorCode) + ":" + errorExtraInfo;
	}

	/**
	 * The wrapped exception's code is not kept; every such error reports ERROR_UNKNOWN (40100).
	 */
	public MediaError(Exception e)
	{
		mErrorCode = ERROR_UNKNOWN;
		mDescription = e.toString();
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public String getErrorDescription(int errorCode)
	{
		// Keys are strings, so the int is converted with String.valueOf before lookup.
		return errorDescriptionList.get(String.valueOf(errorCode));
	}

	@Override
	public String toString()
	{
		StringBuilder info = new StringBuilder();

		info.append("errorCode:" + mErrorCode);
		info.append("\n");
		info.append("error Description:" + (mDescription == null ? "null" : mDescription));

		return info.toString();
	}

	public static final int OK = 0;
	public static final int ERROR_UNKNOWN = 40100;
	public static final int ERROR_IO = 40101;
	public static final int HTTP_INTERNAL_ERROR = 40102;
	public static final int ERROR_PARAMETERS = 40103;
	public static final int ERROR_TIMEOUT = 40104;
	public static final int ERROR_PERMISSION = 40105;
	public static final int ERROR_FILE_NOTFOUND = 40106;
	public static final int ERROR_FILE_EXIST = 40107;
	public static final int ERROR_FILE_ILLEGAL = 40108;
	public static final int ERROR_FORMATS_NO_SUPPORT = 40109;
	public static final int ERROR_NATIVE = 40110;

	/**
	 * A public, static, mutable map filled by an instance initializer of an anonymous HashMap
	 * subclass. Callers can add or replace entries at runtime.
	 */
	public static HashMap<String, String> errorDescriptionList = new HashMap<String, String>()
	{
		private static final long serialVersionUID = 2077113475390396088L;
		{
			put(String.valueOf(OK), "success");

			put(String.valueOf(ERROR_UNKNOWN), "unknown error");
			put(String.valueOf(ERROR_IO), "io error");
			put(String.valueOf(HTTP_INTERNAL_ERROR), "http error");

			put(String.valueOf(ERROR_PERMISSION), "permission error");
			put(String.valueOf(ERROR_PARAMETERS), "parameters error");
			put(String.valueOf(ERROR_TIMEOUT), "timeout error");
			put(String.valueOf(ERROR_FILE_EXIST), "file has exist");
			put(String.valueOf(ERROR_FILE_NOTFOUND), "file not found");
			put(String.valueOf(ERROR_FILE_ILLEGAL), "file is illegal");
			put(String.valueOf(ERROR_FORMATS_NO_SUPPORT), "file formats no support");
			put(String.valueOf(ERROR_NATIVE), "native execute fail");
		}
	};
}

/*
 * Reads Android system properties and matches them against fixed device tables to choose hardware
 * codec settings. getSystemProperty calls android.os.SystemProperties.get through reflection, and
 * every lookup caches the result per key in sSystemPropertyMap, so each property is read at most
 * once per process. Each table is scanned in order, and the first row whose property value
 * contains the row's pattern decides the result. Results are strings for pixel format, decoder and
 * encoder options, a Decoder value, or a bitrate scaled by a device factor.
 */
package com.zalsaza.mediarecord2;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

public class HWUtils {
	
	/**
	 * One table row. key names the system property, prop is the substring to look for, pixfmt is
	 * the pixel format name, and the two floats scale the bitrate without and with a filter.
	 */
	private static class HWInfo{
		public final String key;
		public final String prop;
		public final String pixfmt;
		public final float bitZoom;
		public final float filterBitZoom;

		public HWInfo(String key, String prop, String pixfmt, float zoom, float filterBitZoom) {
			this.key = key;
			this.prop = prop;
			this.pixfmt = pixfmt;
			this.bitZoom = zoom;
			this.filterBitZoom = filterBitZoom;
		}
	}

	/**
	 * The qcom row has an empty pixfmt, so the pixel-format lookups skip it, and only
	 * getEncoderBitrate uses it.
	 */
	private static final HWInfo[] sDevDefaultPixfmtList= new HWInfo[]{
			new HWInfo("ro.hardware","qcom","",3.5f,1.1f),
			new HWInfo("ro.hardware","mt6795","yuv420p",1.0f,1.0f),
			new HWInfo("ro.hardware","mt6582","yuv420p",1.0f,1.0f),
			new HWInfo("ro.board.platform","tegra","yuv420p",1.0f,1.0f)
	};
	
	/**
	 * Returns ALL when SysUtil.isJellyBeanMR2OrLater is true. Otherwise it returns the Decoder of
	 * the first matching row, or UNKNOWN. Order matters: a platform of "msm7627a" matches the
	 * earlier NONE row through "msm7627".
	 */
	private static Decoder getDecoderFromDevice() {
		if (SysUtil.isJellyBeanMR2OrLater()){
			return Decoder.ALL;
		}
		for (EnDecoderBySOC decBySOC : sDecoderBySOCList) {
			String valueString = sSystemPropertyMap.get(decBySOC.key);
			if (valueString == null){
				valueString = getSystemProperty(decBySOC.key, "none");
				sSystemPropertyMap.put(decBySOC.key, valueString);
			}
			if(valueString == null) continue;
			for (String model : decBySOC.list) {
				if (valueString.contains(model)) {
					return decBySOC.dec;
				}
			}
		}
		return Decoder.UNKNOWN;
	}
	
	/**
	 * Returns def when the class or method cannot be found or the call throws, since every
	 * exception is caught. The invoke target is ignored because get is static.
	 */
	private static String getSystemProperty(String propName, String def) {
		String line = def;  
        try {
        	Class<?> SystemProperties = ClassLoader.getSystemClassLoader().loadClass("android.os.SystemProperties");
        	Class<?>[] params = new Class<?>[2];
        	params[0] = String.class;
        	params[1] = String.class;
    		Method get = SystemProperties.getMethod("get",params);
    		Log.d("getSystemProperty", "------------------" + get.invoke(SystemProperties, propName, def));
        	line = (String) get.invoke(SystemProperties, propName, def);  

        }catch (Exception ex) {  
        }  
        return line;
	}
	
	public static enum Decoder {
		UNKNOWN, NONE, OMX, MEDIACODEC, ALL
	}
	private static class EnDecoderBySOC{
		public final String key;
		/**
		 * 当 list 里任意一个模糊匹配到 build.key的VALUE ，认为该设备
		 * 可使用 DEC 解码器
		 */
		public final String[] list;
		/**
		 * 该key 对应 list 里的支持使用硬解码器

		 */
		public final Decoder dec;
		public EnDecoderBySOC(String key, Decoder dec,String[] list ){
			this.key = key;
			this.dec = dec;
			this.list = list;
		}
	}
	
	/**
	 * Rows are grouped NONE, then OMX, then ALL, and the first match wins, so a board listed in
	 * two groups gets the earlier one.
	 */
	private final static EnDecoderBySOC[] sDecoderBySOCList = new EnDecoderBySOC[]{
			new EnDecoderBySOC("ro.product.brand",Decoder.NONE,  new String[]{"SEMC"}),

			new EnDecoderBySOC("ro.board.platform",Decoder.NONE,  new String[]{"msm7627", "msm7627a", "mt6589"}),

			new EnDecoderBySOC("ro.board.platform",Decoder.OMX,  new String[]{"omap3","rockchip", "rk29", "msm7630", "s5pc", "montblanc", "exdroid"}),
			new EnDecoderBySOC("ro.hardware",Decoder.OMX,  new String[]{"sun6i"}),

			new EnDecoderBySOC("ro.board.platform",Decoder.ALL,  new String[]{"omap4", "tegra","tegra3", "msm8660", "exynos4",
					"exynos5", "rk30","rk31", "mv88de3100", "msm8960"}),

			new EnDecoderBySOC("ro.hardware",Decoder.ALL,  new String[]{"mt83"}),
	};
	
	/**
	 * Both lists are empty as declared, so the two checkInValid methods find nothing and return
	 * false.
	 */
	private final static EnDecoderBySOC[] sInvalidDecoderDevBySOCList = new EnDecoderBySOC[]{
	};
	private final static EnDecoderBySOC[] sInvalidEncoderDevBySOCList = new EnDecoderBySOC[]{
	};

	private final static HashMap<String, String> sSystemPropertyMap = new HashMap<String, String>();

	private static boolean checkInValidDecoderDevice() {
		// 检查硬解码器黑名单
		for (EnDecoderBySOC decBySOC : sInvalidDecoderDevBySOCList) {
			String valueString = sSystemPropertyMap.get(decBySOC.key);
			if (valueString == null){
				valueString = getSystemProperty(decBySOC.key, "none");
				sSystemPropertyMap.put(decBySOC.key, valueString);
			}
			if(valueString == null) continue;
			for (String model : decBySOC.list) {
				if (valueString.contains(model)) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean checkInValidEncoderDevice() {
		// 检查硬编码器黑名单
		for (EnDecoderBySOC decBySOC : sInvalidEncoderDevBySOCList) {
			String valueString = sSystemPropertyMap.get(decBySOC.key);
			if (valueString == null){
				valueString = getSystemProperty(decBySOC.key, "none");
				sSystemPropertyMap.put(decBySOC.key, valueString);
			}
			if(valueString == null) continue;
			for (String model : decBySOC.list) {
				if (valueString.contains(model)) {
					return true;
				}
			}
		}

		return false;
	}
	/**
	 * Example: ro.board.platform "tegra3" matches the tegra row and gives " -dpixfmt yuv420p". A
	 * device matching no row gives " -dpixfmt nv12".
	 */
	public static String getDecoderDefaultPixfmt() {
		for (HWInfo dev: sDevDefaultPixfmtList) {
			String valueString = sSystemPropertyMap.get(dev.key);
			if (valueString == null){
				valueString = getSystemProperty(dev.key, "none");
				sSystemPropertyMap.put(dev.key, valueString);
			}
			if(valueString == null) continue;
			if(TextUtils.isEmpty(dev.pixfmt)) continue;
			if(valueString.contains(dev.prop)){
				return  " -dpixfmt "+dev.pixfmt;
			}
		}
		return " -dpixfmt nv12";
	}
	/**
	 * Same lookup as getDecoderDefaultPixfmt, but returns the bare format padded with spaces, with
	 * " nv12 " as the default.
	 */
	public static String getEncoderDefaultPixfmt() {
		for (HWInfo dev: sDevDefaultPixfmtList) {
			String valueString = sSystemPropertyMap.get(dev.key);
			if(valueString == null) {
					valueString = getSystemProperty(dev.key, "none");
				sSystemPropertyMap.put(dev.key, valueString);
			}
			if(valueString == null) continue;
			if(TextUtils.isEmpty(dev.pixfmt)) continue;
			if(valueString.contains(dev.prop)){
				return  " "+dev.pixfmt+" ";
			}
		}
		return " nv12 ";
	}
	/**
	 * With the blacklist empty this always returns " -hw  ".
	 */
	public static String getDefaultDecoder() {
		return  checkInValidDecoderDevice()?"":" -hw  ";
	}

	public static String getDefaultEncoder() {
		// With the blacklist empty this always returns " h264hw ".
		return  checkInValidEncoderDevice()?" libx264 ":" h264hw ";
	}
	/**
	 * Only rows with bitZoom above 1.0 are considered, and here that is just the qcom row.
	 * Example: 1000000 on a ro.hardware value containing "qcom" gives 3500000 without a filter and
	 * 1100000 with one. Any other device gets videoBitrate unchanged.
	 */
	public static int getEncoderBitrate(int videoBitrate,boolean hasfilter) {
		for (HWInfo dev: sDevDefaultPixfmtList) {
			String valueString = sSystemPropertyMap.get(dev.key);
			if(valueString == null) {
				valueString = getSystemProperty(dev.key, "none");
				sSystemPropertyMap.put(dev.key, valueString);
			}
			Log.d("getSystemProperty", "------------------" + valueString);
			if(valueString == null) continue;
			if(hasfilter==false) {
				if (dev.bitZoom > 1.0 && valueString.contains(dev.prop)) {
					return (int)(videoBitrate*dev.bitZoom);
				}
			}
			else{
				if (dev.bitZoom > 1.0 && valueString.contains(dev.prop)) {
					return (int)(videoBitrate*dev.filterBitZoom);
				}
			}
		}
		return videoBitrate;
	}
}

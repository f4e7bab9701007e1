/*
 * Holds device and app facts as public static fields that any code can set and read; nothing here
 * sets them, so each starts as null or false.
 */
package im.fir.sdk.module;

public final class SystemInfo {
	public static String osVersion;
	public static boolean isRooted;
	public static String brand;
	public static String subBrand;
	public static String totalSpace;
	public static String freeSpace;
	public static String freeRam;
	public static String totalRam;
	public static String portrait;
	public static String networkType;
	public static String deviceId;
	public static String resolution;
	public static String className;
	public static boolean isDebuggable;
}

package com.norbelor.lib.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.norbelor.lib.Constants;
import com.norbelor.lib.graphics.GraphicsUtils;
import com.norbelor.lib.net.NetUtils;

import org.apache.commons.codec.binary.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Utils
{
	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * Determine whether a class is static or not
	 * 
	 * @param cls the class to test
	 * @return true if cls is a static class
	 */
	public static <T> boolean isStaticClass(Class<T> cls)
	{
		return Modifier.isStatic(cls.getModifiers());
	}

	/**
	 * Determine whether a class is an inner class or not
	 * 
	 * @param cls the class to test
	 * @return true if cls is an inner class
	 */
	public static <T> boolean isInnerClass(Class<T> cls)
	{
		// A top-level class has no enclosing class. A static nested class has one but is excluded,
		// leaving only nested classes that need an outer instance.
		return null != cls.getEnclosingClass()
			&& !Utils.isStaticClass(cls);
	}

	/**
	 * Get IMEI of a device
	 * 
	 * @param context the context to use
	 * @return an empty string or IMEI number
	 */
	public static String getImei(Context context)
	{
		String result;
		// Every failure, including a missing permission or an absent telephony service, gives ""
		// rather than null. The next three getters follow the same rule.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			result = tm.getDeviceId();
			if (null == result) result = "";
		} catch (Exception ignored) {
			result = "";
		}
		return result;
	}

	/**
	 * Get the current sim card serial number
	 * 
	 * @param context the context to use
	 * @return an empty string or sim serial number
	 */
	public static String getSimSerialNumber(Context context)
	{
		String result;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			result = tm.getSimSerialNumber();
			if (null == result) result = "";
		} catch (Exception ignored) {
			result = "";
		}
		return result;
	}
	
	/**
	 * Get the current subscriber id
	 * 
	 * @param context the context to use
	 * @return an empty string or subscriber id
	 */
	public static String getSubscriberId(Context context)
	{
		String result;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			result = tm.getSubscriberId();
			if (null == result) result = "";
		} catch (Exception ignored) {
			result = "";
		}
		return result;
	}
	
	/**
	 * Get the current country ISO
	 * 
	 * @param context the context to use
	 * @return an empty string or country ISO
	 */
	public static String getSimCountryIso(Context context)
	{
		String result;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			result = tm.getSimCountryIso();
			if (null == result) result = "";
		} catch (Exception ignored) {
			result = "";
		}
		return result;
	}
	
	/**
	 * Get unique combination of SIM serial number and sim subscriber id
	 * <p>In the result, first is SIM serial number, and second is
	 * sim subscriber id, separated by an underscore.
	 * </p>
	 * @param context the context to use
	 * @return an empty string or combination of SIM serial number
	 * and sim subscriber id
	 */
	public static String getSimSerialNoAndSubscriberId(Context context)
	{
		String serialNo = getSimSerialNumber(context);
		String subscriberId = getSubscriberId(context);
		String result = String.format(Locale.US, "%1$s_%2$s", serialNo, subscriberId);
		// The joined value is cut to its first 61 characters, so only an overlong subscriber id
		// loses its tail. A 20-character serial, an underscore and a 15-character id make 36
		// characters and pass unchanged. When both parts are empty the result is just "_".
		if (result.length() <= 61) return result;
		return result.substring(0, 61);
	}
	
	/**
	 * Get the Android ID of a device
	 * 
	 * @param context the context to use
	 * @return an empty string or Android ID
	 */
	public static String getAndroidId(Context context)
	{
		try {
			String id = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
			return null != id ? id : "";
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Get the device id, combined from Android ID, IMEI and Wi-Fi MAC address
	 * 
	 * @param context the context to use
	 * @return the combination separated by underscores
	 */
	public static String getDeviceId(Context context)
	{
		String serialString = getAndroidId(context);
		if (null == serialString)
			serialString = "";
		String imeiString = getImei(context);
		// An IMEI equal to the Android ID is dropped, so the same value never fills two slots of
		// the result.
		if (null == imeiString || imeiString.equals(serialString))
			imeiString = "";
		String wifiMac = null;
		// The Wi-Fi MAC address is read only when the Android ID or the IMEI is empty. Otherwise
		// the third slot stays empty and the result ends in "_".
		if (TextUtils.isEmpty(serialString) || TextUtils.isEmpty(imeiString))
			wifiMac = NetUtils.getWifiMacAddress(context);
		if (null == wifiMac)
			wifiMac = "";
		// There are always three slots and two underscores, even when every part is empty:
		// "id_imei_mac", "id__mac" or "__".
		return serialString + "_" + imeiString + "_" + wifiMac;
	}
	
	/**
	 * Get the serial number of a device.
	 * 
	 * @return an empty string or serial number
	 */
	public static String getSerialNo()
	{
		String serialNo = getSystemProperty("ro.serialno");
		return null != serialNo ? serialNo : "";
	}

	/**
	 * Get token of this device
	 * Token calculated from IMEI and hardware serial number, if IMEI does not exist,
	 * using Wi-Fi MAC address instead.
	 * 
	 * @param context the context to use
	 * @return the token
	 */
	public static String getToken(Context context)
	{
		String imei = getImei(context);
		String sn = getSerialNo();
		// Without an IMEI, the Wi-Fi MAC takes its place in the hashed input. An empty string
		// comes back only when both are missing; a missing serial number alone still yields a
		// hash.
		if (TextUtils.isEmpty(imei)) {
			/* Missing IMEIs, using Wi-Fi MAC address instead */
			String wifiMac = NetUtils.getWifiMacAddress(context);
			if (TextUtils.isEmpty(wifiMac))
				return "";
			return MD5Utils.hashData(wifiMac + "_" + sn);
		}
		return MD5Utils.hashData(imei + "_" + sn);
	}
	
	/**
	 * Get device token m2
	 * m2 calculated from MD5 of (IMEI, Android ID and hardware serial number)
	 * 
	 * @param context the context to wrap
	 * @return the token m2
	 */
	public static String getM2(Context context)
	{
		String imei = getImei(context);
		String androidId = getAndroidId(context);
		String serialNo = getSerialNo();
		// The three values are joined with no separator, so the same characters split differently
		// between them give the same digest. Any of them may be empty.
		return MD5Utils.digest(imei + androidId + serialNo);
	}
	
	/**
	 * Get the value of a system property
	 * 
	 * @param propName the property name
	 * @return the value of the system property, or null if not exists
	 */
	public static String getSystemProperty(String propName)
	{
		try {
			// Any reflection or invocation failure gives null, so callers must handle null as well
			// as an empty value.
			Method m = ReflectUtils.getMethod("android.os.SystemProperties", "get", String.class);
			return (String) m.invoke(null, propName);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Determine whether current device is a tablet
	 * 
	 * @param context the context to use
	 * @return true if the current device is a tablet
	 */
	public static boolean isTablet(Context context)
	{
		// The masked size is compared by ordinal value, so both LARGE and XLARGE screens count as
		// tablets.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Test whether two object are equals or not
	 * 
	 * @param a first object
	 * @param b second object
	 * 
	 * @return true if a equals b
	 */
	public static boolean equals(Object a, Object b)
	{
		// Null-safe: two nulls are equal, and a null never equals a non-null value.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Return version code of this package
	 * 
	 * @param context context to wrap
	 * @return version code or 0 if any error
	 */
	public static int getVersionCode(Context context)
	{
		PackageInfo pi = Utils.getPackageInfo(context);
		return null != pi ? pi.versionCode : 0;
	}

	/**
	 * Return version name of this package
	 * 
	 * @param context context to wrap
	 * @return version name or null if any error
	 */
	public static String getVersionName(Context context)
	{
		PackageInfo pi = Utils.getPackageInfo(context);
		return null != pi ? pi.versionName : null;
	}
	
	/**
	 * Get package info of current package
	 * 
	 * @param context the context to use
	 * @return the package info or null if any error
	 */
	public static PackageInfo getPackageInfo(Context context)
	{
		try {
			return Utils.getPackageInfo(context, context.getPackageName());
		} catch (Throwable ignored) {
			return null;
		}
	}
	
	/**
	 * Get package info of a specified package
	 * 
	 * @param context the context to use
	 * @param packageName the target package name
	 * @return the package info or null if the package does not exist or any error
	 */
	public static PackageInfo getPackageInfo(Context context, String packageName)
	{
		PackageManager pm = context.getPackageManager();
		try {
			return pm.getPackageInfo(packageName, 0);
		} catch (Throwable ignored) {
			return null;
		}
	}
	
	/**
	 * Perform garbage collect
	 */
	public static void gc()
	{
		try {
			Runtime.getRuntime().gc();
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Get system service
	 * 
	 * <p>
	 * You should always get the system-level service this way.
	 * </p>
	 * @param context the context to use
	 * @param name the service name
	 * @return system service
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getSystemService(Context context, String name)
	{
		// The cast is unchecked. A wrong type shows up as a ClassCastException where the caller
		// assigns the result.
		return (T) context.getSystemService(name);
	}
	
	/**
	 * Get running packages from system
	 * 
	 * @param context context to use
	 * @return running packages
	 */
	public static Set<String> getRunningPackages(Context context)
	{
		return Utils.getRunningPackages(context, Integer.MAX_VALUE);
	}
	
	/**
	 * Get running packages from system
	 * 
	 * @param context context to use
	 * @param maxCount max count of package names returned
	 * @return running packages
	 */
	public static Set<String> getRunningPackages(Context context, int maxCount)
	{
		try {
			ActivityManager am = Utils.getSystemService(context, Context.ACTIVITY_SERVICE);
			// Before Lollipop, packages come from recent tasks. From Lollipop on, they come from
			// running processes, each of which may list several packages.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				List<ActivityManager.RecentTaskInfo> list = am.getRecentTasks(maxCount, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
				if (null != list) {
					Set<String> result = new HashSet<String>(list.size());
					for (ActivityManager.RecentTaskInfo i : list) {
						if (result.size() >= maxCount) break;
						try {
							// Tasks whose base intent has no component throw here and are skipped
							// one by one, so one bad entry never empties the whole result.
							result.add(i.baseIntent.getComponent().getPackageName());
						} catch (Throwable ignored) {
						}
					}
					return result;
				}
			}
			else {
				List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
				if (null != list) {
					Set<String> result = new HashSet<String>(list.size());
					for (ActivityManager.RunningAppProcessInfo i : list) {
						if (result.size() >= maxCount) break;
						// Checked per package too, since one process may list several
						for (String name : i.pkgList) {
							if (result.size() < maxCount) result.add(name);
						}
					}
					return result;
				}
			}
		} catch (Throwable t) {
			Log.w(TAG, "Could not get running packages", t);
		}
		// Failure and a null list both give an immutable empty set. Callers must copy it before
		// adding to it.
		return Collections.<String>emptySet();
	}
	
	public static boolean showAppDetails(Context context)
	{
		return Utils.showAppDetails(context, context.getPackageName());
	}
	
	public static boolean showAppDetails(Context context, String packageName)
	{
		Intent intent = new Intent();
		intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
		Uri uri = Uri.parse("package:" + packageName);
		intent.setData(uri);
		// Needed because the context may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static void goHome(Context context)
	{
		Intent intent = Utils.intentForCategoryHome();
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) { }
	}
	
	public static String formatDateTime(Context context, long dateTime)
	{
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		// Uses the user's own date and time formats, joined with a single space.
		return dateFormat.format(dateTime) + ' ' + timeFormat.format(dateTime);
	}
	
	/**
	 * Determine whether a package exists or not
	 * 
	 * @param context the context to use
	 * @param packageName the package to test
	 * @return true if the package exists
	 */
	public static boolean packageExists(Context context, String packageName)
	{
		return null != getPackageInfo(context, packageName);
	}

	/**
	 * Get {@link PackageInfo} of a package
	 * 
	 * @param pm the package manager
	 * @param packageName the package name
	 * @return the package info, null if there is no package found
	 */
	public static PackageInfo getPackageInfo(PackageManager pm, String packageName)
	{
		try {
			return pm.getPackageInfo(packageName, 0);
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Get app name
	 *
	 * @param context context to use
	 * @return the application name, or null if there is no such package
	 */
	public static String getAppName(Context context)
	{
		return getAppName(context, getPackageInfo(context));
	}

	/**
	 * Get app name
	 *
	 * @param context context to use
	 * @param pkgInfo package info
	 * @return the application name, or null if there is no such package
	 */
	public static String getAppName(Context context, PackageInfo pkgInfo)
	{
		return null != pkgInfo ? pkgInfo.applicationInfo.loadLabel(context.getPackageManager()).toString() : null;
	}

	public static String getAppName(Context context, ResolveInfo rInfo) {
		PackageManager pm = context.getPackageManager();
		return rInfo.loadLabel(pm).toString();
	}
	
	public static String getAppName(Context context, String packageName)
	{
		return getAppName(context, packageName, null);
	}
	
	/**
	 * Get app name
	 * 
	 * @param context context to use
	 * @param packageName [in] package name of the app
	 * @return the application name, or null if there is no such package
	 */
	public static String getAppName(Context context, String packageName, String className)
	{
		PackageManager pm = context.getPackageManager();
		
		if (TextUtils.isEmpty(className)) {
			String appname = null;
			try {
				ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
				if (ai != null) {
					appname = ai.loadLabel(pm).toString();
					// An app with no label reports its package name. In that case the label of its
					// first launcher activity is used instead. An unknown package gives null.
					if (packageName.equals(appname)) {
						Intent intent = intentForCategoryLaunch(packageName);
						List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
						if (infos != null && infos.size() > 0) {
							ResolveInfo info = infos.iterator().next();
							if (info != null)
								appname = info.loadLabel(pm).toString();
						}
					}
				}
			} catch (PackageManager.NameNotFoundException ignored) {
			}
			return appname;
		}
		
		ComponentName cn = new ComponentName(packageName, className);
		return getAppName(pm, cn);
	}
	
	public static String getAppName(PackageManager pm, ComponentName componentName)
	{
		String appName;
		try {
			// The activity label is used. Any failure falls back to the package name, so this
			// never returns null for a non-null component.
			appName = pm.getActivityInfo(componentName, 0).loadLabel(pm).toString();
		} catch (Throwable t) {
			Log.w(TAG, "Could not get app Name", t);
			appName = componentName.getPackageName();
		}
		return appName;
	}
	
	public static String getAppName(Context context, ComponentName componentName)
	{
		PackageManager pm = context.getPackageManager();
		return getAppName(pm, componentName);
	}
	
	/**
	 * Get the package icon
	 * 
	 * @param context context to use
	 * @param packageName [in] package name of the app
	 * @return a {@link Drawable} that contains the icon, null if failed
	 */
	public static Drawable getAppIcon(Context context, String packageName)
	{
		return getAppIcon(context, packageName, null);
	}
	
	public static Drawable getAppIcon(Context context, String packageName, String className)
	{
		PackageManager pm = context.getPackageManager();
		return getAppIcon(pm, packageName, className);
	}
	
	public static Drawable getAppIcon(PackageManager pm, String packageName)
	{
		return getAppIcon(pm, packageName, null);
	}
	
	public static Drawable getAppIcon(PackageManager pm, String packageName, String className)
	{
		Drawable icon = null;
		// A className of "null", as well as an empty one, selects the application icon rather than
		// an activity icon.
		if (TextUtils.isEmpty(className) || className.equals("null")) {
			try {
				icon = pm.getApplicationIcon(packageName);
			} catch (Throwable e) {
				Log.w(TAG, "Could not get app icon", e);
			}
		} else {
			try {
				ComponentName cn = new ComponentName(packageName, className);
				icon = pm.getActivityInfo(cn, 0).loadIcon(pm);
			} catch (Throwable e) {
				Log.w(TAG, "Could not get app icon", e);
			}
		}
		return icon;
	}

	/**
	 * Get the package icon
	 *
	 * @param context context to use
	 * @param packageInfo [in] package info of the app
	 * @return a {@link Drawable} that contains the icon, null if failed
	 */
	public static Drawable getAppIcon(Context context, PackageInfo packageInfo)
	{
		return packageInfo.applicationInfo.loadIcon(context.getPackageManager());
	}
	
	public static Bitmap getAppIconBitmap(Context context, PackageInfo packageInfo)
	{
		Drawable drawable = getAppIcon(context, packageInfo);
		
		if (null != drawable)
			return GraphicsUtils.openDrawable(drawable);
		return null;
	}

	/**
	 * Determine whether a {@link Intent} has an handler in device
	 * 
	 * @param context context to use
	 * @param intent the intent to test
	 * @return true if the intent has an handler, otherwise false
	 */
	public static boolean intentHandlerExists(Context context, Intent intent)
	{
		if (intent == null)
			return false;

		PackageManager localPackageManager = context.getPackageManager();
		return null != localPackageManager.resolveActivity(intent, 0);
	}

	public static boolean isDeviceAdminActive(Context context, String packageName, String className)
	{
		ComponentName localComponentName = new ComponentName(packageName, className);
		return isDeviceAdminActive(context, localComponentName);
	}
	
	public static boolean isDeviceAdminActive(Context context, ComponentName deviceAdmin)
	{
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		return dpm.isAdminActive(deviceAdmin);
	}
	
	/**
	 * Open Google Play with an app
	 * 
	 * @param context context to use
	 * @param packageName [in] package name of the app, if the packageName starts
	 * with a question mark (?), then treat as form like ?id=XXX&referrer=YYY
	 * @param recursive true on the first call, allows a retry without Google Play
	 * @param useGP try the Google Play app first
	 * @return true if success
	 */
	public static boolean openAppInStore(Context context, String packageName, boolean recursive, boolean useGP)
	{
		String marketUri;
		if (packageName.charAt(0) != '?')
			marketUri = String.format(Locale.US, Constants.GOOGLE_PLAY_MARKET_APP_URL, packageName);
		else
			marketUri = String.format(Locale.US, Constants.GOOGLE_PLAY_MARKET_APP_URL_NO_QUERY, packageName);
		Intent intent = (new Intent(Intent.ACTION_VIEW)).setData(Uri.parse(marketUri));
		// Only the first call pins the Play Store app. The retry passes recursive=false, so it
		// lets any market handler take the URI.
		if (recursive && useGP)
			intent.setPackage(Constants.GOOGLE_PLAY_PACKAGE_NAME);
		/* In case of context is not an activity, add flags */
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (Throwable ignored) {
			// The first failure with the Play Store pinned recurses once without the pin. That
			// inner call does its own web fallback, so this frame returns its answer directly.
			if (recursive && useGP)
				/* Retry without Google Play */
				return openAppInStore(context, packageName, false, true);
			intent.setData(Uri.parse(Constants.GOOGLE_PLAY_APP_DETAIL_HTTPS
					+ marketUri.substring(Constants.GOOGLE_PLAY_MARKET_PREFIX.length())));
			try {
				context.startActivity(intent);
				return true;
			} catch (Throwable ignored2) {
			}
		}
		return false;
	}
	
	/**
	 * Returns the component name of a {@link ActivityManager.RecentTaskInfo}.
	 * 
	 * @param info a task that recent by the system
	 * @return the component
	 */
	public static ComponentName getLaunchComponent(Context context, ActivityManager.RecentTaskInfo info)
	{
		return getLaunchComponent(context, info.baseIntent);
	}
	
	/**
	 * Returns the first non-null launcher activity of the package, or null when it has none.
	 */
	public static ComponentName getLaunchComponent(Context context, String packageName)
	{
		PackageManager pm = context.getPackageManager();
		Intent intent = Utils.intentForCategoryLaunch(packageName);
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : infos) {
			if (null != resolveInfo) {
				return getLaunchComponent(resolveInfo);
			}
		}
		return null;
	}
	
	public static ComponentName getLaunchComponent(Context context, ComponentName component)
	{
		return getLaunchComponent(context, component, true);
	}
	
	public static ComponentName getLaunchComponent(Context context, ComponentName component, boolean allowNull)
	{
		// The component is returned as-is only if it resolves as a MAIN/LAUNCHER entry. Otherwise
		// the package's first launcher activity is used, or null when allowNull is false.
		if (intentHandlerExists(context, Utils.intentForCategoryLaunch(component)))
			return component;
		return allowNull ? getLaunchComponent(context, component.getPackageName()) : null;
	}

	/**
	 * For an activity-alias, targetActivity names the real activity, and that one is used.
	 * Otherwise the resolved activity name is used.
	 */
	public static ComponentName getLaunchComponent(ResolveInfo resolveInfo)
	{
		String cls;
		if (null != resolveInfo.activityInfo.targetActivity) {
			cls = resolveInfo.activityInfo.targetActivity;
		} else {
			cls = resolveInfo.activityInfo.name;
		}
		return new ComponentName(resolveInfo.activityInfo.packageName, cls);
	}

	public static ComponentName getLaunchComponent(Context context, Intent baseIntent)
	{
		return getLaunchComponent(context, baseIntent, true);
	}
	
	/**
	 * Returns the component name of a {@link Intent} that currently active.
	 * 
	 * @param context context to use
	 * @param baseIntent the intent that active currently
	 * @param allowNull if true, fall back to the intent's own component when no
	 * launch component is found, otherwise return null
	 * @return the component
	 */
	public static ComponentName getLaunchComponent(Context context, Intent baseIntent, boolean allowNull)
	{
		ComponentName cn = baseIntent.getComponent();
		// An intent that already has the launcher category is trusted to name the launch
		// component, and no lookup is done.
		if (baseIntent.hasCategory(Intent.CATEGORY_LAUNCHER))
			return cn;
		// This overload falls back to the package's launcher activity, so sn is null only when the
		// package has no launcher entry. Only then does allowNull choose between the intent's own
		// component and null.
		ComponentName sn = getLaunchComponent(context, cn);
		if (null != sn) return sn;
		return allowNull ? cn : null;
	}

	/**
	 * Returns the alias name only when the entry is an activity-alias, and null for a plain
	 * activity.
	 */
	public static String getAlias(ResolveInfo resolveInfo)
	{
		return null == resolveInfo.activityInfo.targetActivity ? null : resolveInfo.activityInfo.name;
	}

	public static Intent intentForCategoryLauncher()
	{
		return intentForCategoryLaunch();
	}

	public static Intent intentForCategoryLauncher(String packageName)
	{
		return intentForCategoryLaunch(packageName);
	}

	public static Intent intentForCategoryLauncher(ComponentName componentName)
	{
		return intentForCategoryLaunch(componentName);
	}

	public static Intent intentForCategoryLaunch()
	{
		return intentForCategoryLaunch((String) null);
	}

	public static Intent intentForCategoryLaunch(ComponentName componentName)
	{
		return intentForCategoryLaunch((String) null).setComponent(componentName);
	}

	public static Intent intentForCategoryLaunch(String packageName)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (!TextUtils.isEmpty(packageName)) {
			intent.setPackage(packageName);
		}
		return intent;
	}

	public static Intent intentForCategoryHome() {
		return intentForCategoryHome(null);
	}

	public static Intent intentForCategoryHome(String packageName) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		if (!TextUtils.isEmpty(packageName)) {
			intent.setPackage(packageName);
		}
		return intent;
	}

	public static Intent intentForActionView(String uri) {
		return intentForActionView(uri, null);
	}

	public static Intent intentForActionView(String uri, String type) {
		return intentForActionView(Uri.parse(uri), type);
	}

	public static Intent intentForActionView(Uri uri) {
		return intentForActionView(uri, null);
	}

	public static Intent intentForActionView(Uri uri, String type) {
		return new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setDataAndType(uri, type);
	}

	public static Intent intentForAppInstallation(File file) {
		return intentForActionView(Uri.fromFile(file), "application/vnd.android.package-archive");
	}
	
	public static boolean canHandleIntent(Context context, Intent intent) {
		try {
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> resolveList = pm.queryIntentActivities(intent, 0);
			return !CollectionUtils.isEmpty(resolveList);
		} catch (Exception e) {
		}
		return false;
	}
	
	public static boolean isAppMatchIntent(Context context, Intent intent, String targetPackageName) {
		try {
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> resolveList = pm.queryIntentActivities(intent, 0);
			
			for (ResolveInfo info : resolveList) {
				if (targetPackageName.equals(info.activityInfo.applicationInfo.packageName)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	public static void launchBrowser(Context context, String url) {
		Intent intent = intentForActionView(url);
		// The application id extra lets the browser reuse one window for this app. startActivity
		// adds FLAG_ACTIVITY_NEW_TASK when needed and reports failure only in the log.
		intent.addCategory(Intent.CATEGORY_DEFAULT)
				.addCategory(Intent.CATEGORY_BROWSABLE)
				.putExtra("com.android.browser.application_id", context.getPackageName());
		startActivity(context, intent);
	}

	public static void launchBrowserIntent(Context context, String url) {
		launchBrowser(context, url);
	}

	public static boolean startActivity(Context context, String packageName)
	{
		Intent intent = Utils.intentForCategoryLaunch(packageName);
		boolean ret = startActivity(context, intent);
		if (ret) return true;
		// If the package-wide launcher intent cannot be started, the same intent is pinned to the
		// first launcher activity found and tried once more.
		ComponentName cn = getLaunchComponent(context, packageName);
		if (null != cn) {
			intent.setClassName(cn.getPackageName(), cn.getClassName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ret = startActivity(context, intent);
			if (ret) return true;
		}
		return false;
	}
	
	public static <T> boolean startActivity(Context context, Class<T> activityClass)
	{
		return Utils.startActivity(context, new Intent(context, activityClass));
	}
	
	public static boolean startActivity(Context context, Intent intent)
	{
		try {
			// FLAG_ACTIVITY_NEW_TASK is required when starting from a non-activity context. It is
			// added to the caller's intent, so the caller sees the change.
			if (!(context instanceof Activity) && 0 == (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (Throwable t) {
			Log.w(TAG, "Could not start activity: " + intent, t);
		}
		return false;
	}
	
	public static <T> boolean startActivityForResult(Activity activity, Class<T> activityClass, int requestCode)
	{
		return Utils.startActivityForResult(activity, new Intent(activity, activityClass), requestCode);
	}

	public static boolean startActivityForResult(Activity activity, Intent intent, int requestCode)
	{
		try {
			activity.startActivityForResult(intent, requestCode);
			return true;
		} catch (Throwable t) {
			Log.w(TAG, "Could not start activity: " + intent, t);
		}
		return false;
	}

	public static boolean startActivityForResult(Fragment fragment, Intent intent, int requestCode)
	{
		try {
			fragment.startActivityForResult(intent, requestCode);
			return true;
		} catch (Throwable t) {
			Log.w(TAG, "Could not start activity: " + intent, t);
		}
		return false;
	}

	public static String calculateMD5(String content)
	{
		return MD5Utils.digest(content);
	}

	public static String calculateMD5(File file)
	{
		return MD5Utils.digest(file);
	}
	
	public static boolean deviceSupportsMobileData(Context context)
	{
		ConnectivityManager cm = getSystemService(context, Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return null != ni;
	}
	
	public static boolean deviceSupportsBluetooth()
	{
		try {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			return null != btAdapter;
		} catch (Throwable ignore) {
			return false;
		}
	}
	
	public static String[] getTetherableBluetoothRegexs(Context context)
	{
		ConnectivityManager cm = Utils.getSystemService(context, Context.CONNECTIVITY_SERVICE);
		return getTetherableBluetoothRegexs(cm);
	}
	
	/**
	 * Returns null when the hidden method is missing or fails, and
	 * deviceSupportsBluetoothTethering then reports false.
	 */
	public static String[] getTetherableBluetoothRegexs(ConnectivityManager cm)
	{
		String[] regexes = null;
		try {
			regexes = (String[]) ReflectUtils.invokeMethod(cm,
					ReflectUtils.getDeclaredMethod(cm.getClass(), "getTetherableBluetoothRegexs"));
		} catch (Throwable ignored) {
		}
		return regexes;
	}
	
	public static boolean deviceSupportsBluetoothTethering(Context context)
	{
		String[] regexes = Utils.getTetherableBluetoothRegexs(context);
		return null != regexes && regexes.length > 0;
	}
	
	public static boolean deviceSupportsNfc(Context context)
	{
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		return null != nfcAdapter;
	}
	
	public static boolean deviceSupportsCamera()
	{
		return Camera.getNumberOfCameras() > 0;
	}
	
	public static boolean deviceSupportsCameraFlash(Context context)
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}
	
	public static boolean deviceSupportsGps(Context context)
	{
		return context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_LOCATION_GPS);
	}
	
	public static boolean deviceSupportsTorch(Context context)
	{
		return deviceSupportsCameraFlash(context);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static boolean adbEnabled(ContentResolver resolver)
	{
		return Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) == 1;
	}
	
	public static void executeStatusBarMethod(String method)
	{
		Utils.executeStatusBarMethod(method, null, null);
	}
	
	/**
	 * Goes around the public API. It looks up the raw binder in ServiceManager, loads the class
	 * named by its interface descriptor, and calls asInterface on that class's first nested class.
	 * This depends on that nested class being the generated stub.
	 */
	public static Object getService(String serviceName) 
			throws ClassNotFoundException, NoSuchMethodException,
			InvocationTargetException, IllegalAccessException, RemoteException
	{
		Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
		Method getService = serviceManagerClass.getMethod("getService", String.class);
		IBinder binder = (IBinder) getService.invoke(null, serviceName);
		@SuppressWarnings("rawtypes")
		Class interfaceClass = Class.forName(binder.getInterfaceDescriptor());
		Method asInterface = interfaceClass.getClasses()[0].getMethod("asInterface", IBinder.class);
		return asInterface.invoke(null, binder);
	}
	
	@SuppressWarnings("rawtypes")
	public static void executeStatusBarMethod(String method, Class[] paramsType, Object[] paramsValue)
	{
		try {
			Object statusBarService = getService("statusbar");
			Class<?> statusBarServiceClass = statusBarService.getClass();
			
			// A null paramsType selects the no-argument overload, and paramsValue is then ignored.
			Method statusBarMethod = null == paramsType
					? statusBarServiceClass.getMethod(method)
					: statusBarServiceClass.getMethod(method, paramsType);
			statusBarMethod.setAccessible(true);
			if (null == paramsType)
				statusBarMethod.invoke(statusBarService);
			else
				statusBarMethod.invoke(statusBarService, paramsValue);
		} catch (InvocationTargetException ite) {
			// An InvocationTargetException is unwrapped, so the log shows what the status bar
			// method itself threw.
			Log.w(TAG, "Execution of method " + method + " failed", ite.getTargetException());
		} catch (Throwable t) {
			Log.w(TAG, "Execution of method " + method + " failed", t);
		}
	}
	
	public static void toggleRecentApps()
	{
		executeStatusBarMethod("toggleRecentApps");
	}
	
	public static void expandNotificationsPanel()
	{
		executeStatusBarMethod("expandNotificationsPanel");
	}
	
	public static void expandSettingsPanel() {
		executeStatusBarMethod("expandSettingsPanel");
	}
	
	public static void collapsePanels()
	{
		// The status bar service names this method "collapse" before API 17 and "collapsePanels"
		// from API 17 on.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
			executeStatusBarMethod("collapse");
        }
		else
        {
			executeStatusBarMethod("collapsePanels");
        }
	}
	
	/**
	 * Creates a Message from a Handler with filling Message's obj and data.
	 * 
	 * @param handler the handler to which the message will be targeted
	 * @param what the identifier of Message
	 * @param data the data to put in data field of Message
	 * @param token the token to put in obj field of Message
	 * @return A Message from the global message pool if not null
	 */
	public static Message obtainMessage(Handler handler, int what, Bundle data, Object token) {
		Message message = Message.obtain(handler, what);
		// A null token or bundle leaves that field as it comes from the pool.
		if (token != null) {
			message.obj = token;
		}
		if (data != null) {
			message.setData(data);
		}
		return message;
	} 
	
	public static int getCurrentBrightnessMode(Context context)
	{
		return android.provider.Settings.System.getInt(context.getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}
	
	public static int getCurrentBrightness(Context context)
	{
		// Returns 124 when the setting is absent.
		return android.provider.Settings.System.getInt(context.getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS, 124);
	}
	
	public static Intent getSystemSettingsIntent()
	{
		return getSystemSettingsIntent(Settings.ACTION_SETTINGS);
	}

	public static Intent getSystemSettingsIntent(String action)
	{
		return new Intent(action)
				.addFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	}

	public static boolean startSystemSettings(Context context)
	{
		return Utils.startSystemSettings(context, Settings.ACTION_SETTINGS);
	}

	public static boolean startSystemSettings(Context context, String action)
	{
		return Utils.startActivity(context, getSystemSettingsIntent(action));
	}
    
	public static boolean startAppOpsSummary(Context context)
	{
    	final String fragment = "com.android.settings.applications.AppOpsSummary";
    	return startSystemSettingsFragment(context, fragment);
    }

	public static boolean startUsageAccessSettings(Context context)
	{
    	final String fragment = "com.android.settings.UsageAccessSettings";
    	return startSystemSettingsFragment(context, fragment);
    }

	public static boolean startSystemSettingsFragment(Context context, String fragment)
	{
		// Opens one Settings fragment by class name through the ":settings:show_fragment" extra.
		// FLAG_ACTIVITY_CLEAR_TASK only works together with FLAG_ACTIVITY_NEW_TASK, so both are
		// set.
		Intent intent = new Intent().setClassName("com.android.settings", "com.android.settings.Settings")
				.setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
				.putExtra(":settings:show_fragment", fragment);
		return Utils.startActivity(context, intent);
	}

	/**
	 * Get {@link Vibrator} service.
	 *
	 * @param context context to use.
	 * @return an instance of {@link Vibrator}.
	 */
	public static Vibrator getVibrator(Context context) {
		try {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// A device without vibrator hardware gives null, just as a failure does, so vibrate()
			// quietly does nothing.
			return vibrator != null && vibrator.hasVibrator() ? vibrator : null;
		} catch (Throwable ignore) {
			return null;
		}
	}

	public static void vibrate(Context context, long milliseconds) {
		Vibrator vibrator = getVibrator(context);
		if (null != vibrator) {
			vibrator.vibrate(milliseconds);
		}
	}

	public static boolean isSystemVibrateEnable(Context context) {
		try {
			ContentResolver cr = context.getContentResolver();
			int value = android.provider.Settings.System
					.getInt(cr,
							android.provider.Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
			return value != 0;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Get the locale of current user.
	 * <p>
	 * This method will get locale string like "en_US"
	 * </p>
	 * @return locale string like "en_US"
	 */
	public static String getLocale()
	{
		Locale locale = Locale.getDefault();
		// With no country set, the result ends in an underscore, e.g. "en_".
		return locale.getLanguage() + "_" + locale.getCountry();
	}
	
	/**
	 * Get the current language of system locale
	 * 
	 * @return the language of system locale
	 */
	public static String getLanguage()
	{
		Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}
	
	/**
	 * Determine whether user's country/region is equal to a specified value
	 * @param countryCode the value to test
	 * @return true if user is in the country/region
	 */
	public static boolean isCountry(String countryCode)
	{
		return Utils.equals(Locale.getDefault().getCountry(), countryCode);
	}
	
	/**
	 * Determines whether user's country/region is China
	 * 
	 * @return true if user is in China, otherwise false
	 */
	public static boolean isChina()
	{
		return Utils.isCountry(Locale.CHINA.getCountry());
	}
	
	/**
	 * Determine whether user's system language is chinese
	 * 
	 * @return true if user use chinese as system language, otherwise false
	 */
	public static boolean isChinese()
	{
		return Utils.isLanguage(Locale.CHINESE.getLanguage());
	}
	
	/**
	 * Determine whether user's language is equal to a specified value
	 * 
	 * @param languageCode the value to test
	 * @return true if user's language is equal to languageCode
	 */
	public static boolean isLanguage(String languageCode)
	{
		return Utils.equals(Locale.getDefault().getLanguage(), languageCode);
	}
	
	/**
	 * Install a package
	 * 
	 * @param context the context to use
	 * @param apkFile the package file to install
	 */
	public static void installPackage(Context context, File apkFile)
	{
		context.startActivity(Utils.intentForAppInstallation(apkFile));
	}

	/**
	 * Install a package
	 *
	 * @param activity the activity to use
	 * @param apkFile the package file to install
	 */
	public static void installPackage(Activity activity, File apkFile, int requestCode)
	{
		activity.startActivityForResult(Utils.intentForAppInstallation(apkFile), requestCode);
	}
	
	public static boolean isUiThread()
	{
		return Looper.getMainLooper() == Looper.myLooper();
	}
	
	public static ActivityManager.RunningServiceInfo getRunningService(Context context, String serviceClassName)
	{
		ActivityManager am = Utils.getSystemService(context, Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services
			= am.getRunningServices(Integer.MAX_VALUE);
		
		if (null != services) {
			for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
				if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
					return runningServiceInfo;
				}
			}
		}
		return null;
	}
	
	public static boolean isServiceRunning(Context context, String serviceClassName)
	{
		return null != Utils.getRunningService(context, serviceClassName);
	}
	
	public static boolean wasServiceCrashed(Context context, String serviceClassName)
	{
		ActivityManager.RunningServiceInfo info = getRunningService(context, serviceClassName);
		if (null == info) return false;
		return info.crashCount > 0;
	}
	
	public static boolean isServiceRunningAndNeverCrashed(Context context, String serviceClassName)
	{
		ActivityManager.RunningServiceInfo info = getRunningService(context, serviceClassName);
		// A service that is not running counts as false here, just as in wasServiceCrashed.
		return null != info && info.crashCount <= 0;
	}
	
	public static boolean isScreenOn(Context context)
	{
		return Utils.isScreenOn(context, true);
	}
	
	/**
	 * notSureValue is returned only when the power service cannot be reached or throws.
	 */
	public static boolean isScreenOn(Context context, boolean notSureValue)
	{
		try {
			PowerManager pm = getSystemService(context, Context.POWER_SERVICE);
			return pm.isScreenOn();
		} catch (Throwable ignored) {
		}
		return notSureValue;
	}

	public static Intent getIntent(PendingIntent pendingIntent)
	{
		return (Intent) ReflectUtils.invokeMethod(pendingIntent, "getIntent");
	}
	
	public static String bundleToString(Bundle bundle)
	{
		return Utils.bundleToString(bundle, null);
	}
	
	/**
	 * Output is the prefix followed by "k1=v1,k2=v2", with no separator after the prefix. Any
	 * failure, including a null bundle, gives null.
	 */
	public static String bundleToString(Bundle bundle, CharSequence prefix)
	{
		try {
			StringBuilder builder = new StringBuilder();
			if (!TextUtils.isEmpty(prefix))
				builder.append(prefix);
			boolean isFirst = true;
			for (String k : bundle.keySet()) {
				if (isFirst)
					isFirst = false;
				else
					builder.append(',');
				builder.append(k).append('=').append(bundle.get(k));
			}
			return builder.toString();
		} catch (Throwable t) {
			Log.w(TAG, "Could not dump extras", t);
		}
		return null;
	}
	
	public static Intent getMailIntent(String mailAddress) {
		Intent i = new Intent(Intent.ACTION_SENDTO);
		i.setData(Uri.parse("mailto:"));
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { mailAddress });
		return i;
	}

	/**
	 * The bytes come from Parcel.marshall, so they can be read back only by the matching
	 * readParcel with the same class.
	 */
	public static String writeParcel(Parcelable object)
	{
		Parcel parcel = Parcel.obtain();
		object.writeToParcel(parcel, 0);
		String result = new String(Base64.encodeBase64(parcel.marshall()));
		parcel.recycle();
		return result;
	}

	public static <T extends Parcelable> String writeParcels(T[] object)
	{
		return writeParcels(Arrays.asList(object));
	}

	/**
	 * Objects are written back to back with no count. readParcelList reads until no data is left,
	 * so the stream must hold nothing else.
	 */
	public static <T extends Parcelable> String writeParcels(Collection<T> objects)
	{
		Parcel parcel = Parcel.obtain();
		for (T object : objects) {
			object.writeToParcel(parcel, 0);
		}
		String result = new String(Base64.encodeBase64(parcel.marshall()));
		parcel.recycle();
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Parcelable> T readParcel(Class<T> cls, String object)
	{
		Parcel parcel = null;
		try {
			byte[] datas = Base64.decodeBase64(object.getBytes());
			parcel = Parcel.obtain();
			parcel.unmarshall(datas, 0, datas.length);
			// After unmarshall the position sits at the end of the data. It must be rewound, or
			// the creator would read nothing.
			parcel.setDataPosition(0);
			// cls must declare a public static CREATOR field. Otherwise the lookup throws, and the
			// method logs and returns null.
			Parcelable.Creator<T> creator = (Parcelable.Creator<T>) cls.getField("CREATOR").get(null);
			return creator.createFromParcel(parcel);
		} catch (Throwable t) {
			Log.w(TAG, "Could not unmarshall object", t);
		} finally {
			if (null != parcel) parcel.recycle();
		}
		return null;
	}

	public static <T extends Parcelable> List<T> readParcelList(Class<T> cls, String object)
	{
		return readParcelList(cls, object, 0);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Parcelable> List<T> readParcelList(Class<T> cls, String object, int maxCount)
	{
		Parcel parcel = null;
		try {
			byte[] datas = Base64.decodeBase64(object.getBytes());
			parcel = Parcel.obtain();
			parcel.unmarshall(datas, 0, datas.length);
			parcel.setDataPosition(0);
			Parcelable.Creator<T> creator = (Parcelable.Creator<T>) cls.getField("CREATOR").get(null);
			List<T> result = new ArrayList<T>();
			// maxCount of zero or less means no limit. Every failure gives null rather than a
			// partial list.
			for (int i = 0; parcel.dataAvail() > 0; ) {
				T object2 = creator.createFromParcel(parcel);
				result.add(object2);
				if (maxCount > 0 && ++i >= maxCount)
					break;
			}
			return result;
		} catch (Throwable t) {
			Log.w(TAG, "Could not unmarshall object", t);
		} finally {
			if (null != parcel) parcel.recycle();
		}
		return null;
	}

	public static void installShortcut(Context context, ComponentName cn, final @StringRes int title, final @DrawableRes int icon) {
		Utils.installShortcut(context, cn,
				context.getResources().getText(title),
				GraphicsUtils.decodeResource(context.getResources(), icon),
				null);
	}

	public static void installShortcut(Context context, ComponentName cn, CharSequence title, Bitmap icon, Bundle extras) {
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN)
				.setComponent(cn)
				.replaceExtras(extras);
		
		// "duplicate"=false tells the launcher not to add a second shortcut with the same name and
		// intent.
		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, title)
				.putExtra("duplicate", false)
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
				.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		context.sendBroadcast(intent);
	}

	public static boolean isShortcutInstalled(Context context, String name) {
		boolean hasInstall = false;
		final String AUTHORITY = "com.android.launcher2.settings";
		Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
		Cursor cursor = context.getContentResolver().query(CONTENT_URI,
				new String[] { "COUNT(*) AS r_count" }, "title=?",
				new String[] { name }, null);
		try {
			// Counts favorites rows with this title. A missing provider gives a null cursor and so
			// false.
			if (cursor != null && cursor.moveToFirst()) {
				if (cursor.getInt(0) >= 1) {
					hasInstall = true;
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return hasInstall;
	}
	
	public static void uninstallShortcut(Context context, ComponentName cn, CharSequence title) {
        Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, title)
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                        new Intent(Intent.ACTION_MAIN).setComponent(cn));
        context.sendBroadcast(intent);
	}

	/**
	 * Uses the modification time of the installed APK. It gives 0 when the package is unknown or
	 * the time cannot be read.
	 */
	public static long getAppLastUpdatedTime(Context context, String packageName)
    {
    	try {
    		ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
    		File f = new File(ai.sourceDir);
    		return f.lastModified();
    	} catch (Throwable t) {
    		Log.w(TAG, "Could not get the last update time", t);
    	}
    	return 0;
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static boolean isKeyguardLocked(Context context) {
		KeyguardManager km = Utils.getSystemService(context, Context.KEYGUARD_SERVICE);
		// Before API 16, inKeyguardRestrictedInputMode stands in for isKeyguardLocked.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
				? km.isKeyguardLocked()
				: km.inKeyguardRestrictedInputMode();
	}

	public static boolean isLockScreenDisabled(Context context) {
		Object value = invokeLockPatternUtilsMethod(context, "isLockScreenDisabled");
		return value instanceof Boolean && (Boolean) value;
	}

	private static Object invokeLockPatternUtilsMethod(Context context,
													   String methodName) {
		return invokeLockPatternUtilsMethod(context, methodName, null, null);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static Object invokeLockPatternUtilsMethod(Context context,
													   String methodName,
													   Class[] methodTypes,
													   Object[] methodArgs) {
		try {
			Class<?> cls = Class.forName("com.android.internal.widget.LockPatternUtils");
			Class[] type = new Class[] { Context.class };
			Constructor cons = cls.getConstructor(type);
			Object lpu = cons.newInstance(context);

			// Each call builds a new LockPatternUtils for the given context. Any reflection
			// failure is logged and gives null, which callers read as false.
			Method method = cls.getMethod(methodName, methodTypes);
			return method.invoke(lpu, methodArgs);
		} catch (Throwable e) {
			Log.w(TAG, "Failed to execute method "+methodName, e);
			return null;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static boolean isKeyguardSecure(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			return km.isKeyguardSecure();
		} else {
			// Before API 16, the hidden LockPatternUtils.isSecure is used. A null or non-Boolean
			// result counts as not secure.
			Object value = invokeLockPatternUtilsMethod(context, "isSecure");
			return value instanceof Boolean ? (Boolean) value : false;
		}
	}

	public static void dismissKeyguardIfPossible(Context context) {
		if (Utils.isKeyguardLocked(context) && Utils.isKeyguardSecure(context))
		{}
	}

	/**
	 * The drawable must be a ShapeDrawable whose paint shader is a LinearGradient. The first
	 * gradient color is read from its private mColors field, and any other shape is only logged.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void setStatusBarColor(Activity activity, Drawable drawable) {
		Field f = null;
		try {
			ShapeDrawable gradientDrawable = (ShapeDrawable) drawable;
			Shader gradient = gradientDrawable.getPaint().getShader();
			f = LinearGradient.class.getDeclaredField("mColors");
			f.setAccessible(true);
			int[] colors = (int[]) f.get(gradient);
			Utils.setStatusBarColor(activity, colors[0]);
		} catch (Throwable t) {
			Log.w(TAG, "Could not get the first color of the linear gradient", t);
		} finally {
			// Field access is turned off again even when the read fails.
			if (null != f)
				f.setAccessible(false);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void setStatusBarColor(Activity activity, int color) {
		try {
			Window window = activity.getWindow();
			window.setStatusBarColor(color);
		} catch (Throwable t) {
			Log.w(TAG, "Could not set status bar color", t);
		}
	}
	
	public static void scanFile(Context context, File file) {
		scanFile(context, file.getAbsolutePath(), null);
	}
	
	public static void scanFile(Context context, File file, MediaScannerConnection.OnScanCompletedListener listener) {
		scanFile(context, file.getAbsolutePath(), listener);
	}
	
	public static void scanFile(Context context, String filePath) {
		scanFile(context, filePath, null);
	}
	
	public static void scanFile(Context context, String filePath, MediaScannerConnection.OnScanCompletedListener listener) {
		scanFiles(context, new String[] { filePath }, listener);
	}
	
	public static void scanDirectory(Context context, String dirPath) {
		scanDirectory(context, new File(dirPath));
	}
	
	public static void scanDirectory(Context context, String dirPath, MediaScannerConnection.OnScanCompletedListener listener) {
		scanDirectory(context, new File(dirPath), listener);
	}
	
	public static void scanDirectory(Context context, File dir) {
		scanDirectory(context, dir, null);
	}
	
	/**
	 * Only the direct entries of dir are scanned, subdirectory names included, and nothing below
	 * them. An empty or unreadable directory gives no scan at all.
	 */
	public static void scanDirectory(Context context, File dir, MediaScannerConnection.OnScanCompletedListener listener) {
		String[] files = dir.list();
		int count;
		if (null != files && (count = files.length) > 0) {
			String dirPath = dir.getAbsolutePath();
			for (int i = 0; i < count; i++) {
				files[i] = dirPath + "/" + files[i];
			}
			scanFiles(context, files, listener);
		}
	}
	
	public static void scanFiles(Context context, String[] files) {
		scanFiles(context, files, null);
	}
	
	public static void scanFiles(Context context, String[] files, MediaScannerConnection.OnScanCompletedListener listener) {
		MediaScannerConnection.scanFile(context, files, null, listener);
	}
	
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * Days from date2 to date1 after both are moved to local midnight. A null argument gives 0.
	 */
	public static int getDateDiff(Date date1, Date date2) {
		if (date1 == null || date2 == null)
			return 0;
		date1 = clearTimeOfDate(date1);
		date2 = clearTimeOfDate(date2);

		// One day is 24 * 3,600,000 = 86,400,000 ms. For example, 3rd 18:00 minus 1st 09:00
		// becomes midnight minus midnight, 172,800,000 ms, which is 2. The sign is positive when
		// date1 is later. Rounding keeps the days of 23 or 25 hours of a clock change whole.
		return (int) Math.round((date1.getTime() - date2.getTime()) / (24 * 3600000.0));
	}

	/**
	 * Works in the default time zone, so the same instant may fall on a different day on another
	 * device.
	 */
	private static Date clearTimeOfDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
	
	public static String readAssetToString(Context context, String path) {
		return readAssetToString(context, null, path);
	}

	public static String readAssetToString(Context context, String packageName, String path) {
		InputStream is = null;
		try {
			is = getAssetManager(context, packageName).open(path);
			return IOUtils.toString(is);
		} catch (Throwable t) {
			Log.w(TAG, "Could not open asset " + packageName + ":" + path, t);
		} finally {
			IOUtils.closeQuietly(is);
		}
		return null;
	}

	/**
	 * A null package gives this app's own assets. Any other name needs a package context and
	 * throws NameNotFoundException if that package is not installed.
	 */
	public static AssetManager getAssetManager(Context context, String packageName) throws PackageManager.NameNotFoundException {
		if (packageName == null) {
			return context.getAssets();
		}
		Context ctx = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
		return ctx.getAssets();
	}

	/**
	 * Same as {@link ResUtils#getNavigationBarHeight(Context)}
	 */
	public static int getNavigationBarHeight(Context context) {
		return ResUtils.getNavigationBarHeight(context);
	}

	public static List<ResolveInfo> queryAllLauncherCategoryApp(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent intent = intentForCategoryLaunch();
		try {
			return pm.queryIntentActivities(intent, 0);
		} catch (Exception e) {
			// If the single query throws, each installed package is queried on its own and the
			// results are merged. Packages whose query fails are skipped.
			List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
			List<ResolveInfo> result = new ArrayList<ResolveInfo>(installedPackages.size());
			for (PackageInfo pkg : installedPackages) {
				try {
					intent.setPackage(pkg.packageName);
					result.addAll(pm.queryIntentActivities(intent, 0));
				} catch (Exception e1) {
				}
			}
			return result;
		}
	}

	public static void gotoFacebook(Context ctx) {
		try {
			final String URI = "fb://page/100000000000001";
			final String PKG = Constants.FACEBOOK_PACKAGE_NAME;
			final String CLS = "com.facebook.katana.IntentUriHandler";
			ctx.startActivity(Utils.intentForActionView(URI)
					.setClassName(PKG, CLS));
		} catch (Exception e) {
			try {
				ctx.startActivity(Utils.intentForActionView("http://www.facebook.com/examplebrand"));
			} catch (Exception e1) {
			}
		}
	}

	public static void runOnUiThread(Runnable r, Handler mainHandler) {
		if (Utils.isUiThread()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}

	/**
	 * On the main thread r runs at once, before this returns. From any other thread it is posted
	 * and runs later.
	 */
	public static void runOnUiThread(Runnable r) {
		if (Utils.isUiThread()) {
			r.run();
		} else {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(r);
		}
	}

	/**
	 * Read the current process name from /proc/self/cmdline
	 *
	 * @return the process name, or null if it could not be read
	 */
	public static String myProcessName() {
		BufferedInputStream bis = null;
		byte[] tmpBuff = new byte[256];
		try {
			bis = new BufferedInputStream(new FileInputStream("/proc/self/cmdline"));
			// /proc/self/cmdline holds NUL-separated arguments. At most 255 bytes are read, so the
			// last buffer byte stays 0 and the scan below always stops.
			bis.read(tmpBuff, 0, 255);
		} catch (Exception e) {
		} finally {
			if (null != bis) {
				try {
					bis.close();
				} catch (Exception e) {
				}
			}
		}

		int i = 0;
		for (; i < 256; i++)
			if (tmpBuff[i] == 0) break;
		// The name is the bytes before the first NUL, decoded with the default charset. An empty
		// or unreadable file gives null.
		if (i > 0) {
			byte[] newBuff = new byte[i];
			System.arraycopy(tmpBuff, 0, newBuff, 0, i);
			return new String(newBuff);
		}
		return null;
	}

	public static String getGoogleAccountName(Context ctx) {
		Account account = getAccount(ctx, "com.google");
		return null != account ? account.name : null;
	}

	/**
	 * Returns the first account of the given type, or null when there are none or listing fails.
	 */
	public static Account getAccount(Context ctx, String type) {
		try {
			AccountManager am = AccountManager.get(ctx);
			Account[] accounts = am.getAccountsByType(type);
			if (accounts.length <= 0)
				return null;
			return accounts[0];
		} catch (Throwable t) {
			Log.w(TAG, "Could not list accounts on your device", t);
		}
		return null;
	}

	/**
	 * Returns true below API 23 or when all permissions are already granted. Otherwise it starts a
	 * request and returns false, and the answer arrives in the activity's permission result
	 * callback.
	 */
	public static boolean checkPermissions(Activity activity, int requestCode, String... permissions) {
		if (Build.VERSION.SDK_INT >= 23 && !Utils.hasPermissions(activity, permissions)) {
			Utils.requestPermissions(activity, requestCode, permissions);
			return false;
		}
		return true;
	}

	/**
	 * An empty list counts as granted.
	 */
	public static boolean hasPermissions(Activity activity, String... permissions) {
		for (String permission : permissions) {
			if (!hasPermission(activity, permission))
				return false;
		}
		return true;
	}

	public static boolean hasPermission(Activity activity, String permission) {
		return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, permission);
	}

	public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	public static int random(int max) {
		return random(0, max);
	}

	/**
	 * Both ends are included. For random(3, 5), Math.random()*3 truncates to 0, 1 or 2, which
	 * gives 3, 4 or 5. The span is a long, so a range as wide as the int's cannot overflow.
	 */
	public static int random(int min, int max) {
		return (int) (min + (long) (Math.random() * ((long) max - min + 1)));
	}

	public static long random(long max) {
		return random(0, max);
	}

	/**
	 * Both ends are included, as in the int version.
	 */
	public static long random(long min, long max) {
		final long span = max - min + 1;
		// A span past Long.MAX_VALUE wraps to 0 or below, so it is then worked out in double.
		return span > 0 ? min + (long) (Math.random() * span)
				: (long) (min + Math.random() * ((double) max - min + 1));
	}

	public static void makeStatusBarTransparent(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}

		final Window window = activity.getWindow();
		// Fullscreen windows have no status bar to style, so they are left unchanged.
		if (0 != (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)) {
			Log.i(TAG, "Not making status bar transparent as this is a fullscreen activity.");
			return;
		}

		final ViewGroup decorView = (ViewGroup) window.getDecorView();
		// From Lollipop on, content is laid out behind the bar and the window draws the bar itself
		// in translucent black (alpha 0x20).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(0x20000000);
		} else {
			// On KitKat the bar is made translucent, and a view of status-bar height with the same
			// color is added at the top of the decor view.
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ResUtils.getStatusBarHeight(activity));
			lp.gravity = Gravity.TOP;
			View statusBarView = new View(activity);
			statusBarView.setLayoutParams(lp);
			statusBarView.setBackgroundColor(0x20000000);
			decorView.addView(statusBarView);
		}
	}

	/**
	 * Fills the metrics through Display.getRealMetrics found by reflection, so the system bars are
	 * included in the size. On failure the metrics keep their default values.
	 */
	public static DisplayMetrics getNavigationBarDisPlayMetrics(Context context) {
		WindowManager windowManager = Utils.getSystemService(context, Context.WINDOW_SERVICE);
		 Display display = windowManager.getDefaultDisplay();
		
		 DisplayMetrics dm = new DisplayMetrics();
		
		 @SuppressWarnings("rawtypes")
		 Class c;
		 try {
		 c = Class.forName("android.view.Display");
		 @SuppressWarnings("unchecked")
		 Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
		 method.invoke(display, dm);
		 } catch (Exception e) {
		 e.printStackTrace();
		 }
		 return dm;
	}
}

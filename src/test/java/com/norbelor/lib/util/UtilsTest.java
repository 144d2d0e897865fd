/*
 * Robolectric tests for the Utils helpers. They cover package and app details, intent builders,
 * starting activities, store links, parcel strings, running packages, permissions, date
 * differences, bundle printing, random numbers, device ids and system properties. Most tests
 * control what the helpers see through Robolectric shadows: installed icons, resolvable
 * activities, running processes, granted permissions, and telephony and Wi-Fi state. Expected
 * package values come from the tests' manifest, so changing the manifest changes these assertions.
 */
package com.norbelor.lib.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application mContext = RuntimeEnvironment.getApplication();

    @Test
    public void describesThisPackage() {
        PackageInfo info = Utils.getPackageInfo(mContext);
        assertEquals("com.norbelor.lib", info.packageName);
        assertEquals("1.0.8", Utils.getVersionName(mContext));
        assertEquals(1080, Utils.getVersionCode(mContext));
        assertEquals("Norbelor Host", Utils.getAppName(mContext));
        android.graphics.drawable.Drawable icon = new android.graphics.drawable.ColorDrawable(0xff00ff00);
        // The icon is registered on the shadow package manager, and the helper must return that
        // same drawable.
        shadowOf(mContext.getPackageManager()).setApplicationIcon("com.norbelor.lib", icon);
        assertEquals(icon, Utils.getAppIcon(mContext, "com.norbelor.lib"));
        // Equal widths show that the bitmap is sized from the drawable's intrinsic width.
        assertEquals(Utils.getAppIcon(mContext, info).getIntrinsicWidth(),
                Utils.getAppIconBitmap(mContext, info).getWidth());
        // An unknown package gives null rather than an exception.
        assertNull(Utils.getPackageInfo(mContext, "no.such.package"));
        assertNull(Utils.getAppIcon(mContext, "no.such.package"));
    }

    @Test
    public void buildsIntents() {
        Intent launch = Utils.intentForCategoryLaunch("com.example");
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("com.example", launch.getPackage());
        // The home intent names no package, so any home app may answer it.
        assertNull(Utils.intentForCategoryHome().getPackage());
        assertTrue(Utils.intentForCategoryHome().hasCategory(Intent.CATEGORY_HOME));
        ComponentName cn = new ComponentName("com.example", "com.example.Main");
        assertEquals(cn, Utils.intentForCategoryLauncher(cn).getComponent());

        Intent view = Utils.intentForActionView("http://127.0.0.1/a", "text/html");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/a"), view.getData());
        assertEquals("text/html", view.getType());
        assertTrue(0 != (view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK));
        assertEquals("application/vnd.android.package-archive",
                Utils.intentForAppInstallation(new File("/a.apk")).getType());
        Intent mail = Utils.getMailIntent("a@b.c");
        assertArrayEquals(new String[] {"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void startActivityAddsNewTaskOutsideAnActivityAndReportsFailure() {
        // Starting from the application context, which is not an activity, must add
        // FLAG_ACTIVITY_NEW_TASK, as the platform requires outside an activity.
        assertTrue(Utils.startActivity(mContext, new Intent("com.norbelor.lib.A")));
        Intent started = shadowOf(mContext).getNextStartedActivity();
        assertTrue(0 != (started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK));

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertTrue(Utils.startActivity(activity, new Intent("com.norbelor.lib.B")));
        // Started from an activity, the intent gets no new-task flag.
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // With activity checking on, Robolectric throws when no activity resolves the intent, and
        // the helper reports that failure as false.
        shadowOf(mContext).checkActivities(true);
        assertFalse(Utils.startActivity(mContext, new Intent("com.norbelor.lib.NOBODY")));
    }

    /**
     * Registers a fake activity that accepts ACTION_VIEW with the default category for the given
     * scheme. With activity checking on, such intents then resolve.
     */
    private void addHandler(String packageName, String scheme) {
        ShadowPackageManager pm = shadowOf(mContext.getPackageManager());
        ComponentName cn = new ComponentName(packageName, packageName + ".View");
        pm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(cn, filter);
    }

    @Test
    public void openAppInStoreTriesThePlayAppThenAnyMarketThenTheWeb() {
        shadowOf(mContext).checkActivities(true);
        // Nothing handles market or web links yet, so every attempt fails.
        assertFalse(Utils.openAppInStore(mContext, "com.example", true, true));

        addHandler("org.example.browser", "https");
        // With only a web handler present, the store's web page is opened. An argument starting
        // with '?' is appended as given, while a bare name, as in later calls, becomes ?id=
        // followed by the name.
        assertTrue(Utils.openAppInStore(mContext, "?id=com.example&referrer=x", true, true));
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example&referrer=x"),
                shadowOf(mContext).getNextStartedActivity().getData());

        addHandler("org.example.market", "market");
        assertTrue(Utils.openAppInStore(mContext, "com.example", true, true));
        Intent market = shadowOf(mContext).getNextStartedActivity();
        // Once any market handler exists, the market link is used instead of the web. The intent
        // names no package, so any market app may take it.
        assertEquals(Uri.parse("market://details?id=com.example"), market.getData());
        assertNull(market.getPackage());

        addHandler("com.android.vending", "market");
        assertTrue(Utils.openAppInStore(mContext, "com.example", true, true));
        // When the package registered here handles market links, the intent is pinned to that
        // package.
        assertEquals("com.android.vending", shadowOf(mContext).getNextStartedActivity().getPackage());
    }

    @Test
    public void parcelsRoundTripAndListsStopAtMaxCount() {
        // A parcel written to a String reads back equal through the class's CREATOR.
        assertEquals(new Point(3, 4), Utils.readParcel(Point.class, Utils.writeParcel(new Point(3, 4))));
        String three = Utils.writeParcels(new Point[] {new Point(1, 1), new Point(2, 2), new Point(3, 3)});
        assertEquals(Arrays.asList(new Point(1, 1), new Point(2, 2), new Point(3, 3)),
                Utils.readParcelList(Point.class, three));
        // The count caps how many items are read: a limit of 2 out of 3 stops after the second
        // point.
        assertEquals(Arrays.asList(new Point(1, 1), new Point(2, 2)), Utils.readParcelList(Point.class, three, 2));
        assertEquals(1, Utils.readParcelList(Point.class, three, 1).size());
        // Without a CREATOR nothing can be read
        assertNull(Utils.readParcel(android.os.Parcelable.class, Utils.writeParcel(new Point(3, 4))));
    }

    @Test
    public void runningPackagesStopAtMaxCount() {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (String name : new String[] {"a.one", "b.two", "c.three"}) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            process.processName = name;
            process.pkgList = new String[] {name};
            processes.add(process);
        }
        // Three fake processes, each listing one package, make a full list of three, which the
        // count argument then caps.
        shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        assertEquals(3, Utils.getRunningPackages(mContext).size());
        assertEquals(2, Utils.getRunningPackages(mContext, 2).size());
        assertEquals(1, Utils.getRunningPackages(mContext, 1).size());
    }

    @Test
    public void checksAndRequestsPermissions() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        String camera = Manifest.permission.CAMERA;
        // With no permissions asked for, the check passes.
        assertTrue(Utils.hasPermissions(activity));
        assertFalse(Utils.hasPermissions(activity, camera));
        // A missing permission makes checkPermissions return false and request the permission with
        // the given code.
        assertFalse(Utils.checkPermissions(activity, 7, camera));
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(mContext).grantPermissions(camera);
        assertTrue(Utils.checkPermissions(activity, 8, camera));
        // Once the permission is granted the check passes with no new request, so the last request
        // code is still 7.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void datesBundlesAndRandomNumbers() {
        Calendar first = Calendar.getInstance();
        first.set(2026, Calendar.MARCH, 1, 9, 0);
        Calendar third = Calendar.getInstance();
        third.set(2026, Calendar.MARCH, 3, 18, 0);
        // From 9:00 to 18:00 two days later is 57 hours, and it counts as 2. Reversing the order
        // gives -2, and a null first date gives 0.
        assertEquals(2, Utils.getDateDiff(third.getTime(), first.getTime()));
        assertEquals(-2, Utils.getDateDiff(first.getTime(), third.getTime()));
        assertEquals(0, Utils.getDateDiff(null, first.getTime()));
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // The spring clock change makes the 8th 23 hours long
            Calendar before = Calendar.getInstance();
            before.set(2026, Calendar.MARCH, 7, 12, 0);
            Calendar after = Calendar.getInstance();
            after.set(2026, Calendar.MARCH, 9, 12, 0);
            // Noon to noon across the clock change spans only 47 hours, so counting whole 24-hour
            // blocks would give 1. The helper must still report 2.
            assertEquals(2, Utils.getDateDiff(after.getTime(), before.getTime()));
        } finally {
            TimeZone.setDefault(zone);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("n", 5);
        // The prefix goes in front of the key=value text.
        assertEquals("extras: n=5", Utils.bundleToString(bundle, "extras: "));
        assertNull(Utils.bundleToString(null));

        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 300; i++) {
            // Both bounds are inclusive: 300 draws from 3 to 5 see all three values.
            seen.add(Utils.random(3, 5));
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(3, 4, 5)), seen);
        for (int i = 0; i < 20; i++) {
            // The largest bounds must not overflow into negative results.
            assertTrue(Utils.random(Integer.MAX_VALUE) >= 0);
            assertTrue(Utils.random(Long.MAX_VALUE) >= 0);
        }
    }

    @Test
    public void deviceIdHasThreeSlotsAndSystemPropertiesAreRead() {
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
        // The phone-state permission lets the IMEI be read for the second slot.
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("aa:bb");
        shadowOf((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        shadowOf(tm).setDeviceId("imei");
        // Slots are joined by '_'. With an IMEI present, the third slot stays empty even though a
        // MAC address is set.
        assertEquals("aid_imei_", Utils.getDeviceId(mContext));
        // An IMEI equal to the Android ID is dropped, and the Wi-Fi MAC fills the third slot
        shadowOf(tm).setDeviceId("aid");
        assertEquals("aid__aa:bb", Utils.getDeviceId(mContext));

        // Reads the SDK level Robolectric runs with. A null key gives null rather than an
        // exception.
        assertEquals("35", Utils.getSystemProperty("ro.build.version.sdk"));
        assertNull(Utils.getSystemProperty(null));
    }
}

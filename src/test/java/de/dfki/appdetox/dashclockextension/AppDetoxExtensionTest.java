/*
 * Checks the DashClock extension end to end under Robolectric. A stored rule gets one break now
 * and one two days earlier; a calling package is given the signature the library expects; the
 * service found by the extension action is then created, bound, initialized and asked for an
 * update. The one update it publishes must report a single break today, the blocked app and a
 * click intent for the main activity.
 */
package de.dfki.appdetox.dashclockextension;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.data.RulesDAO;
import de.dfki.appdetox.rules.ForbidEternally;
import de.dfki.appdetox.ui.activities.MainActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class AppDetoxExtensionTest {

    /**
     * Writes a break row through the content resolver, so it goes through the app's provider like
     * other stored breaks.
     */
    private static void insertBreak(long ruleId, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("rule_id", ruleId);
        values.put("rule_break_timestamp", timestamp);
        RuntimeEnvironment.getApplication().getContentResolver().insert(AppDetoxContract.RuleBreaks.CONTENT_URI, values);
    }

    /** Plays the DashClock app: finds the extension, binds, initializes, asks for an update. */
    @Test
    public void publishesTodaysBreaksAndTheAppsBlockedNow() throws Exception {
        ForbidEternally rule = new ForbidEternally();
        rule.setApp("com.example.game");
        // The id returned by RulesDAO.insert is the one the break rows point to.
        long ruleId = RulesDAO.insert(rule)._id;
        insertBreak(ruleId, System.currentTimeMillis());
        // 2 * 24 * 3600 * 1000 = 172,800,000 ms, two days back, so this break falls outside today
        // and the expected count stays 1.
        insertBreak(ruleId, System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);

        // The library answers only the DashClock app, which it knows by its signature.
        Application app = RuntimeEnvironment.getApplication();
        // The expected signature is a private static field of the library, read by reflection.
        Field signature = DashClockExtension.class.getDeclaredField("DASHCLOCK_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo host = new PackageInfo();
        host.packageName = "com.example.host";
        host.signatures = new Signature[] {(Signature) signature.get(null)};
        shadowOf(app.getPackageManager()).installPackage(host);
        // Mapping uid 20000 to the host package and setting it as the binder's calling uid makes
        // the extension see the calls as coming from that signed package.
        shadowOf(app.getPackageManager()).setPackagesForUid(20000, host.packageName);
        ShadowBinder.setCallingUid(20000);

        Intent bind = new Intent(DashClockExtension.ACTION_EXTENSION);
        // Exactly one service must answer the action, guarded by the read permission and declaring
        // protocol version 2 in its meta-data.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        ServiceInfo info = found.get(0).serviceInfo;
        assertEquals(DashClockExtension.PERMISSION_READ_EXTENSION_DATA, info.permission);
        assertEquals(2, info.metaData.getInt("protocolVersion"));
        bind.setClassName(info.packageName, info.name);

        // The service class named in the manifest is created, so the test follows whatever class
        // the manifest declares.
        DashClockExtension service = Robolectric.buildService(
                Class.forName(info.name).asSubclass(DashClockExtension.class), bind).create().get();
        IExtension extension = IExtension.Stub.asInterface(service.onBind(bind));
        // Updates are collected in a blocking queue so the test can wait for one that may arrive
        // from another thread.
        BlockingQueue<ExtensionData> published = new LinkedBlockingQueue<>();
        extension.onInitialize(new IExtensionHost.Stub() {
            @Override public void publishUpdate(ExtensionData data) { published.add(data); }
            @Override public void addWatchContentUris(String[] uris) { }
            @Override public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) { }
            @Override public void removeAllWatchContentUris() { }
        }, false);
        extension.onUpdate(DashClockExtension.UPDATE_REASON_INITIAL);

        // Waits up to 10 seconds for the first published update.
        ExtensionData data = published.poll(10, TimeUnit.SECONDS);
        assertEquals(":( 1\n ! 1", data.status());
        assertEquals("1 rule break today", data.expandedTitle());
        assertEquals("com.example.game is blocked now", data.expandedBody());
        assertEquals(MainActivity.class.getName(), data.clickIntent().getComponent().getClassName());
    }
}

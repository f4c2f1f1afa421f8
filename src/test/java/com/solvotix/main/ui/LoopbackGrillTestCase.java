/*
 * Gives the loopback tests a Wi-Fi state and a host for the app's services. Before each test the
 * Wi-Fi shadow gets the "home" network, a DHCP address and a scan holding "home". host, created
 * and started play the system's part: create the service and register its binder, run the tap,
 * consume the start intent the tap queued, deliver startCommand, and report the service as
 * running. Services, grills and threads are recorded in lists; stopAll destroys the services,
 * closes the grills and joins the threads. The dialog lookups poll with waitFor until the dialog
 * shows.
 */
package com.solvotix.main.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import grill.GrillStandIn;

/**
 * Base of the tests against the grill stand-in on loopback (LocalGrillTest, ServerModeTest): the phone
 * is 127.0.0.9/8 on Wi-Fi "home"; the test plays the host's part for the services a tap starts and
 * binds, and stops them, their threads and the stand-ins after each test.
 */
public abstract class LoopbackGrillTestCase extends AppTestCase {

    /**
     * Services still to destroy; stop removes entries, so a second stop on the same service does
     * nothing.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<Closeable> standIns = new ArrayList<>();
    /**
     * Threads interrupted by stop, joined in stopAll.
     */
    private final List<Thread> threads = new ArrayList<>();
    protected GrillStandIn.Grill grill;
    protected MainActivity main;

    @Before
    public void loopbackWifi() {
        // Notification and location permissions are granted up front, so no test meets a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        wifi("home");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0900007f; // 127.0.0.9, low byte first
        dhcp.netmask = 0x000000ff;   // 255.0.0.0
        wifiManager().setDhcpInfo(dhcp);
        // By default a scan finds "home".
        scan(true);
    }

    @After
    public void stopAll() throws Exception {
        // A copy is iterated because stop removes from services.
        for (ServiceController<?> service : new ArrayList<>(services)) stop(service);
        // Grills are closed after the services are destroyed.
        for (Closeable standIn : standIns) standIn.close();
        // Each join waits at most 15 seconds and doesn't fail if the thread is still alive.
        for (Thread thread : threads) thread.join(15000);
    }

    private ShadowWifiManager wifiManager() {
        return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
    }

    protected void wifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        wifiManager().setConnectionInfo(info);
    }

    /** Sets the Wi-Fi scan's results: network "home", or none. */
    protected void scan(boolean home) {
        List<ScanResult> results = new ArrayList<>();
        // A single WPA2 network at -50 dBm on 2412 MHz.
        if (home) results.add(ShadowScanResult.newInstance("home", "02:00:00:00:00:01", "[WPA2-PSK]", -50, 2412));
        wifiManager().setScanResults(results);
    }

    /** A scan that finds "home" ends while the dialog is open; "home" is then chosen in its network list. */
    protected void scanEndsAndHomeIsChosen(View dialog) {
        scan(true);
        // The broadcast reaches receivers only when the main looper runs, hence the idle that
        // follows.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        Spinner networks = dialog.findViewById(R.id.wifiSelector);
        // If "home" isn't listed, the selection stays as it is.
        for (int i = 0; i < networks.getCount(); i++) if (networks.getItemAtPosition(i).equals("home")) networks.setSelection(i);
        // Idling again lets the spinner's selection listener run.
        idle();
    }

    /** Whether a dialog still listens for scan results. */
    protected boolean scanReceiverLeft() {
        idle();
        // True while any receiver is still registered for scan results.
        return shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /** Keeps the stand-in to close after the test. */
    protected <T extends Closeable> T standIn(T standIn) {
        standIns.add(standIn);
        return standIn;
    }

    /** The service created as the host would, and given to the app's next bindService to it; stopped after the test. */
    protected <T extends Service> ServiceController<T> created(Class<T> type) {
        // Created only; the start command comes later, in host.
        ServiceController<T> service = Robolectric.buildService(type).create();
        services.add(service);
        // The binder from onBind is what the app's later bindService to this component receives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.get().onBind(null));
        return service;
    }

    /** Plays the host's part for the service the action starts and binds. */
    protected <T extends Service> ServiceController<T> host(Class<T> type, Runnable action) {
        ServiceController<T> service = created(type);
        action.run();
        // The intent the app actually sent is delivered, so the service sees its extras.
        service.withIntent(started(type)).startCommand(0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, type);
        // The service is reported as running, for app code that asks ActivityManager.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        return service;
    }

    /** The next start (or bind) of that service the app asked for. */
    protected Intent started(Class<?> type) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Queued intents for other services are consumed and dropped while searching.
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedService()) != null; )
                if (next.getComponent().getClassName().equals(type.getName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** Destroys the service and interrupts its thread (joined after the test). */
    protected void stop(ServiceController<?> service) throws Exception {
        // Only services still in the list are stopped, so each is destroyed once.
        if (!services.remove(service)) return;
        service.destroy();
        // The thread is read by reflection: monitorThread for GrillMonitorService, workerThread
        // for any other service.
        Field field = service.get().getClass().getDeclaredField(service.get() instanceof GrillMonitorService ? "monitorThread" : "workerThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(service.get());
        // null when the service never started its thread.
        if (thread != null) {
            thread.interrupt();
            threads.add(thread);
        }
    }

    protected String text(int id) {
        return text(main, id);
    }

    protected void click(int id) {
        main.findViewById(id).performClick();
    }

    protected int color(int id) {
        return ((TextView) main.findViewById(id)).getCurrentTextColor();
    }

    /** The content of the showing dialog of that class. */
    protected View dialog(Class<? extends DialogFragment> type) {
        View[] view = new View[1];
        waitFor(() -> {
            // If several matching dialogs are showing, the last one in the fragment list is
            // returned.
            for (Fragment fragment : main.getSupportFragmentManager().getFragments())
                if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null && ((DialogFragment) fragment).getDialog().isShowing())
                    view[0] = ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
            return view[0] != null;
        });
        return view[0];
    }

    /** The content of the framework dialog shown under the tag on another screen. */
    protected static View dialog(Activity screen, String tag) {
        // Returns only once the tag is present; it assumes the fragment's dialog exists by then.
        waitFor(() -> screen.getFragmentManager().findFragmentByTag(tag) != null);
        return ((android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }
}

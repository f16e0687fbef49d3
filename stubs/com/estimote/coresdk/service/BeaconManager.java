// Stand-in for the Estimote SDK's BeaconManager: ranges and monitors the beacons fed in through feedBeacons.
package com.estimote.coresdk.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BeaconManager {

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface BeaconRangingListener {
        void onBeaconsDiscovered(BeaconRegion region, List<Beacon> beacons);
    }

    public interface BeaconMonitoringListener {
        void onEnteredRegion(BeaconRegion region, List<Beacon> beacons);

        void onExitedRegion(BeaconRegion region);
    }

    // The radio is shared: every connected manager sees the same beacons.
    private static final List<BeaconManager> CONNECTED = new ArrayList<>();
    private static List<Beacon> beaconsInRange = Collections.emptyList();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<BeaconRegion> rangedRegions = new LinkedHashSet<>();
    private final Set<BeaconRegion> monitoredRegions = new LinkedHashSet<>();
    private final Set<BeaconRegion> regionsInside = new HashSet<>();
    private boolean firstScanPending;
    private BeaconRangingListener rangingListener;
    private BeaconMonitoringListener monitoringListener;

    /**
     * The context is ignored here; Estimote's manager keeps it to bind its scanning service on
     * connect.
     */
    public BeaconManager(Context context) {
    }

    /**
     * The beacons now in range, as one scan: ranged regions report their matches, and monitored
     * regions report entering or leaving. Listeners run on the main thread.
     */
    public static void feedBeacons(List<Beacon> beacons) {
        // Estimote's manager has no such method and reports on a timed Bluetooth scan cycle; here
        // results arrive only when this is called, so ranged regions get nothing between calls.
        List<BeaconManager> managers;
        synchronized (CONNECTED) {
            beaconsInRange = new ArrayList<>(beacons);
            managers = new ArrayList<>(CONNECTED);
        }
        for (BeaconManager manager : managers) {
            manager.scan(Looper.myLooper() != Looper.getMainLooper());
        }
    }

    public void setRangingListener(BeaconRangingListener listener) {
        rangingListener = listener;
    }

    public BeaconRangingListener getRangingListener() {
        return rangingListener;
    }

    public void setMonitoringListener(BeaconMonitoringListener listener) {
        monitoringListener = listener;
    }

    public BeaconMonitoringListener getMonitoringListener() {
        return monitoringListener;
    }

    public void connect(final ServiceReadyCallback callback) {
        // Nothing is bound: the manager joins the shared list and the ready callback is posted to
        // the main thread, while Estimote's connect calls back only once its service is bound.
        synchronized (CONNECTED) {
            if (!CONNECTED.contains(this)) {
                CONNECTED.add(this);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceReady();
            }
        });
    }

    /** Leaves the service; ranging and monitoring stop. */
    public void disconnect() {
        // Estimote's disconnect unbinds its service; here it only leaves the shared list and drops
        // every region.
        synchronized (CONNECTED) {
            CONNECTED.remove(this);
        }
        synchronized (this) {
            rangedRegions.clear();
            monitoredRegions.clear();
            regionsInside.clear();
        }
    }

    public void startRanging(BeaconRegion region) {
        synchronized (this) {
            rangedRegions.add(region);
        }
        firstScan();
    }

    public void stopRanging(BeaconRegion region) {
        synchronized (this) {
            rangedRegions.remove(region);
        }
    }

    public void startMonitoring(BeaconRegion region) {
        synchronized (this) {
            monitoredRegions.add(region);
        }
        firstScan();
    }

    public void stopMonitoring(String regionId) {
        synchronized (this) {
            for (BeaconRegion region : new ArrayList<>(monitoredRegions)) {
                if (region.getIdentifier().equals(regionId)) {
                    monitoredRegions.remove(region);
                    regionsInside.remove(region);
                }
            }
        }
    }

    /** The first result of newly started regions comes later, as from the radio. */
    private synchronized void firstScan() {
        if (firstScanPending) {
            return;
        }
        firstScanPending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BeaconManager.this) {
                    firstScanPending = false;
                }
                scan(false);
            }
        });
    }

    private void scan(boolean later) {
        final List<Beacon> beacons;
        synchronized (CONNECTED) {
            if (!CONNECTED.contains(this)) {
                return;
            }
            beacons = beaconsInRange;
        }
        if (!later) {
            report(beacons);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    report(beacons);
                }
            });
        }
    }

    private void report(List<Beacon> beacons) {
        List<BeaconRegion> ranged;
        List<BeaconRegion> monitored;
        synchronized (this) {
            ranged = new ArrayList<>(rangedRegions);
            monitored = new ArrayList<>(monitoredRegions);
        }
        for (BeaconRegion region : ranged) {
            if (rangingListener != null) {
                rangingListener.onBeaconsDiscovered(region, matching(region, beacons));
            }
        }
        for (BeaconRegion region : monitored) {
            List<Beacon> matches = matching(region, beacons);
            boolean wasInside;
            synchronized (this) {
                wasInside = matches.isEmpty() ? regionsInside.remove(region) : !regionsInside.add(region);
            }
            if (monitoringListener == null) {
                continue;
            }
            if (!matches.isEmpty() && !wasInside) {
                monitoringListener.onEnteredRegion(region, matches);
            } else if (matches.isEmpty() && wasInside) {
                monitoringListener.onExitedRegion(region);
            }
        }
    }

    private static List<Beacon> matching(BeaconRegion region, List<Beacon> beacons) {
        List<Beacon> matches = new ArrayList<>();
        for (Beacon beacon : beacons) {
            if (region.matches(beacon)) {
                matches.add(beacon);
            }
        }
        return matches;
    }
}

/*
 * Builds a list of hardware facts for BaseFragment to show: battery readings, radio and USB
 * features, and the Bluetooth and Wi-Fi MAC addresses, as Spec.Title headers each followed by
 * Spec.Entry rows. Caching is disabled, so loadServer gathers everything from the platform each
 * time it runs. Battery data comes from the sticky ACTION_BATTERY_CHANGED intent plus a reflective
 * capacity read through getBatteryCapacity. The feature rows are always present as Yes or No,
 * while many battery and MAC rows are left out when their value is missing.
 */
package com.galvozo.myspecs.ui.fragments.specs;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import com.galvozo.macros.Strings;
import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.adapters.ContentAdapter;
import com.galvozo.myspecs.ui.fragments.BaseFragment;
import com.galvozo.myspecs.ui.models.Spec;
import com.galvozo.myspecs.ui.models.SpecBase;
import com.galvozo.utils.Logger;
import com.galvozo.utils.Utils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class SpecsHardwareFragment extends BaseFragment<SpecBase> {

    @Override
    public boolean canLoadMore() {
        return false;
    }

    @Override
    public boolean isGrid() {
        return false;
    }

    @Override
    public BaseAdapter getAdapter() {
        return new ContentAdapter(getActivity(), new CompositeDisposable());
    }

    /**
     * Each subscription gets a new empty list, so no stored rows are shown before loadServer's
     * result.
     */
    @Override
    public Single<List<SpecBase>> loadCache() {
        return Single.fromCallable(ArrayList::new);
    }

    @Override
    public Completable insertCache(List<SpecBase> baseList) {
        return Completable.complete();
    }

    @Override
    public Completable deleteCache(List<SpecBase> baseList) {
        return Completable.complete();
    }

    @Override
    public List<SpecBase> loadServer() throws Throwable {
        // 35 is only the starting capacity; the list grows if more rows are added.
        List<SpecBase> contents = new ArrayList<>(35);

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Sticky broadcast: registering a null receiver returns the last battery state
        Intent intent = getActivity().registerReceiver(null, iFilter);

        // With no sticky battery intent, the Battery title is added further down, and only if the
        // capacity is known.
        if (intent != null) {
            contents.add(new Spec.Title("Battery"));

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Both extras default to -1 when absent, and the row needs both. The float cast avoids
            // integer division: level 45, scale 100 gives 0.45, and 45.0 is passed to
            // Utils.round2.
            if (level != -1 && scale != -1) {
                double percentage = (level / (float) scale);
                contents.add(new Spec.Entry("Level", "" + Utils.round2((percentage * 100))));
            }

            // A missing health extra leaves -1 and the row is skipped; other values go through
            // getBatteryHealthStatus.
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            if (health != -1) contents.add(new Spec.Entry("Health", getBatteryHealthStatus(health)));

            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // The voltage extra is in millivolts, so 4200 is shown as "4.2V"; zero or missing
            // values add no row.
            if (voltage > 0) contents.add(new Spec.Entry("Voltage", "" + (voltage / 1000.0) + "V"));

            // The extra is in tenths of a degree and is divided as an int, so 315 becomes 31 and
            // the fraction is dropped. A missing extra defaults to 0, and any reading under 10
            // also gives 0, so no row is added.
            int temperature = (intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)) / 10;
            if (temperature > 0) contents.add(new Spec.Entry("Temperature", "" + temperature + "\u00B0C"));
        }

        // getBatteryCapacity returns -1 when the reflective read fails, and the row is then
        // skipped.
        double batteryCapacity = getBatteryCapacity();
        if (batteryCapacity != -1) {
            // The heading is added here only when the intent block above did not add it, so it
            // appears once.
            if (intent == null) contents.add(new Spec.Title("Battery"));
            contents.add(new Spec.Entry("Capacity", "" + Utils.round2(batteryCapacity) + "mAh"));
        }

        if (intent != null) {
            String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            if (!Strings.isEmpty(technology)) contents.add(new Spec.Entry("Technology", technology));

            int currentStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // BATTERY_STATUS_FULL also counts as charging, so a full battery still reports "Yes".
            boolean isCharging = currentStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                    currentStatus == BatteryManager.BATTERY_STATUS_FULL;
            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

            contents.add(new Spec.Entry("Is charging", isCharging ? "Yes" : "No"));
            // A plug value other than USB or AC, including -1 when the extra is absent, is shown
            // as "Unknown".
            if (isCharging)
                contents.add(new Spec.Entry("Charging type",
                        usbCharge ? "USB" : acCharge ? "AC" : "Unknown"));
        }

        contents.add(new Spec.Title("Wireless"));

        PackageManager packageManager = getActivity().getPackageManager();

        String bluetooth = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) ? "Yes" : "No";
        contents.add(new Spec.Entry("Bluetooth", bluetooth));

        String bluetoothLE = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ? "Yes" : "No";
        contents.add(new Spec.Entry("Bluetooth LE", bluetoothLE));

        String gps = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) ? "Yes" : "No";
        contents.add(new Spec.Entry("GPS", gps));

        String nfc = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC) ? "Yes" : "No";
        contents.add(new Spec.Entry("NFC", nfc));

        String nfcCardEmulation = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION) ? "Yes" : "No";
        contents.add(new Spec.Entry("NFC Card Emulation", nfcCardEmulation));

        boolean hasWifi = packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI);
        contents.add(new Spec.Entry("Wi-Fi", hasWifi ? "Yes" : "No"));

        // The Wi-Fi sub-features are listed only when the device reports Wi-Fi at all.
        if (hasWifi) {
            String wifiAwareness = packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE) ? "Yes" : "No";
            contents.add(new Spec.Entry("Wi-Fi Aware", wifiAwareness));

            String wifiDirect = packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT) ? "Yes" : "No";
            contents.add(new Spec.Entry("Wi-Fi Direct", wifiDirect));

            String wifiPasspoint = packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_PASSPOINT) ? "Yes" : "No";
            contents.add(new Spec.Entry("Wi-Fi Passpoint", wifiPasspoint));

            // The strict greater-than leaves out Lollipop itself, so these two rows appear from
            // the next API level up.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);

                String wifi5Ghz = wifiManager.is5GHzBandSupported() ? "Yes" : "No";
                contents.add(new Spec.Entry("Wi-Fi 5Ghz", wifi5Ghz));

                String wifiP2P = wifiManager.isP2pSupported() ? "Yes" : "No";
                contents.add(new Spec.Entry("Wi-Fi P2P", wifiP2P));
            }
        }

        // The address is read from a secure setting by key; the row is added only when
        // Strings.isEmpty rejects the value.
        String bluetoothMac = Settings.Secure.getString(getActivity().getContentResolver(),
                "bluetooth_address");
        if (!Strings.isEmpty(bluetoothMac))
            contents.add(new Spec.Entry("Bluetooth Mac", bluetoothMac));

        WifiManager manager = (WifiManager) getActivity().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = manager.getConnectionInfo();
        String macAddress = wInfo.getMacAddress();

        // When the connection info gives no address, the wlan0 sysfs file is read instead. A read
        // failure is logged and macAddress keeps its earlier value, so the row may still be
        // skipped below.
        if (Strings.isEmpty(macAddress)) {
            try {
                RandomAccessFile reader = new RandomAccessFile("/sys/class/net/wlan0/address", "r");
                macAddress = reader.readLine();
                reader.close();
            } catch (Throwable t) {
                Logger.wrap(t);
            }
        }

        if (!Strings.isEmpty(macAddress))
            contents.add(new Spec.Entry("Wi-Fi Mac", macAddress));

        // The OTG row reports whether the device declares USB host support.
        contents.add(new Spec.Title("USB"));
        String usb = packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST) ? "Yes" : "No";
        contents.add(new Spec.Entry("OTG", usb));

        return contents;
    }

    /**
     * Builds the hidden PowerProfile class by reflection, passing the activity as its Context, and
     * reads its "battery.capacity" average power. The (double) cast unboxes the returned Object. A
     * missing class or method, or a result that is not a Double, throws, is logged, and leaves the
     * -1 sentinel.
     */
    private double getBatteryCapacity() {
        double capacity = -1;

        try {
            Object powerProfile = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class).newInstance(getActivity());

            capacity = (double) Class
                    .forName("com.android.internal.os.PowerProfile")
                    .getMethod("getAveragePower", String.class)
                    .invoke(powerProfile, "battery.capacity");
        } catch (Throwable t) {
            Logger.wrap(t);
        }

        return capacity;
    }

    /**
     * Maps a BatteryManager health constant to a label. Any value without a case, including
     * BATTERY_HEALTH_UNKNOWN, gives "Unknown".
     */
    private String getBatteryHealthStatus(int health) {
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                return "Cold";
            case BatteryManager.BATTERY_HEALTH_DEAD:
                return "Dead";
            case BatteryManager.BATTERY_HEALTH_GOOD:
                return "Good";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                return "Overheating";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                return "Over Voltage";
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                return "Unspecified Failure";
            default:
                return "Unknown";
        }
    }

}

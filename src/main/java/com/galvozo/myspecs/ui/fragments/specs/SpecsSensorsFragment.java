package com.galvozo.myspecs.ui.fragments.specs;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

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

import java.util.ArrayList;
import java.util.List;

/**
 * The sensors display fragment
 */

public class SpecsSensorsFragment extends BaseFragment<SpecBase> implements SensorEventListener {

    /**
     * The sensor manager
     */
    private SensorManager sm;

    /**
     * The sensor list
     */
    private List<Sensor> sensorList;

    /**
     * The data list
     */
    private final List<SpecBase> list = new ArrayList<>(20);

    /**
     * Creates the fragment adapter
     *
     * @return base adapter
     */
    @Override
    public BaseAdapter getAdapter() {
        return new ContentAdapter(getActivity(), new CompositeDisposable());
    }

    /**
     * Checks if can load more
     *
     * @return can load more
     */
    @Override
    public boolean canLoadMore() {
        return false;
    }

    /**
     * Checks if is grid display
     *
     * @return is grid
     */
    @Override
    public boolean isGrid() {
        return false;
    }

    /**
     * Loads from cache
     *
     * @return observable
     */
    @Override
    public Single<List<SpecBase>> loadCache() {
        // The cache is always empty, so the entries are always built by loadServer.
        return Single.fromCallable(ArrayList::new);
    }

    /**
     * Loads from server
     *
     * @return data list
     *
     * @throws Throwable exception
     */
    @Override
    public List<SpecBase> loadServer() throws Throwable {
        // Checks if list is empty
        if (list.isEmpty()) {
            // Initialize
            sm = (SensorManager) getActivity().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);

            // Get the sensor list
            sensorList = sm.getSensorList(Sensor.TYPE_ALL);

            // Loop all sensors
            // This runs only while list is empty, so later loads return the same list without
            // registering again. Entries are added in sensorList order, so an entry's index equals
            // its sensor's index in sensorList, which onSensorChanged relies on. With no sensors,
            // the list stays empty and nothing is registered.
            for (final Sensor sensor : sensorList) {
                // Add name
                SpecBase spec = new Spec.Entry(sensor.getName(), " ");
                // " " is the placeholder value until the sensor's first event arrives.
                list.add(spec);

                // Register it
                sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        // Return the data list
        return list;
    }

    /**
     * Called when accuracy for a sensor changed
     *
     * @param sensor   sensor
     * @param accuracy value
     */
    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    /**
     * Called when a sensor value changed
     *
     * @param event value
     */
    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Get the sensor type
        final int type = event.sensor.getType();

        // The spec value
        String value;

        // Get the index
        final int index = sensorList.indexOf(event.sensor);

        // Switch the sensor type and create the value
        switch (type) {
            // Each case reads only the values its sensor type defines. The uncalibrated types
            // below also read values[3] to values[5].
            case Sensor.TYPE_ACCELEROMETER:
            case Sensor.TYPE_LINEAR_ACCELERATION:
            case Sensor.TYPE_GRAVITY:
                value = String.format("X=%sm/s\u00B2 Y=%sm/s\u00B2 Z=%sm/s\u00B2", Utils.round1(event.values[0]), Utils.round1(event.values[1]), Utils.round1(event.values[2]));
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                value = String.format("X=%s\u03BCT Y=%s\u03BCT Z=%s\u03BCT", Utils.round1(event.values[0]), Utils.round1(event.values[1]), Utils.round1(event.values[2]));
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                value = String.format("X=%s Y=%s Z=%s", Utils.round1(event.values[0]), Utils.round1(event.values[1]), Utils.round1(event.values[2]));
                break;
            case Sensor.TYPE_GYROSCOPE:
                value = String.format("X=%srad/s Y=%srad/s Z=%srad/s", Utils.round1(event.values[0]), Utils.round1(event.values[1]), Utils.round1(event.values[2]));
                break;
            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                // values[3] to values[5] hold the estimated hard-iron bias.
                value = String.format("X=%s\u03BCT Y=%s\u03BCT Z=%s\u03BCT\nIron bias: X=%s\u03BCT Y=%s\u03BCT Z=%s\u03BCT", Utils.round1(event.values[0]), Utils.round1(event.values[1]), Utils.round1(event.values[2]), Utils.round1(event.values[3]), Utils.round1(event.values[4]), Utils.round1(event.values[5]));
                break;
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                // values[3] to values[5] hold the estimated drift.
                value = String.format("X=%srad/s Y=%srad/s Z=%srad/s\nEstimated drift: X=%srad/s Y=%srad/s Z=%srad/s", Utils.round1(event.values[0]), Utils.round1(event.values[1]), Utils.round1(event.values[2]), Utils.round1(event.values[3]), Utils.round1(event.values[4]), Utils.round1(event.values[5]));
                break;
            case Sensor.TYPE_LIGHT:
                value = String.format("Illuminance=%slx", Utils.round1(event.values[0]));
                break;
            case Sensor.TYPE_PRESSURE:
                value = String.format("Air pressure=%shPa", Utils.round1(event.values[0]));
                break;
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                // %% prints a literal percent sign.
                value = String.format("Relative humidity=%s%%", Utils.round1(event.values[0]));
                break;
            case Sensor.TYPE_ORIENTATION:
                value = String.format("Azimuth=%s\u00B0 Pitch=%s\u00B0 Roll=%s\u00B0", Utils.round1(event.values[0]), Utils.round1(event.values[1]), Utils.round1(event.values[2]));
                break;
            case Sensor.TYPE_PROXIMITY:
                value = String.format("Distance=%scm", Utils.round1(event.values[0]));
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                value = String.format("Air temperature=%s\u00B0C", Utils.round1(event.values[0]));
                break;
            case Sensor.TYPE_TEMPERATURE:
                value = String.format("Device temperature=%s\u00B0C", Utils.round1(event.values[0]));
                break;
            default:
                // Sensor types without a case keep a blank value.
                value = " ";
                break;
        }

        // Set the value
        ((Spec.Entry) list.get(index)).value = value;

        // Notify item changed
        baseUI.getAdapter().notifyItemChanged(index);
    }

    /**
     * Save to cache
     *
     * @param list data list
     *
     * @return observable
     */
    @Override
    public Completable insertCache(final List<SpecBase> list) {
        // There is no cache to write, so this completes at once.
        return Completable.complete();
    }

    /**
     * Delete cache
     *
     * @param list data list
     *
     * @return observable
     */
    @Override
    public Completable deleteCache(final List<SpecBase> list) {
        return Completable.complete();
    }

    /**
     * Unregister the listener
     */
    @Override
    public void onDestroy() {
        // sm is null if loadServer never ran. The resulting NullPointerException is caught and
        // logged, so super.onDestroy still runs.
        try {
            // This removes the listener from every sensor it was registered for.
            sm.unregisterListener(this);
        } catch (Throwable t) {
            // Catch exception
            Logger.wrap(t);
        }

        // Call super
        super.onDestroy();
    }
}

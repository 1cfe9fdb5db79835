package com.galvozo.myspecs.ui.fragments.specs;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvozo.macros.Strings;
import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.adapters.ContentAdapter;
import com.galvozo.myspecs.ui.fragments.BaseFragment;
import com.galvozo.myspecs.ui.models.Spec;
import com.galvozo.myspecs.ui.models.SpecBase;
import com.galvozo.utils.Logger;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings("unused")
public class SpecsDeviceFragment extends BaseFragment<SpecBase> implements GLSurfaceView.Renderer {

    @SuppressWarnings("SpellCheckingInspection")
    private static final String CPU_INFO_DIR = "/sys/devices/system/cpu/";

    private GLSurfaceView glSurfaceView;

    private final Map<String, String> gpuMap = new HashMap<>(4);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Renderer callbacks run on the GL thread, not the UI thread. The GPU rows therefore
        // arrive after the first load, through onSurfaceCreated.
        glSurfaceView = new GLSurfaceView(getActivity());
        // This requests an OpenGL ES 2.0 context. It must be called before setRenderer.
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setRenderer(this);
        // setRenderMode is valid only after setRenderer. WHEN_DIRTY keeps onDrawFrame from being
        // called continuously.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        Log.e("SpecsDeviceFragment", "" + (view instanceof SwipeRefreshLayout));
        // The surface goes into the parent container, not into the returned view, so container
        // must be non-null here.
        container.addView(glSurfaceView);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The surface goes with the view it was added for; leaving the window ends its GL thread
        // before the fragment detaches, so no renderer callback comes after.
        ((ViewGroup) glSurfaceView.getParent()).removeView(glSurfaceView);
        super.onDestroyView();
    }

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

    @Override
    public Single<List<SpecBase>> loadCache() {
        // There is no cache: this yields an empty list and the insert and delete calls do nothing,
        // so every load reads the device again through loadServer.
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
        List<SpecBase> contents = new ArrayList<>(20);

        contents.add(new Spec.Title("CPU"));

        // HashMap iteration has no fixed order, so the CPU rows appear in arbitrary order.
        Map<String, String> cpuInfo = getCPUInfo();
        for (String key : cpuInfo.keySet()) {
            contents.add(new Spec.Entry(key, cpuInfo.get(key)));
        }

        contents.add(new Spec.Entry("ABI", getAbi()));
        int numberOfCores = getNumberOfCores();
        contents.add(new Spec.Entry("No. of cores", numberOfCores + ""));

        // Core indices are assumed to run from cpu0 to cpu(n-1) under sysfs.
        for (int i = 0; i < numberOfCores; i++) {
            long[] minMax = getMinMaxFreq(i);
            long currentFreq = getCurrentFreq(i);

            contents.add(new Spec.Title("Core " + i));
            // A value of -1 means the sysfs read failed.
            contents.add(new Spec.Entry("Min Frequency", minMax[0] == -1 ? "Unknown" : minMax[0] + ""));
            contents.add(new Spec.Entry("Max Frequency", minMax[1] == -1 ? "Unknown" : minMax[1] + ""));
            // An offline core has no readable scaling_cur_freq, so its -1 is shown as "Stopped".
            contents.add(new Spec.Entry("Current Frequency", currentFreq == -1 ? "Stopped" : currentFreq + ""));
        }

        contents.add(new Spec.Title("GPU"));

        ActivityManager activityManager = (ActivityManager) getActivity().getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        contents.add(new Spec.Entry("GLES Version", activityManager.getDeviceConfigurationInfo().
                getGlEsVersion()));

        synchronized (gpuMap) {
            for (String key : gpuMap.keySet()) {
                contents.add(new Spec.Entry(key, gpuMap.get(key)));
            }
        }

        return contents;
    }

    /**
     * Parses "key : value" lines from /proc/cpuinfo. Lines without a colon, such as blank
     * separators, are skipped. Only the text between the first and second colon is kept as the
     * value. A key repeated across processor blocks keeps its last value. On any failure, whatever
     * was parsed so far is returned, which may be empty.
     */
    public static Map<String, String> getCPUInfo() {
        Map<String, String> result = new HashMap<>();
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = br.readLine()) != null) {
                String[] strings = line.split(":");
                if (strings.length > 1) {
                    // Underscores in the raw key become spaces before Strings.title is applied, so
                    // "cpu_part" is treated as "cpu part". Any "Cpu" is then upper-cased to "CPU".
                    result.put(Strings.title(strings[0].trim()
                            .replace(" ", "_")
                            .replaceAll("_", " ")).replaceAll("Cpu", "CPU"), strings[1].trim());
                }
            }
            br.close();
        } catch (Throwable t) {
            Logger.wrap(t);
        }
        return result;
    }

    /**
     * Gets the number of cores available in this device, across all
     * processors. Requires: Ability to peruse the filesystem at
     * "/sys/devices/system/cpu"
     *
     * @return The number of cores, or 1 if failed to get result
     */
    @SuppressWarnings({"deprecation"})
    private int getNumCoresLegacy() {
        // Private Class to display only CPU devices in the directory
        // listing
        //noinspection CodeBlock2Expr
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //noinspection SpellCheckingInspection
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }

        // If listFiles returns null, the resulting exception is caught and 1 is returned.
        try {
            // Get directory containing CPU info
            File dir = new File(CPU_INFO_DIR);
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch (Throwable t) {
            // Default to return 1 core
            return 1;
        }
    }

    private String getAbi() {
        // SUPPORTED_ABIS exists from API 21 and its first entry is the preferred ABI. Older
        // versions fall back to CPU_ABI.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }

    /**
     * Gets the number of cores available in this device, falling back to
     * counting the CPU devices in "/sys/devices/system/cpu" on older versions.
     *
     * @return The number of cores
     */
    private int getNumberOfCores() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            return getNumCoresLegacy();
        }
    }

    /**
     * Gets the current frequency of the CPU specified by core #, as read
     * from sysfs divided by 1000
     *
     * @param core The core #
     * @return The current frequency of the specified core, -1 on error
     */
    private long getCurrentFreq(int core) {
        String path = "/sys/devices/system/cpu/cpu" + core + "/cpufreq/scaling_cur_freq";
        try {
            RandomAccessFile reader = new RandomAccessFile(path, "r");
            // Sysfs frequencies are in kHz, so dividing by 1000 gives MHz. For example, 1804800
            // becomes 1804, truncated.
            return Long.parseLong(reader.readLine()) / 1000;
        } catch (Throwable t) {
            // Core is offline or the value is unreadable
        }

        return -1;
    }

    /**
     * Gets the minimum/maximum frequency of the CPU specified by core #,
     * as read from sysfs divided by 1000
     *
     * @param core The core #
     * @return The minimum/maximum frequency of the specified core,
     * both -1 on error
     */
    private long[] getMinMaxFreq(int core) {
        String minPath = "/sys/devices/system/cpu/cpu" + core + "/cpufreq/cpuinfo_min_freq";
        String maxPath = "/sys/devices/system/cpu/cpu" + core + "/cpufreq/cpuinfo_max_freq";
        long min = -1, max = -1;
        try {
            // Any failure leaves both values at -1. A failed min read skips the max read, and the
            // catch resets min after a failed max read.
            RandomAccessFile reader = new RandomAccessFile(minPath, "r");
            min = Long.parseLong(reader.readLine()) / 1000;
            reader = new RandomAccessFile(maxPath, "r");
            max = Long.parseLong(reader.readLine()) / 1000;
        } catch (Throwable t) {
            min = -1;
        }

        return new long[]{min, max};
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.e("onSurfaceCreated", "Got here.");
        // Clearing first means a re-created surface replaces the strings instead of mixing them
        // with old ones. loadServer reads the map on a worker thread, so both hold its lock.
        synchronized (gpuMap) {
            gpuMap.clear();
            // glGetString needs the current GL context, which is why these reads live here and not
            // in loadServer.
            gpuMap.put("Renderer", gl.glGetString(GL10.GL_RENDERER));
            gpuMap.put("Vendor", gl.glGetString(GL10.GL_VENDOR));
            gpuMap.put("Version", gl.glGetString(GL10.GL_VERSION));
            gpuMap.put("Extensions", gl.glGetString(GL10.GL_EXTENSIONS));
        }
        // This runs on the GL thread, so the refresh is posted to the UI thread.
        getActivity().runOnUiThread(baseUI::refresh);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.e("onSurfaceChanged", "Got here.");

    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Log.e("onDrawFrame", "Got here.");
    }
}

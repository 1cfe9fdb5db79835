package com.galvozo.myspecs.ui.fragments.specs;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.galvozo.macros.Files;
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
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The spec memory display fragment
 */

public class SpecsMemoryFragment extends BaseFragment<SpecBase> {

    /**
     * Memory storage type
     */
    private enum MemoryType {
        /**
         * INTERNAL is measured at Environment.getDataDirectory() and EXTERNAL at
         * Environment.getExternalStorageDirectory().
         */
        INTERNAL,
        EXTERNAL
    }

    /**
     * Creates the fragment adapter
     *
     * @return base adapter
     */
    @Override
    public BaseAdapter getAdapter() {
        // Each call builds a new adapter with its own CompositeDisposable.
        return new ContentAdapter(getActivity(), new CompositeDisposable());
    }

    /**
     * Checks if can load more
     *
     * @return can load more
     */
    @Override
    public boolean canLoadMore() {
        // The whole spec list is produced in one pass, so paging stays off.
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
        // Nothing is cached. The empty list means the values always come from loadServer, read
        // fresh from the device.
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
        // Create the data list
        final List<SpecBase> list = new ArrayList<>(8);

        // Create the activity manager
        final ActivityManager activityManager = (ActivityManager) getActivity().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        // Create the memory info
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        // Get the memory info
        activityManager.getMemoryInfo(memoryInfo);

        // Get the total ram size
        final long totalRam = memoryInfo.totalMem;

        // Get the current available ram size
        final long availableRam = memoryInfo.availMem;

        // Get the threshold ram size
        final long thresholdRam = memoryInfo.threshold;

        // Set the ram section
        list.add(new Spec.Title("RAM"));

        // Add the ram info
        list.add(new Spec.Entry("Total", Files.prettySize(totalRam)));
        // The percentage is truncated, not rounded: 1.5 GB free of 4 GB gives 37.5, shown as 37%.
        // If totalRam is 0, the double division gives NaN, which the int cast turns into 0.
        list.add(new Spec.Entry("Available", Files.prettySize(availableRam) + " (" + (int) ((double) availableRam / (double) totalRam * 100D) + "%)"));
        // Threshold is the availMem level below which the system treats memory as low.
        list.add(new Spec.Entry("Threshold", Files.prettySize(thresholdRam)));

        // Get the total internal storage size
        final long totalInternalRam = getTotalMemorySize(MemoryType.INTERNAL);

        // Get the used internal storage size
        final long internalRamUsed = totalInternalRam - getAvailableMemorySize(MemoryType.INTERNAL);

        // Set the internal storage section
        list.add(new Spec.Title("Internal Storage"));

        // Add the internal storage info
        list.add(new Spec.Entry("Total", Files.prettySize(totalInternalRam)));
        // Used is total minus available blocks. For example, 20 GB used of 64 GB gives 31.25,
        // shown as 31%.
        list.add(new Spec.Entry("Used", Files.prettySize(internalRamUsed) + " (" + (int) ((double) internalRamUsed / (double) totalInternalRam * 100D) + "%)"));

        // Checks if the external storage reports the same sizes as the internal storage
        final boolean externalMemoryAvailable = isExternalMemoryAvailable() &&
                                                getTotalMemorySize(MemoryType.EXTERNAL) == getTotalMemorySize(MemoryType.INTERNAL) &&
                                                getAvailableMemorySize(MemoryType.EXTERNAL) == getAvailableMemorySize(MemoryType.INTERNAL);

        // Checks if a separate external storage is available
        if (isExternalMemoryAvailable() && !externalMemoryAvailable) {
            // Get the total external memory size
            final long totalExternalRam = getTotalMemorySize(MemoryType.EXTERNAL);

            // Get the used external memory size
            final long externalRamUsed = totalExternalRam - getAvailableMemorySize(MemoryType.EXTERNAL);

            // Set the external storage section
            list.add(new Spec.Title("External Storage"));

            // Add the external ram spec
            list.add(new Spec.Entry("Total", Files.prettySize(totalExternalRam)));
            // This section appears only when external storage is mounted and its total or
            // available size differs from internal. Matching sizes mean both paths report the same
            // volume, so it is not listed twice.
            list.add(new Spec.Entry("Used", Files.prettySize(externalRamUsed) + " (" + (int) ((double) externalRamUsed / (double) totalExternalRam * 100D) + "%)"));
        }

        // Get the sd card file
        final File sdCardFile = getSDCardFile();

        // Checks if the sd card file exists and has space
        if (sdCardFile != null && sdCardFile.getTotalSpace() > 0) {
            // Get the total sd card space
            final long totalSdCard = getTotalSize(sdCardFile);

            // Get used space on sd card
            final long sdCardUsed = totalSdCard - getAvailableSize(sdCardFile);

            // Set the sd card spec
            list.add(new Spec.Title("SD Card"));

            // Add the sd card spec info
            list.add(new Spec.Entry("Total", Files.prettySize(totalSdCard)));
            // These sizes come from StatFs on the mount path, while the guard above uses
            // File.getTotalSpace.
            list.add(new Spec.Entry("Used", Files.prettySize(sdCardUsed) + " (" + (int) ((double) sdCardUsed / (double) totalSdCard * 100D) + "%)"));
        }

        // Return the data list
        return list;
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
        // There is no cache to delete, so this completes at once.
        return Completable.complete();
    }

    /**
     * Checks if external memory is available
     *
     * @return is available
     */
    private boolean isExternalMemoryAvailable() {
        // Checks if external memory is available
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Get total memory info
     *
     * @param type memory type
     *
     * @return mem info
     */
    private long getTotalMemorySize(final MemoryType type) {
        // Checks if the memory type is internal
        final boolean internal = type == MemoryType.INTERNAL;

        // Get the data directory
        File path = !internal ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();

        // Get the total size
        return getTotalSize(path);
    }

    /**
     * Get total space
     *
     * @param path file path
     *
     * @return size
     */
    private long getTotalSize(final File path) {
        // Get the stat
        final StatFs stat = new StatFs(path.getPath());

        // Get the block size
        final long blockSize = stat.getBlockSizeLong();

        // Get the block total
        final long blockTotal = stat.getBlockCountLong();

        // Return the multiplication
        return blockSize * blockTotal;
    }

    /**
     * Get available memory info
     *
     * @param type memory type
     *
     * @return mem info
     */
    private long getAvailableMemorySize(final MemoryType type) {
        // Checks if the memory type is internal
        final boolean internal = type == MemoryType.INTERNAL;

        // Get the data directory
        File path = !internal ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();

        // Get the available size
        return getAvailableSize(path);
    }

    /**
     * Get available space
     *
     * @param path file path
     *
     * @return size
     */
    private long getAvailableSize(final File path) {
        // Get the stat
        final StatFs stat = new StatFs(path.getPath());

        // Get the block size
        final long blockSize = stat.getBlockSizeLong();

        // Get the available block count
        final long blockAvailable = stat.getAvailableBlocksLong();

        // Return the multiplication
        return blockSize * blockAvailable;
    }

    /**
     * Get the sdcard file
     *
     * @return file
     */
    private File getSDCardFile() {
        // Get the sdcard mounts
        final ArrayList<String> sdcardMounts = getExternalSDMounts();

        // The sdcard mount path
        String sdCard = null;

        // Checks if there is any mount
        if (sdcardMounts.size() > 0) {
            // Get the first mount to be the sdcard
            sdCard = sdcardMounts.get(0);
        }

        // Checks if the sdcard path is not empty
        if (!Strings.isEmpty(sdCard)) {
            // Clean the sd card path
            sdCard = sdCard.contains(":") ? sdCard.substring(0, sdCard.indexOf(":")) : sdCard;

            // Create the sd card file
            final File file = new File(sdCard);

            // Checks if the file exists
            if (file.exists()) {
                // Return the sd card file
                return file;
            }
        }

        // Return null
        return null;
    }

    /**
     * Get external sd card path
     *
     * @return path
     */
    private ArrayList<String> getExternalSDMounts() {
        // Create the array list
        final ArrayList<String> list = new ArrayList<>();

        // Any read or parse failure is logged, and the mounts collected so far are returned. The
        // list may be empty.
        try {
            // Create the input stream
            final FileInputStream fstream = new FileInputStream("/proc/mounts");

            // Create the data input stream
            final DataInputStream in = new DataInputStream(fstream);

            // Create the buffered reader
            final BufferedReader br = new BufferedReader(new InputStreamReader(in));

            // The line buffer
            String line;

            // The external storage path
            final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();

            // Loop the buffer
            while ((line = br.readLine()) != null) {
                // Skip filtered mount points
                if (line.contains("asec") || line.contains("legacy") || line.contains("Android/obb")) {
                    // Discard line
                    continue;
                }

                // Add filtered content
                if (line.startsWith("/dev/block/vold/") ||
                    line.startsWith("/dev/block/sd") ||
                    line.startsWith("/dev/fuse") ||
                    line.startsWith("/mnt/media_rw")) {

                    // Split to []
                    final String[] variable = line.split(" ");
                    // /proc/mounts fields are separated by spaces: device, mount point, type,
                    // options. After the loop below, results.get(1) is the mount point.
                    final List<String> results = new ArrayList<>(variable.length);
                    boolean spaceFlag = true;

                    // Collect the fields in reverse order, skipping the trailing empty ones
                    for (int i = variable.length - 1; i >= 0; i--) {
                        // Once a non-empty field is met, spaceFlag stays false. Only empty fields
                        // at the end are dropped; empty fields between words are kept.
                        if (spaceFlag && Strings.isEmpty(variable[i])) {
                            spaceFlag = true;
                        } else {
                            spaceFlag = false;
                        }
                        if (!spaceFlag) {
                            // Fields are added last to first, and the reverse below restores line
                            // order.
                            results.add(variable[i]);
                        }
                    }

                    // Order again
                    Collections.reverse(results);

                    // Checks if the mount point exists and a mount with the same name hasn't been added so far
                    final File mountFile = new File(results.get(1));
                    // This is set when a listed path ends with this mount point's last segment, so
                    // "/mnt/media_rw/X" and "/storage/X" are counted once.
                    boolean listContains = false;
                    for (final String mountPath : list) {
                        // The suffix starts at the last "/" and includes it, so "/a/BX" does not
                        // match "/X".
                        if (mountPath.endsWith(results.get(1).substring(results.get(1).lastIndexOf("/"), results.get(1).length()))) {
                            listContains = true;
                            break;
                        }
                    }
                    // Because exists() is also required on its own, this passes exactly when the
                    // mount point exists and its path has no "/system".
                    if (((mountFile.exists() ||
                          mountFile.isDirectory() ||
                          mountFile.canWrite())) && mountFile.exists() &&
                        (!(mountFile.getPath().contains("/system")))) {
                        // Skip duplicates and the primary external storage
                        if (!list.contains(results.get(1)) &&
                            !results.get(1).equals(externalStoragePath) &&
                            !results.get(1).equals("/storage/emulated") &&
                            !listContains) {

                            // The list keeps /proc/mounts order, and getSDCardFile uses only the
                            // first entry.
                            list.add(results.get(1));
                        }
                    }
                }
            }

            // Close input stream
            in.close();
        } catch (Throwable t) {
            // Catch exception
            Logger.wrap(t);
        }

        // Return the list
        return list;
    }
}

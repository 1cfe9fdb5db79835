/*
 * Builds a single list of Android version, build and device facts, read on the device when
 * loadServer runs. loadCache yields an empty list, the cache writes do nothing and canLoadMore is
 * false, so the list is never paged or stored. Some entries (kernel, Android ID, services ID,
 * encryption) are added only when a value was found. Root status combines three independent
 * checks, and most private helpers log any failure and return a fallback value instead of
 * throwing.
 */
package com.galvozo.myspecs.ui.fragments.specs;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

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
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SpecsAndroidFragment extends BaseFragment<SpecBase> {

  @Override public BaseAdapter getAdapter() {
    return new ContentAdapter(getActivity(), new CompositeDisposable());
  }

  /**
   * The whole list comes from one loadServer call, so no further pages are requested.
   */
  @Override public boolean canLoadMore() {
    return false;
  }

  @Override public boolean isGrid() {
    return false;
  }

  @Override public Single<List<SpecBase>> loadCache() {
    // Starts each load with an empty list, so the shown entries come only from loadServer.
    return Single.fromCallable(ArrayList::new);
  }

  @Override public List<SpecBase> loadServer() throws Throwable {
    List<SpecBase> contents = new ArrayList<>(20);

    contents.add(new Spec.Entry("Version", Build.VERSION.RELEASE));
    // The SDK level is an int and is turned into a string by concatenation.
    contents.add(new Spec.Entry("SDK", Build.VERSION.SDK_INT + ""));
    contents.add(new Spec.Entry("Codename", Build.VERSION.CODENAME));
    contents.add(new Spec.Entry("Bootloader", Build.BOOTLOADER));
    contents.add(new Spec.Entry("Brand", Build.BRAND));
    contents.add(new Spec.Entry("Model", Build.MODEL));
    contents.add(new Spec.Entry("Manufacturer", Build.MANUFACTURER));

    // Build.TIME is milliseconds since the epoch; it is shown as day/month/two-digit year in the
    // US locale.
    long dateTime = Build.TIME;
    Date build = new Date(dateTime);
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", Locale.US);
    String date = sdf.format(build);
    contents.add(new Spec.Entry("Build Date", date));

    contents.add(new Spec.Entry("Board", Build.BOARD));
    contents.add(new Spec.Entry("VM", getVmVersion()));
    // The os.version property holds the kernel version; the entry is left out when Strings.isEmpty
    // reports it empty.
    String kernel = System.getProperty("os.version");
    if (!Strings.isEmpty(kernel)) {
      contents.add(new Spec.Entry("Kernel", kernel));
    }

    contents.add(new Spec.Entry("Serial", Build.SERIAL));
    // Needs the fragment to be attached, since getActivity() is dereferenced.
    String androidId = Settings.Secure.getString(getActivity().getApplicationContext()
            .getContentResolver(),
        Settings.Secure.ANDROID_ID);
    if (!Strings.isEmpty(androidId)) {
      contents.add(new Spec.Entry("Android ID", androidId));
    }

    String gsfAndroidId = getGsfAndroidId();
    if (!Strings.isEmpty(gsfAndroidId)) {
      contents.add(new Spec.Entry("Google Services Framework ID", gsfAndroidId));
    }

    // The checks short-circuit, so the process-based check runs only if both cheaper checks return
    // false.
    boolean rooted = checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    contents.add(new Spec.Entry("Rooted", rooted ? "Yes" : "No"));

    String encryption = getDeviceEncryptionStatus();
    if (!Strings.isEmpty(encryption)) {
      contents.add(new Spec.Entry("Encrypted Storage", encryption));
    }

    return contents;
  }

  /**
   * Maps the storage encryption status to a label, and any unlisted value to "Unknown". Any
   * exception is logged and null is returned, so the caller leaves the entry out.
   */
  private String getDeviceEncryptionStatus() {
    try {
      String encryption;
      DevicePolicyManager policyManager =
          (DevicePolicyManager) getActivity().getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
      int encStatus = policyManager.getStorageEncryptionStatus();

      switch (encStatus) {
        case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER:
          encryption = "Active Per User";
          break;
        case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
          encryption = "Active";
          break;
        case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
          encryption = "Activating";
          break;
        case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
          encryption = "Inactive";
          break;
        case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
          encryption = "Unsupported";
          break;
        default:
          encryption = "Unknown";
      }
      return encryption;
    } catch (Throwable e) {
      Logger.wrap(e);
    }
    return null;
  }

  private boolean checkRootMethod1() {
    String buildTags = Build.TAGS;

    // True only for build tags that contain "test-keys".
    return buildTags != null && buildTags.contains("test-keys");
  }

  private boolean checkRootMethod2() {
    String[] paths =
        { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su" };
    for (String path : paths) {
      // Returns on the first listed path that exists; the remaining paths are not checked.
      if (new File(path).exists()) return true;
    }
    return false;
  }

  /**
   * Runs "which su" and reports root if the command prints at least one line. Any failure, such as
   * the binary not existing, is logged and counts as not rooted. The process is destroyed in every
   * case.
   */
  private boolean checkRootMethod3() {
    Process process = null;
    try {
      String[] strings = { "/system/xbin/which", "su" };
      process = Runtime.getRuntime().exec(strings);
      BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
      return in.readLine() != null;
    } catch (Throwable t) {
      Logger.wrap(t);
      return false;
    } finally {
      if (process != null) {
        process.destroy();
      }
    }
  }

  /**
   * Queries the services content provider with "android_id" as the selection argument. It reads
   * column 1 as a decimal long and returns it in hex, for example "255" becomes "ff". A null or
   * empty cursor, or a value that is not a number, throws; the error is logged and null is
   * returned.
   */
  private String getGsfAndroidId() {
    Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
    String ID_KEY = "android_id";
    String[] params = { ID_KEY };
    String gsfId = null;
    try (Cursor c = getActivity().getApplicationContext()
        .getContentResolver()
        .query(URI, null, null, params, null)) {
      c.moveToFirst();
      gsfId = Long.toHexString(Long.parseLong(c.getString(1)));
    } catch (Throwable t) {
      Logger.wrap(t);
    }

    return gsfId;
  }

  private String getVmVersion() {
    String vmName = "Dalvik";
    String vmVersion = System.getProperty("java.vm.version");
    // A java.vm.version such as "2.1.0" reports ART; "1.6.0", or a missing property, reports
    // Dalvik.
    if (vmVersion != null && vmVersion.startsWith("2")) {
      vmName = "ART";
    }
    return vmName;
  }

  @Override public Completable insertCache(List<SpecBase> items) {
    return Completable.complete();
  }

  @Override public Completable deleteCache(List<SpecBase> items) {
    return Completable.complete();
  }
}

/*
 * Lists per-camera details built on the device; loadCache yields an empty list and caching and
 * paging are off. Below Lollipop it uses the old Camera API and opens each camera to find its
 * largest picture size. From Lollipop on it reads CameraManager characteristics instead: facing,
 * megapixels and resolution from the JPEG output sizes (or DEPTH16 sizes when there are none), and
 * the first focal length. Values that cannot be found are left out rather than shown empty.
 */
package com.galvozo.myspecs.ui.fragments.specs;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Size;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpecsCameraFragment extends BaseFragment<SpecBase> {

  @SuppressWarnings("deprecation") @Override public Single<List<SpecBase>> loadCache() {
    return Single.fromCallable(ArrayList::new);
  }

  @Override public List<SpecBase> loadServer() throws Throwable {
    List<SpecBase> contents = new ArrayList<>(20);
    // Picks the API by SDK level; the camera2 path is used on Lollipop and later.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      int cameraCount = Camera.getNumberOfCameras();
      contents.add(new Spec.Entry("Number of cameras", "" + cameraCount));
      for (int i = 0; i < cameraCount; i++) {
        contents.add(new Spec.Title("Camera " + (i + 1)));
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(i, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
          contents.add(new Spec.Entry("Facing", "Front"));
        } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
          contents.add(new Spec.Entry("Facing", "Back"));
        } else {
          contents.add(new Spec.Entry("Facing", "Unknown"));
        }
        contents.add(new Spec.Entry("Orientation", info.orientation + ""));
        // The -1 values mark "not found", so both entries are skipped if the camera cannot be
        // opened or reports no picture sizes.
        long count = -1;
        float mp = -1;
        try {
          Camera c = Camera.open(i);
          Camera.Parameters p = c.getParameters();
          for (int j = 0; j < p.getSupportedPictureSizes().size(); ++j) {
            // A 4000x3000 size gives 12,000,000 pixels and mp = 12000000 / 1024000 = 11.71875.
            // Only a strictly larger count replaces the current one.
            long pixels = p.getSupportedPictureSizes().get(j).width * p.getSupportedPictureSizes().get(j).height;
            if (pixels > count) {
              count = pixels;
              mp = (float) pixels / 1024000F;
            }
          }
          c.release();
        } catch (Throwable t) {
          Logger.wrap(t);
        }
        if (count != -1L) {
          contents.add(new Spec.Entry("Pixel count", "" + count));
        }
        if (mp != -1) {
          contents.add(new Spec.Entry("Max Resolution", "" + mp));
        }
      }
    } else {
      // Needs an attached fragment, since getActivity() is dereferenced.
      CameraManager manager = (CameraManager) getActivity().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);

      if (manager != null) {
        for (String id : manager.getCameraIdList()) {
          CameraCharacteristics chars = manager.getCameraCharacteristics(id);
          StreamConfigurationMap m = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
          // A camera without a stream configuration map is skipped entirely, including its title.
          if (m == null) {
            continue;
          }
          Size[] s = m.getOutputSizes(ImageFormat.JPEG);

          if (s == null) {
            // s can still be null after this fallback; maxMegaPixels and formatResolution then
            // return "", and their entries are skipped.
            s = m.getOutputSizes(ImageFormat.DEPTH16);
          }

          Integer facingRaw = chars.get(CameraCharacteristics.LENS_FACING);
          // Stays empty when LENS_FACING is missing, so the Facing entry is left out.
          String facing = "";
          if (facingRaw != null) {
            switch (facingRaw) {
              case CameraCharacteristics.LENS_FACING_FRONT:
                facing = "Front";
                break;
              case CameraCharacteristics.LENS_FACING_BACK:
                facing = "Back";
                break;
              case CameraCharacteristics.LENS_FACING_EXTERNAL:
                facing = "External";
                break;
              default:
                facing = "Unknown";
            }
          }

          // Cameras are titled by their camera2 id string, not by a running count as on the old
          // path.
          contents.add(new Spec.Title("Camera " + id));
          if (!Strings.isEmpty(facing)) {
            contents.add(new Spec.Entry("Facing", facing));
          }
          String megaPixels = maxMegaPixels(s);
          if (!Strings.isEmpty(megaPixels)) {
            contents.add(new Spec.Entry("Mega Pixels", megaPixels));
          }
          String resolution = formatResolution(s);
          if (!Strings.isEmpty(resolution)) {
            contents.add(new Spec.Entry("Resolution", resolution));
          }

          float[] focalLengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
          if (focalLengths != null) {
            // Only the first available focal length is shown, for example "4.2mm".
            contents.add(new Spec.Entry("Focal length", focalLengths[0] + "mm"));
          }
        }
      }
    }

    return contents;
  }

  private String formatMegaPixels(Size s, int digits) {
    // 4032x3024 gives 12,192,768 pixels, which is 12.192768, shown as "12.2 MP" with one digit or
    // "12.19 MP" otherwise.
    float mp = (float) (s.getWidth() * s.getHeight()) / 1000000.0F;
    return digits == 1 ? String.format(Locale.US, "%.1f", mp) + " MP"
        : String.format(Locale.US, "%.2f", mp) + " MP";
  }

  /**
   * Returns the one-decimal megapixel label of the largest-area size; when areas tie, the earlier
   * size wins. A null array gives "".
   */
  private String maxMegaPixels(Size[] s) {
    if (s == null) {
      return "";
    } else {
      String mpText = formatMegaPixels(s[0], 1);
      int maxArea = s[0].getHeight() * s[0].getWidth();
      for (Size returnedValue : s) {
        int currentArea = returnedValue.getHeight() * returnedValue.getWidth();
        if (currentArea > maxArea) {
          maxArea = currentArea;
          mpText = formatMegaPixels(returnedValue, 1);
        }
      }
      return mpText;
    }
  }

  // Picks the wider of the first and last output sizes
  private String formatResolution(Size[] s) {
    if (s == null) {
      return "";
    } else {
      Size largest = s[0];
      Size last = s[s.length - 1];
      // If the widths are equal the last size is used. A one-element array compares the element
      // with itself and returns it. For example, first 1920x1080 and last 4000x3000 gives
      // "4000x3000".
      if (s.length > 1 && largest.getWidth() <= last.getWidth()) {
        largest = last;
      }

      return largest.getWidth() + "x" + largest.getHeight();
    }
  }

  @Override public boolean canLoadMore() {
    // All entries come from one loadServer call, so no paging is requested.
    return false;
  }

  @Override public boolean isGrid() {
    return false;
  }

  @Override public BaseAdapter getAdapter() {
    return new ContentAdapter(getActivity(), new CompositeDisposable());
  }

  @Override public Completable insertCache(List<SpecBase> items) {
    // Completes at once; spec entries are rebuilt on each load, not stored.
    return Completable.complete();
  }

  @Override public Completable deleteCache(List<SpecBase> items) {
    return Completable.complete();
  }
}

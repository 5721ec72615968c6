/*
 * Returns an IFlashLight for the first camera id whose characteristics report an available flash,
 * switched through Camera2 torch mode. Null comes back when the device lacks the flash feature,
 * when no camera qualifies, or when the lookup throws.
 */
package dorrarix.android.flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Gives the torch of the first camera that has a flash, or null when there is none.
 */
public class FlashLightFactory {

	public static IFlashLight getFlashLight(Activity activity) {
		if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
			return null;
		final CameraManager cm = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
		try {
			for (final String id : cm.getCameraIdList()) {
				if (Boolean.TRUE.equals(cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
					return new IFlashLight() {
						// Holds only what this object last set; a torch switched elsewhere is not
						// reflected.
						private boolean on = false;

						public boolean isOn() {
							return on;
						}

						public boolean toggle() {
							try {
								cm.setTorchMode(id, !on);
								// The state flips only after setTorchMode returns, so a failure
								// leaves isOn unchanged.
								on = !on;
							} catch (Exception e) {
								e.printStackTrace();
							}
							return on;
						}
					};
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}

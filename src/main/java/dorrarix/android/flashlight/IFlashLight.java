package dorrarix.android.flashlight;

/**
 * The device's torch.
 */
public interface IFlashLight {
	boolean isOn();

	// returns the new state
	boolean toggle();
}

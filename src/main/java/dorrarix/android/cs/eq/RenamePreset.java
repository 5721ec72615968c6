package dorrarix.android.cs.eq;

/**
 * Renames the user preset given by the extras "presetId" and "presetName". Returns RESULT_OK with
 * its "presetIndex".
 */
public class RenamePreset extends SavePreset {

	@Override
	protected void onCreate(android.os.Bundle icicle) {
		super.onCreate(icicle);
		nameText.setText(getIntent().getStringExtra("presetName"));
	}

	@Override
	protected int save(String name) {
		return CSEqualizer.getInstance(this).getModel().rename(this, getIntent().getStringExtra("presetId"), name);
	}
}

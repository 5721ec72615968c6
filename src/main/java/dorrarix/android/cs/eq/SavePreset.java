package dorrarix.android.cs.eq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import dorrarix.cloudskipper.R;

/**
 * Asks for a name and saves the current band levels as a user preset. Returns RESULT_OK with the
 * new preset's "presetIndex".
 */
public class SavePreset extends Activity {

	protected EditText nameText;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.preset_name);
		nameText = (EditText) findViewById(R.id.presetName);
		findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("presetIndex", save(nameText.getText().toString())));
				finish();
			}
		});
	}

	protected int save(String name) {
		return CSEqualizer.getInstance(this).getModel().savePreset(this, name);
	}
}

/*
 * Drives the audio effects screen: graphic EQ band sliders, a preset spinner, bass boost,
 * virtualizer and reverb, all backed by a CSEqualizer tied to the playback service's audio
 * session. onCreate only binds to the service; the effect-dependent UI is built in
 * onServiceConnected once the session id is known. Until then equalizer, eqSpinner and bars are
 * null, which onActivityResult, onStop and onDestroy check for. Moving a band slider switches the
 * spinner to preset 0 after copying the current preset into it. Saving and renaming run in
 * separate activities (request codes 1 and 2), and their results refresh the spinner and the edit
 * dialog.
 */
package dorrarix.android.cs.eq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import dorrarix.android.cs.IMediaPlaybackService;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.cs.components.VerticalSeekBar;
import dorrarix.android.cs.util.AnalyticsUtil;
import dorrarix.android.cs.util.Util;
import dorrarix.cloudskipper.R;
import dorrarix.util.Version;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class EQActivity extends Activity {
    /**
     * Copy of the preset that was current when the service connected; the reset button finds it
     * again by id.
     */
    EQPreset resetPreset;
    private CSEqualizer equalizer;
    private LinearLayout bandsLayout;
    private Button saveButton;
    private Button editButton;
    private Button resetButton;
    private ToggleButton onButton;
    private Spinner eqSpinner;
    private Spinner reverbSpinner;
    private SeekBar bassBoostSeekBar;
    private SeekBar virtualizerBar;
    private AlertDialog editAlert;
    private IMediaPlaybackService service;

    private VerticalSeekBar[] bars;
    private ServiceConnection serviceConnection;

    /**
     * Same object as this, set in onCreate; inner classes use it for strings and toasts.
     */
    private EQActivity activity;

    public EQActivity() {
        service = null;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Portrait is forced only before Honeycomb.
        if (!Version.isHoneycomb())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.equalizer_view);

        AnalyticsUtil.initBugSense(this);
        onButton = (ToggleButton) findViewById(R.id.onSwitch);
        resetButton = (Button) findViewById(R.id.resetBtn);
        editButton = (Button) findViewById(R.id.editBtn);
        saveButton = (Button) findViewById(R.id.saveBtn);
        bandsLayout = (LinearLayout) findViewById(R.id.bands);
        reverbSpinner = (Spinner) findViewById(R.id.reverbSpinner);
        virtualizerBar = (SeekBar) findViewById(R.id.virtBar);
        bassBoostSeekBar = (SeekBar) findViewById(R.id.boostBar);

        activity = this;
        // All equalizer setup waits for this callback because the equalizer is created for the
        // service's audio session id.
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Don't care

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder serv) {
                service = IMediaPlaybackService.Stub.asInterface(serv);
                // equalizer stays null if the remote call fails or getInstance returns null, which
                // the check below catches.
                setEQ();

                if (equalizer == null) {
                    Util.makeToast(getApplicationContext(), R.string.eq_in_use_warning, Toast.LENGTH_LONG);
                    finish();
                } else {
                    try {
                        // The checked state is set before the listener is attached, so showing the
                        // current state does not switch the equalizer on or off.
                        onButton.setChecked(equalizer.isOn());
                        onButton
                                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        try {
                                            // Turning on needs the current session id and whether
                                            // playback is running, both read from the service.
                                            if (isChecked)
                                                equalizer.on(EQActivity.this, service.getAudioSessionId(),
                                                        service.isPlaying());
                                            else
                                                equalizer.off(EQActivity.this);
                                        } catch (RemoteException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });

                        // Store default settings that can be reset to
                        resetPreset = equalizer.getModel().getCurrentPreset(getApplicationContext()).copy();
                        // Any setup failure closes the screen, as a partly built UI would fail
                        // later; only UnsupportedOperationException is also told to the user.
                        setupEqualizerFxAndUI();
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                        finish();
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                        finish();
                    } catch (UnsupportedOperationException ex) {
                        Util.makeToast(getApplicationContext(),
                                "Problem starting EQ. Turn off any other app that may use an EQ", Toast.LENGTH_LONG);
                        finish();
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                        finish();
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                        finish();
                    }
                }
            }
        };

        MusicUtils.bindToService(this, serviceConnection);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SavePreset.class);
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Creates or fetches the equalizer for the service's current audio session; a RemoteException
     * leaves the field unchanged.
     */
    private void setEQ() {
        try {
            equalizer = CSEqualizer.getInstance(getApplicationContext(), service.getAudioSessionId());
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        // Request code 1 comes from the save button and 2 from the rename choice in the edit
        // dialog. Before the service (re)connects nothing is built yet; the setup then shows the
        // model's presets, which already hold the save or rename.
        if (requestCode == 1 && responseCode == RESULT_OK) {
            Util.makeToast(this, R.string.preset_saved, Toast.LENGTH_SHORT);
            // A null spinner means the service has not connected yet, so there is nothing to
            // refresh.
            if (eqSpinner == null) return;
            eqSpinner.invalidate();
            Bundle extras = data.getExtras();
            if (extras != null && extras.containsKey("presetIndex")) {
                int presetIndex = extras.getInt("presetIndex");
                // Selects the newly saved preset, which also applies it through the spinner
                // listener.
                eqSpinner.setSelection(presetIndex);
            }
            // Rebuilt so the edit dialog lists the newly saved preset.
            createEditAlert(this);

        } else if (requestCode == 2 && responseCode == RESULT_OK) {
            Util.makeToast(this, R.string.preset_replaced, Toast.LENGTH_SHORT);
            if (eqSpinner == null) return;
            eqSpinner.invalidate();
            // Stays 0 when the result carries no presetIndex extra.
            int presetIndex = 0;
            Bundle extras = data.getExtras();
            if (extras != null && extras.containsKey("presetIndex")) {
                presetIndex = extras.getInt("presetIndex");
            }
            final int pos = eqSpinner.getSelectedItemPosition();

            // When the renamed preset is the one shown, selection jumps to 0 and back, e.g. 3 to 0
            // and then to 3 again after 50 ms, so the selection is set anew after the spinner has
            // updated.
            if (presetIndex == pos) {
                eqSpinner.setSelection(0);
                // After a delay, attempt to reset the eqSpinner to the pos.
                // This should happen after the eqSpinner UI updates.
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // One run only, so the timer's thread ends with it.
                        timer.cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                eqSpinner.setSelection(pos);
                            }
                        });
                    }
                };
                // Runs the task once after 50 ms; the selection itself is done on the UI thread.
                timer.schedule(task, 50);
            }
            createEditAlert(this);

        }

    }

    @Override
    public void onStop() {
        // The null check covers the case where setup never finished or the service never
        // connected.
        if (equalizer != null)
            equalizer.onGUIPause(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unbinds first, then lets the equalizer know the screen is closing.
        MusicUtils.unbindFromService(this);
        if (equalizer != null)
            equalizer.onGUIClose(this);
        super.onDestroy();
    }

    // The EQActivity is responsible for setting up all Fx.
    private void setupEqualizerFxAndUI() throws IllegalStateException, IllegalArgumentException,
            UnsupportedOperationException, RemoteException, RuntimeException {
        // Setup Equalizer graphical EQ bands and presets spinner.
        final short bands = equalizer.getModel().getNumBands();
        final short minEQLevel = equalizer.getModel().getMinLevel();
        final short maxEQLevel = equalizer.getModel().getMaxLevel();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView dbHigh = (TextView) findViewById(R.id.dbHigh);
        TextView dbLow = (TextView) findViewById(R.id.dbLow);
        // Levels are divided by 100 with integer division for the dB labels, so -1500 shows as -15
        // dB and -1550 also shows as -15 dB.
        dbLow.setText(new StringBuilder(minEQLevel / 100 + "")
                .append(" dB")
                .toString());
        dbHigh.setText(new StringBuilder(maxEQLevel / 100 + "")
                .append(" dB")
                .toString());

        // Indexed by band number; the spinner listener and the reset button refresh these bars
        // after a preset change.
        bars = new VerticalSeekBar[bands];
        for (short i = 0; i < bands; i++) {
            // Final copy of the loop index for use inside the listener.
            final short band = i;
            LinearLayout row = (LinearLayout) inflater.inflate(R.layout.equalizer_band, null);
            row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
            TextView freqTextView = (TextView) row.findViewById(R.id.text);
            VerticalSeekBar bar = (VerticalSeekBar) row.findViewById(R.id.bar);
            // After dividing the center frequency by 1000, values above 1000 are shown in K
            // without a fraction when whole: 14000 becomes "14K", 3600 becomes "3.6K", 60 stays
            // "60", and exactly 1000 stays "1000".
            int freq = equalizer.getModel().getCenterFreq(band) / 1000;
            if (freq > 1000) {
                float freqK = (freq / 1000f);
                if (freqK / Math.floor(freqK) != 1f)
                    freqTextView.setText(freqK + "K");
                else
                    freqTextView.setText((int) (freqK) + "K");
            } else
                freqTextView.setText(freq + "");
            // Slider progress runs from 0 to max minus min, offset by the minimum level; with min
            // -1500 and max 1500 the range is 0 to 3000 and level 0 sits at 1500.
            bar.setMax(maxEQLevel - minEQLevel);
            bar.setProgress(equalizer.getModel().getBandLevel(band) - minEQLevel);
            bar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are handled, so the setProgress calls made after preset
                    // changes do not write levels back or switch presets.
                    if (fromUser) {
                        // Set the spinner to custom and copy over the old
                        // values
                        if (eqSpinner.getSelectedItemPosition() != 0) {
                            equalizer.copyCurrentPresetToManual(getApplicationContext());
                            eqSpinner.setSelection(0);
                            try {
                                equalizer.setPreset(getApplicationContext(), service.getAudioSessionId(), 0);
                            } catch (RemoteException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Converts progress back to a level by adding the minimum, e.g. progress
                        // 1500 with min -1500 gives 0.
                        equalizer.setBandLevel(seekBar.getContext(), band, (short) (minEQLevel + progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                    // Do nothing at the moment
                }

                @Override
                public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                    // Do nothing at the moment
                }
            });
            bars[i] = bar;
            bandsLayout.addView(row);
        }
        eqSpinner = (Spinner) findViewById(R.id.eqPresetsSpinner);
        createEQSpinner(bands, minEQLevel);

        createEditAlert(this);
        bassBoostSeekBar = (SeekBar) findViewById(R.id.boostBar);
        // Progress 0 to 1000 is passed to the equalizer directly as the strength.
        bassBoostSeekBar.setMax(1000);
        bassBoostSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                equalizer.setBassBoostStrength((short) progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing

            }
        });
        // Set after the listener is attached, so a stored level that differs from the bar's
        // current value is also sent to setBassBoostStrength.
        bassBoostSeekBar.setProgress(equalizer.getModel().getBassBoostLevel(getApplicationContext()));

        virtualizerBar = (SeekBar) findViewById(R.id.virtBar);
        virtualizerBar.setMax(1000);
        virtualizerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                equalizer.setVirtualizerStrength((short) progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing

            }
        });
        // As with bass boost, a restored value that differs from the bar's current one is also
        // sent to the equalizer.
        virtualizerBar.setProgress(equalizer.getModel().getVirtualizerLevel(getApplicationContext()));

        // The order must follow the equalizer's reverb preset numbering, because the spinner
        // position is used directly as that number.
        String reverbPresets[] = new String[] {
                activity.getString(R.string.reverb_none),
                activity.getString(R.string.reverb_small_room),
                activity.getString(R.string.reverb_medium_room),
                activity.getString(R.string.reverb_large_room),
                activity.getString(R.string.reverb_medium_hall),
                activity.getString(R.string.reverb_large_hall), activity.getString(R.string.reverb_plate) };
        reverbSpinner = (Spinner) findViewById(R.id.reverbSpinner);
        ArrayAdapter<String> reverbAdapter = new ArrayAdapter<String>(this,
                R.layout.eq_spinner_item_text, reverbPresets);
        reverbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reverbSpinner.setAdapter(reverbAdapter);

        reverbSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View v, int position, long id) {
                // Position 0 ("none") through 6 maps one-to-one to the reverb preset number.
                short reverb = (short) position;
                equalizer.setReverbPreset(reverb);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Restores the stored reverb preset; the selection listener then applies it.
        reverbSpinner.setSelection(equalizer.getModel().getReverbPreset(getApplicationContext()));

    }

    /**
     * Fills the preset spinner from the model, applies each selection and resyncs every band bar,
     * and wires the reset button to return to resetPreset.
     */
    private void createEQSpinner(final int bands, final short minEQLevel) {
        ArrayList<EQPreset> presetList = equalizer.getModel().getPresets();
        PresetAdapter adapter = new PresetAdapter(this, R.layout.eq_spinner_item_text, presetList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eqSpinner.setAdapter(adapter);

        eqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View v, int position, long id) {
                try {
                    // Applies the preset first and then reads each band level back from the model,
                    // so the bars show what was actually set.
                    equalizer.setPreset(getApplicationContext(), service.getAudioSessionId(), position);
                    for (short i = 0; i < bands; i++)
                        bars[i].setProgress(equalizer.getModel()
                                .getBandLevel(i) - minEQLevel);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing. If nothing is selected, the current preset should
                // not be affected.
            }

        });
        // Restores the stored preset; the spinner then reports the selection, which applies it and
        // syncs the bars.
        int seletecdEQPreset = equalizer.getModel().getCurrentPresetIndex(getApplicationContext());
        eqSpinner.setSelection(seletecdEQPreset);

        // Looks for resetPreset by id because positions can shift after saves and deletes; if no
        // preset has that id, nothing happens.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<EQPreset> presets = equalizer.getModel().getPresets();
                try {
                    for (int i = 0; i < presets.size(); i++)
                        if (presets.get(i).id.equals(resetPreset.id)) {
                            eqSpinner.setSelection(i);

                            // Do this after the setSelection method so that
                            // there isn't some artifact of the original
                            // equalizer
                            // setting hanging around
                            equalizer.setPreset(getApplicationContext(), service.getAudioSessionId(), i);

                            for (short j = 0; j < bands; j++)
                                bars[j].setProgress(equalizer.getModel()
                                        .getBandLevel(j) - minEQLevel);
                            break;
                        }
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the edit dialog over the model's editable presets and points the edit button at it.
     * It is called again after each save, rename or delete, so the list and the button listener
     * are replaced with current ones.
     */
    private void createEditAlert(Activity activity) {
        final Activity currentActivity = activity;
        // Create reference here to allow access in the onClick function. Will
        // be needed for AlertDialog that shows
        // to select which preset to edit.
        final ArrayList<EQPreset> editPresets = equalizer.getModel()
                .getEditMenuPresets();

        // Adapter for the preset editing dialog.
        ListAdapter alertAdapter = new PresetAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, editPresets);

        // Create preset editing list dialog. Actions should link to the
        // appropriate activity

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // -1 means no row starts checked; choosing a row opens a Rename/Delete dialog for that
        // preset.
        builder.setSingleChoiceItems(alertAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Open alert with two options:
                // rename preset and delete preset
                final EQPreset selectedPreset = editPresets
                        .get(which);

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        currentActivity);
                CharSequence[] items = {
                        "Rename", "Delete" };
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Rename or delete preset depending on which one was
                        // selected
                        if (item == 0) {
                            Intent intent = new Intent(
                                    getApplicationContext(), RenamePreset.class);
                            // The preset is passed by id and name; the outcome returns to
                            // onActivityResult with request code 2.
                            intent.putExtra("presetId", selectedPreset.id);
                            intent.putExtra("presetName",
                                    selectedPreset.name);
                            startActivityForResult(intent, 2);
                        } else if (item == 1) {
                            // delete the selected preset
                            eqSpinner.setSelection(equalizer.getModel()
                                    .delete(getApplicationContext(),
                                            selectedPreset));
                            createEditAlert(currentActivity);
                        }
                    }
                });

                AlertDialog editAlert2 = builder.create();
                editAlert2.setTitle(selectedPreset.name);
                editAlert2.show();

                // Closes the preset list now that the Rename/Delete dialog has been shown.
                dialog.cancel();
            }
        });
        editAlert = builder.create();
        editAlert.setTitle(R.string.edit_eq_presets);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no editable presets a toast is shown instead of an empty dialog.
                if (editPresets != null && editPresets.size() > 0)
                    editAlert.show();
                else
                    Util.makeToast(EQActivity.this.activity,
                            R.string.no_user_presets, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Shows each preset by its name. It serves both the app's spinner layout and the platform
     * dropdown layout, so getView looks for R.id.label first and falls back to android.R.id.text1.
     */
    private class PresetAdapter extends ArrayAdapter<EQPreset> {

        private ArrayList<EQPreset> items;
        private int layout;
        private Context ctx;

        public PresetAdapter(Context context, int newLayout,
                ArrayList<EQPreset> items) {
            super(context, newLayout, items);
            this.layout = newLayout;
            this.items = items;
            this.ctx = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled view is reused; a new one is inflated from the layout given to the
            // constructor only when none is passed in.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) ctx
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layout, null);
            }
            EQPreset preset = items.get(position);

            // A null entry leaves the view's text unchanged, so a recycled row keeps whatever text
            // it already had.
            if (preset != null) {
                TextView t = (TextView) v.findViewById(R.id.label);
                if (t == null)
                    t = (TextView) v.findViewById(android.R.id.text1);

                t.setText(preset.name);
            }
            return v;
        }
    }

}

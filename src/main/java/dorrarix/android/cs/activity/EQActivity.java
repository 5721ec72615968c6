/*
 * Equalizer screen that binds to the media playback service and, once connected, gets a
 * CSEqualizer for the service's audio session and builds all its controls. The on/off toggle, band
 * sliders, bass boost, virtualizer, reverb list and preset spinner each write into that equalizer,
 * and its model supplies levels and preset lists. Moving a band slider while a non-manual preset
 * is chosen first copies that preset into position 0 and switches to it. Presets are saved and
 * renamed in separate screens started for a result; on return the spinner and the edit dialog are
 * refreshed from the model.
 */
package dorrarix.android.cs.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import dorrarix.android.cs.components.VerticalSeekBar;
import dorrarix.android.cs.eq.CSEqualizer;
import dorrarix.android.cs.eq.EQPreset;
import dorrarix.android.cs.eq.RenamePreset;
import dorrarix.android.cs.eq.SavePreset;
import dorrarix.android.cs.util.CloudskipperUtil;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.cloudskipper.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class EQActivity extends CoreFragmentActivity {

	/**
	 * Stays null until onServiceConnected; every listener that reads the audio session id goes
	 * through it, so none of them may run before the connection.
	 */
	private IMediaPlaybackService service = null;
	/**
	 * Set by setEQ; if the service call there fails, it keeps its previous value, which is null on
	 * the first connection, and the screen closes.
	 */
	private CSEqualizer eq;
	private ToggleButton onButton; 
	private Button resetButton;
	private Button editButton; 
	private Button saveButton;
	private LinearLayout bandsLayout;
	private SeekBar bassBoostSeekBar;
	private SeekBar virtualizerBar;
	private Spinner eqSpinner; 
	private Spinner reverbSpinner; 
	/**
	 * Self reference used from anonymous listeners where "this" would be the listener.
	 */
	private EQActivity activity;
	/**
	 * Preset that was current when the service connected; the reset button matches it only by id.
	 */
	EQPreset resetPreset;
	/**
	 * Rebuilt by createEditAlert after each save, rename or delete, because its list is taken from
	 * the model when it is built.
	 */
	private AlertDialog editAlert;
	/**
	 * Indexed by band number, so a preset change can move every slider to the model's new levels.
	 */
	private VerticalSeekBar bars[];
	private ServiceConnection serviceConnection;

	public void onCreate(Bundle icicle) {
		
		// Lets the hardware volume keys change the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		super.onCreate(icicle);
		
		setContentView(R.layout.activity_equalizer);
		
		this.getSupportActionBar().hide();
		
		onButton = (ToggleButton) findViewById(R.id.onSwitch);
		resetButton = (Button) findViewById(R.id.resetBtn);
		editButton = (Button) findViewById(R.id.editBtn);
		saveButton = (Button) findViewById(R.id.saveBtn);
		bandsLayout = (LinearLayout) findViewById(R.id.bands);
		reverbSpinner = (Spinner) findViewById(R.id.reverbSpinner);
        virtualizerBar = (SeekBar) findViewById(R.id.virtBar); 
        bassBoostSeekBar = (SeekBar) findViewById(R.id.boostBar) ;
		 
		activity = this;
	
		// All equalizer setup waits for this callback because the equalizer needs the service's
		// audio session id.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				EQActivity.this.service = IMediaPlaybackService.Stub.asInterface(service);
				setEQ();
				// A null equalizer means nothing can be built, so the screen closes instead of
				// showing dead controls.
				if (eq == null) { finish(); }
                else {
                    try {
                                // The state is set before the listener is attached, so showing the
                                // current state does not turn the effect on or off.
                                onButton.setChecked(eq.isOn());
                            onButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    try {
                                        if (isChecked) {
                                            // Turning on needs the current session id and whether
                                            // playback is running, both read from the service at
                                            // click time.
                                            eq.on(activity, EQActivity.this.service.getAudioSessionId(), EQActivity.this.service.isPlaying());
                                        } else eq.off(activity);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        // Taken before setupEqualizerFxAndUI so the spinner's initial selection
                        // cannot change which preset reset returns to.
                        resetPreset = eq.getModel().getCurrentPreset(getApplicationContext()).copy();
                        setupEqualizerFxAndUI();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        finish();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        finish();
                    } catch (UnsupportedOperationException e) {
                        // Only this failure is reported to the user; every setup failure closes
                        // the screen, as a partly built one would fail later.
                        CloudskipperUtil.makeToast(getApplicationContext(), "Problem starting EQ. Turn off any other app that may use an EQ", Toast.LENGTH_LONG);
                        finish();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        finish();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        finish();
                    }
                }
			}
		};
		// Binding completes asynchronously; onCreate returns before any equalizer control exists.
		MusicUtils.bindToService(this, serviceConnection);
		
		
		// This button works before the connection; its request code 1 is handled in
		// onActivityResult.
		saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), SavePreset.class);
                startActivityForResult(i, 1);
            }
		});
	}

    @Override
    public void applyPrimeChanges() {

    }
	
	private void setEQ(){
		try {
			// A RemoteException is only logged here; the caller checks eq for null.
			eq = CSEqualizer.getInstance(getApplicationContext(), service.getAudioSessionId());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the save screen and 2 is the rename screen. Before the service
        // (re)connects nothing is built yet; the setup then shows the model's presets, which
        // already hold the save or rename.
        if( requestCode == 1 && resultCode == RESULT_OK) {
            CloudskipperUtil.makeToast(this, R.string.preset_saved, Toast.LENGTH_SHORT);
            // eqSpinner is assigned only inside setupEqualizerFxAndUI, so null means the controls
            // were never built.
            if (eqSpinner == null) return;

            eqSpinner.invalidate();
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("presetIndex"))
                eqSpinner.setSelection(extras.getInt("presetIndex"));
            
            // Rebuilt so the edit dialog lists the newly saved preset.
            createEditAlert(this);
            
        } else if(requestCode == 2 && resultCode == RESULT_OK) {
            CloudskipperUtil.makeToast(this, R.string.preset_replaced, Toast.LENGTH_SHORT);
            if (eqSpinner == null) return;

            eqSpinner.invalidate();
            int presetIndex = 0;
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("presetIndex"))
				presetIndex = extras.getInt("presetIndex");
            // Position shown before the rename, compared with the renamed preset's index.
            final int pos = eqSpinner.getSelectedItemPosition();
            
			// Switch away and back after a short delay so the renamed preset is re-applied
			if (presetIndex == pos) {
				// Setting the spinner to its current position would not fire onItemSelected again,
				// so it moves to 0 first and back after 50 ms.
				eqSpinner.setSelection(0);
				final Timer timer = new Timer();
				 timer.schedule(new TimerTask() {
				     @Override
				     public void run() {
				    	 // One run only, so the timer's thread ends with it.
				    	 timer.cancel();
				    	 runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Views may only be touched on the UI thread, not on the Timer's
								// thread.
								eqSpinner.setSelection(pos);
							}
						});
				     }
				 }, 50);
			}

            // Rebuilt so the edit dialog shows the new name.
            createEditAlert(this);
        }
    }
	
	@Override
	public void onStop() {
		// eq can be null if the screen stops before the service connected.
		if (eq != null)
			eq.onGUIPause(this);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Unbinds before closing the equalizer; eq may still be null here.
		MusicUtils.unbindFromService(this);
		if (eq != null)
			eq.onGUIClose(this);
		super.onDestroy();
	}
	

	private void setupEqualizerFxAndUI() throws IllegalStateException, IllegalArgumentException, UnsupportedOperationException, RemoteException, RuntimeException {
        // Levels appear to be in hundredths of a dB, given the division by 100 below; for example
        // -1500 shows "-15 dB", and integer division turns -1550 into "-15 dB" as well.
        final short bands = eq.getModel().getNumBands();
		final short minEQLevel = eq.getModel().getMinLevel();
		final short maxEQLevel = eq.getModel().getMaxLevel();

		LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		TextView dbHigh = (TextView) findViewById(R.id.dbHigh);
		TextView dbLow = (TextView) findViewById(R.id.dbLow);
		dbLow.setText(new StringBuilder(String.valueOf(minEQLevel / 100)).append(" dB").toString());
		dbHigh.setText(new StringBuilder(String.valueOf(maxEQLevel / 100)).append(" dB").toString());

        bars = new VerticalSeekBar[bands];
		for(short i = 0; i < bands; i++)
		{
			final short band = i;

			// Inflated without a parent, so the weight-1 params set next make all band rows share
			// the width equally.
			LinearLayout row = (LinearLayout) inflater.inflate(R.layout.activity_equalizer_band, null); 
			row.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

			TextView freqTextView = (TextView) row.findViewById(R.id.text);
			VerticalSeekBar bar = (VerticalSeekBar) row.findViewById(R.id.bar);
			
			// For example 3600000 gives 3600, which is over 1000, so 3.6 is shown as "3.6K";
			// 14000000 gives 14.0, shown as "14K"; 910000 shows "910"; exactly 1000 stays "1000".
			int freq = eq.getModel().getCenterFreq(band) / 1000;

			if (freq > 1000) {
				float freqK = (freq / 1000f);
				// The ratio equals 1.0 only when freqK has no fractional part, so whole values
				// drop the ".0".
				if (freqK/Math.floor(freqK) != 1.0)
					freqTextView.setText(freqK+"K");					
				else
					freqTextView.setText(((int)freqK)+"K");
			} else {
				freqTextView.setText(freq+"");	
			}

			// Progress is the level offset from the minimum; with min -1500 and max 1500 the range
			// is 0..3000, and a level of 300 gives progress 1800.
			bar.setMax(maxEQLevel - minEQLevel); 
			bar.setProgress(eq.getModel().getBandLevel(band) - minEQLevel);
			bar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(VerticalSeekBar seekBar, int progress,boolean fromUser) {
					// Only user moves act here; the setProgress calls made after preset changes
					// pass fromUser false, so they never rewrite the preset.
					if (fromUser) {
						// Keeps the current curve by copying it into position 0 before the edit,
						// then makes that the active preset.
						if (eqSpinner.getSelectedItemPosition() != 0) {
							eq.copyCurrentPresetToManual(getApplicationContext());
							eqSpinner.setSelection(0);
							try {
								eq.setPreset(getApplicationContext(), EQActivity.this.service.getAudioSessionId(), 0);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						
						// Turns progress back into a level, for example progress 1800 with min
						// -1500 becomes 300.
						eq.setBandLevel(seekBar.getContext(), band, (short)(minEQLevel + progress));
					}
				}

				@Override
				public void onStartTrackingTouch(VerticalSeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(VerticalSeekBar seekBar) {}
			});		
			
			bars[i] = bar;
			bandsLayout.addView(row);			
		}
		
		eqSpinner = (Spinner) findViewById(R.id.eqPresetsSpinner); 
		createEQSpinner(bands, minEQLevel);
		createEditAlert(this);
		

		bassBoostSeekBar = (SeekBar) findViewById(R.id.boostBar) ;
		// Strength range 0..1000; the listener casts progress straight to short.
		bassBoostSeekBar.setMax(1000);
		bassBoostSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// This also fires for the setProgress call below, so the stored level is applied
				// again when the screen opens.
				eq.setBassBoostStrength((short) progress);
			}
		});
		bassBoostSeekBar.setProgress(eq.getModel().getBassBoostLevel(getApplicationContext()));
 
        virtualizerBar = (SeekBar) findViewById(R.id.virtBar);
        virtualizerBar.setMax(1000);
        virtualizerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				eq.setVirtualizerStrength((short) progress); 
			}
		});
        virtualizerBar.setProgress(eq.getModel().getVirtualizerLevel(getApplicationContext()));
        
        // Order matters: the selected position, cast to short, is passed as the reverb preset
        // number.
        final String[] goodNames = {	
        	activity.getString(R.string.reverb_none),
			activity.getString(R.string.reverb_small_room),					
			activity.getString(R.string.reverb_medium_room),				
			activity.getString(R.string.reverb_large_room),	
			activity.getString(R.string.reverb_medium_hall),
			activity.getString(R.string.reverb_large_hall),
			activity.getString(R.string.reverb_plate)
        };

        reverbSpinner = (Spinner) findViewById(R.id.reverbSpinner);
        ArrayAdapter<String> reverbAdapter = new ArrayAdapter<String>(this,
                R.layout.activity_eq_spinner_item_text, goodNames);
        reverbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reverbSpinner.setAdapter(reverbAdapter);
        reverbSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView parent, View view, int pos,
					long id) {
				short reverb = (short) pos;
				eq.setReverbPreset(reverb);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        // The selection change reaches the listener above, which applies the stored reverb preset.
        reverbSpinner.setSelection(eq.getModel().getReverbPreset(getApplicationContext()));
        
	}

	/**
	 * Shows each preset's name, and reuses the recycled row view when Android supplies one.
	 */
	private class PresetAdapter extends ArrayAdapter<EQPreset> {
		private int layout;
		private Context ctx;
		private ArrayList<EQPreset> items;
		public PresetAdapter(Context context, int newLayout, ArrayList<EQPreset> items) {
			super(context, newLayout, items);
			this.layout = newLayout;
			this.items = items;
			this.ctx = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(layout, null);
			}

			EQPreset preset = items.get(position);
			if (preset != null) {
				TextView t = (TextView) v.findViewById(R.id.label);
				// Platform layouts such as the simple dropdown item have no R.id.label, only
				// android.R.id.text1.
				if (t == null) t = (TextView) v.findViewById(android.R.id.text1);  
				t.setText(preset.name);
			}
			return v;
		}
	}

	private void createEQSpinner(final int bands, final short minEQLevel) {
		
		final ArrayList<EQPreset> presetList = eq.getModel().getPresets();

		PresetAdapter adapter = new PresetAdapter(this, R.layout.activity_eq_spinner_item_text, presetList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		eqSpinner.setAdapter(adapter);

		eqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}

			@Override
			public void onItemSelected(AdapterView parent, View view, int pos, long id) {

				try {
					// The model is updated first so the loop below reads the new preset's band
					// levels.
					eq.setPreset(getApplicationContext(), EQActivity.this.service.getAudioSessionId(), pos);
					
					for (short i = 0; i < bands; i ++) {
						bars[i].setProgress(eq.getModel().getBandLevel(i) - minEQLevel);
					}
				} 
				catch (RemoteException e) { e.printStackTrace(); }
			}
		});
    	// Selecting the stored index makes the listener above apply that preset and position the
    	// sliders.
    	int seletecdEQPreset = eq.getModel().getCurrentPresetIndex(getApplicationContext());
		eqSpinner.setSelection(seletecdEQPreset);

		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<EQPreset> presets = eq.getModel().getPresets();
				// Matched by id, not by position, because saves and deletes can shift positions;
				// if the preset is gone, nothing happens.
				for (int i = 0; i < presets.size(); i++) {
					if (presets.get(i).id.equals(resetPreset.id)){
						eqSpinner.setSelection(i);
						try {
							eq.setPreset(getApplicationContext(), EQActivity.this.service.getAudioSessionId(), i);
							
							for (short j = 0; j < bands; j ++)
								bars[j].setProgress(eq.getModel().getBandLevel(j) - minEQLevel);
						} catch (RemoteException e) { e.printStackTrace(); }
						return;						
					}
				}
			}
		});
	}

	private void createEditAlert(final Activity activity) {
		// Captured once; the edit button's check below sees only this list until the dialog is
		// rebuilt.
		final ArrayList<EQPreset> editPresets = eq.getModel().getEditMenuPresets();
		ListAdapter alertAdapter = new PresetAdapter(EQActivity.this, android.R.layout.simple_spinner_dropdown_item, editPresets);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(EQActivity.this);
		// -1 leaves no row checked when the list opens.
		builder.setSingleChoiceItems(alertAdapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichPreset) {

				final EQPreset selectedPreset = editPresets.get(whichPreset);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);			    
				CharSequence[] items = { "Rename", "Delete"};
				builder.setItems(items, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int item) {

						if(item == 0)
						{
							Intent i = new Intent(getApplicationContext(), RenamePreset.class);
							i.putExtra("presetId", selectedPreset.id);
							i.putExtra("presetName", selectedPreset.name);
							EQActivity.this.startActivityForResult(i, 2);
							
						} else if (item == 1) {
							// The model's delete returns the spinner position to show next, which
							// triggers that preset's selection.
							eqSpinner.setSelection(eq.getModel().delete(getApplicationContext(), selectedPreset));
							// Rebuilt so the deleted preset disappears from the list.
							createEditAlert(activity);		
						}
					}
				});
				
				AlertDialog editAlert = builder.create();
				editAlert.setTitle(selectedPreset.name);
				editAlert.show();
				// Closes the preset list, leaving only the rename/delete dialog for the chosen
				// preset.
				dialog.cancel();					
			}
		});

		editAlert = builder.create();
		editAlert.setTitle(R.string.edit_eq_presets);

		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty list shows a message instead of an empty dialog.
				if (editPresets != null && editPresets.size() > 0)
					editAlert.show();
				else CloudskipperUtil.makeToast(EQActivity.this.activity, R.string.no_user_presets, Toast.LENGTH_SHORT);
			}
		});
	}
}

/*
 * Shows the telemetry parameters of one device type, chosen by the "Device" intent extra, in an
 * expandable list, and lets the user edit single entries through small dialogs. A child click
 * picks a dialog kind and a value range per device, group and child, and passes them to
 * Modifica_Parametri_Telemetrici. That method writes the accepted value into Slot_Parameters.Value
 * and rebuilds the list through Refresh_Parameters. Static fields carry state between the click
 * handler, the dialog listeners and the OK handlers. The activity ends with RESULT_CANCELED on
 * cancel or back, and with result code 1 once the overwrite is confirmed in Consenso; a static
 * progress dialog helper runs a timed background loop apart from this flow.
 */
package seltafen.reika_manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ParametersActivity extends AppCompatActivity {

	private ExpandableListView expandableListView;

	private ExpandableListAdapter expandableListAdapter;
	private ExpandableListAdapter expandableListAdapter1;

	/**
	 * Maps each group title to its child lines, as returned by the device's getData; its key order
	 * fixes the group positions the click handler switches on.
	 */
	private LinkedHashMap<String, List<String>> expandableListDetail;

	/**
	 * Group titles captured once in onCreate; Refresh_Parameters reuses them, so getData must keep
	 * returning the same group titles between calls.
	 */
	private List<String> expandableListTitle;

	private boolean Device_Mode = false;
	/**
	 * Set from the intent in onCreate and reset to empty for an unknown device; every later branch
	 * in this class compares against it.
	 */
	public static String Device_Type;
	/**
	 * Dialog title built on a child click: the group title, CRLF, then the child text.
	 */
	public static String Testo_Visualizzato;
	/**
	 * Group of the last clicked child; Refresh_Parameters expands this group again after it
	 * replaces the adapter.
	 */
	public static int Group_Pos;

	/**
	 * Carries a choice from a dialog's widget to its OK handler: the spinner position for range
	 * dialogs, or 0/1 for the toggle dialog.
	 */
	public static int Parametro_Transito;

	/**
	 * Kept in fields so the anonymous listeners of the text and toggle dialogs can reach the views
	 * of the dialog opened last.
	 */
	EditText edit1;

	ToggleButton toggleButton1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parameters);

		Device_Type = getIntent().getStringExtra("Device");

		TextView Device_Name = (TextView) findViewById(R.id.Device_Name);

		// REIKA_MODULE1 and REIKA_MODULE2 share one data source, adapter and edit rule everywhere
		// in this class.
		if (Device_Type.equals("REIKA_MODULE2") || Device_Type.equals("REIKA_MODULE1")) {
			Device_Name.setText("MODULO REIKA");
			expandableListDetail = Parametri_Mod.getData();
		} else if (Device_Type.equals("EP2500")) {
			Device_Name.setText("LAVAZZA EP2500");
			expandableListDetail = Parametri_EP2500.getData();
		} else if (Device_Type.equals("M8")) {
			Device_Name.setText("MITACA M8");
			expandableListDetail = Parametri_M8.getData();
		} else if (Device_Type.equals("M9")) {
			Device_Name.setText("MITACA M9");
			expandableListDetail = Parametri_M9.getData();
		} else {
			// Clearing the type makes the length check below skip all list setup; the two buttons
			// are still wired while the activity finishes.
			Device_Type = "";
			Toast toast = Toast.makeText(getApplicationContext(), R.string.Slot_no_Good, Toast.LENGTH_LONG);
			toast.show();

			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.from_left, R.anim.from_right);
		}

		if (Device_Type.length() > 0) {

			expandableListTitle = new ArrayList<String>(expandableListDetail.keySet());

			expandableListView = (ExpandableListView) findViewById(R.id.Parametri_Telemetrici);

			// M8 and M9 use their own adapter class; every other accepted type uses the common
			// one.
			if (Device_Type.equals("M8") || Device_Type.equals("M9")) {
				expandableListAdapter = new CustomExpandableListAdapter_M8(this, expandableListTitle, expandableListDetail);
			} else {
				expandableListAdapter = new CustomExpandableListAdapter(this, expandableListTitle, expandableListDetail);
			}

			expandableListView.setAdapter(expandableListAdapter);

			// Only the Reika module list starts with all groups expanded.
			if (Device_Type.equals("REIKA_MODULE2") || Device_Type.equals("REIKA_MODULE1")) {
				expandAll();
			}

			expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
															   @Override
															   public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

																   // Stored before any dialog opens so
																   // Refresh_Parameters can reopen this group after an
																   // edit.
																   Group_Pos = groupPosition;

																   if (Device_Type.equals("REIKA_MODULE2") || Device_Type.equals("REIKA_MODULE1")) {

																	   Testo_Visualizzato = expandableListTitle.get(groupPosition) + "\r\n" + expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition);
																	   // Only the first two children of a Reika module
																	   // group are editable, as typed text stored in set 0
																	   // at the child's index; other children open nothing.
																	   if (childPosition == 0 || childPosition == 1) {
																		   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 2, 0, 0, 0, 0, childPosition);
																	   }

																   } else if (Device_Type.equals("EP2500")) {

																	   Testo_Visualizzato = expandableListTitle.get(groupPosition) + "\r\n" + expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition);

																	   // For EP2500 the group is the parameter set and the
																	   // child the index; the next numbers are minimum,
																	   // maximum and step. For example 87, 105, 1 offers
																	   // the 19 values 87 to 105, and 20, 200, 10 offers
																	   // 20, 30 and so on up to 200.
																	   switch (groupPosition) {

																		   case 0:
																		   case 1:

																			   if (childPosition == 0) {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 87, 105, 1, groupPosition, childPosition);

																			   } else if (childPosition == 1) {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 6, 60, 1, groupPosition, childPosition);

																			   } else {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 20, 200, 10, groupPosition, childPosition);
																			   }

																			   break;

																		   case 2:
																		   case 3:
																		   case 4:

																			   if (childPosition == 0) {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 87, 105, 1, groupPosition, childPosition);

																			   } else if (childPosition == 1) {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 6, 60, 1, groupPosition, childPosition);

																			   } else if (childPosition == 2) {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 20, 200, 10, groupPosition, childPosition);
																			   } else if (childPosition == 3) {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 6, 60, 1, groupPosition, childPosition);
																			   } else {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 10, 200, 10, groupPosition, childPosition);
																			   }

																			   break;

																		   case 5:

																			   if (childPosition == 0) {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 87, 105, 1, groupPosition, childPosition);

																			   } else if (childPosition == 1) {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 6, 60, 1, groupPosition, childPosition);

																			   } else {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 20, 500, 10, groupPosition, childPosition);
																			   }

																			   break;

																		   case 6:

																			   if (childPosition == 0) {
																				   // Tipo 4 lists values kept in thousandths, so 200 to
																				   // 2000 in steps of 100 shows 0.20 through 2.00.
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 4, 200, 2000, 100, groupPosition, childPosition);
																			   } else if (childPosition == 1) {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 4, 200, 2000, 100, groupPosition, childPosition);
																			   } else if (childPosition == 2) {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 4, 0, 10000, 100, groupPosition, childPosition);
																			   } else if (childPosition == 3) {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 1, 10, 1, groupPosition, childPosition);
																			   } else if (childPosition == 4) {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 0, 480, 10, groupPosition, childPosition);
																			   } else if (childPosition == 5) {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 0, 480, 10, groupPosition, childPosition);
																			   } else if (childPosition == 6) {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 10, 1000, 10, groupPosition, childPosition);
																			   } else if (childPosition == 7) {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 100, 5000, 10, groupPosition, childPosition);
																			   } else {
																				   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 10, 40, 1, groupPosition, childPosition);
																			   }

																			   break;

																		   case 7:

																			   // Children of group 7 are on/off switches stored as
																			   // 0 or 1.
																			   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 3, 0, 0, 0, groupPosition, childPosition);

																			   break;
																	   }
																   } else if (Device_Type.equals("M8") || Device_Type.equals("M9")) {

																	   Testo_Visualizzato = expandableListTitle.get(groupPosition) + "\r\n" + expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition);

																	   // For M8/M9 the first two groups ignore the child:
																	   // group 0 edits set 0 index 1 and group 1 edits set
																	   // 2 index 1, both ranging 15 to 60.
																	   if (groupPosition == 0 || groupPosition == 1) {

																		   if (groupPosition == 0) {
																			   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 15, 60, 1, 0, 1);
																		   } else {
																			   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 15, 60, 1, 2, 1);
																		   }

																	   } else if (groupPosition == 2) {

																		   if (childPosition == 0) {
																			   // A step of 470 leaves only two choices: the loop
																			   // yields 10 and 480 and stops at 950; picking
																			   // position 1 stores 10 + 1 * 470 = 480.
																			   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 10, 480, 470, 11, 0);
																		   } else if (childPosition == 1) {
																			   // Range 88 to 98 in steps of 5 gives the choices 88,
																			   // 93 and 98.
																			   Modifica_Parametri_Telemetrici(Testo_Visualizzato, 0, 88, 98, 5, 11, 1);
																		   }
																	   }
																   }
																   // Returning false tells the list view this listener
																   // did not consume the click.
																   return false;
															   }

														   }
			);
		}

		// Cancel returns RESULT_CANCELED without asking; values already written to Slot_Parameters
		// by this screen are not reset here.
		Button Btn_Annulla = (Button) findViewById(R.id.button_annulla_mod);
		Btn_Annulla.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {

										//Annulla
										setResult(RESULT_CANCELED);
										finish();
										overridePendingTransition(R.anim.from_left, R.anim.from_right);
									}
								}
		);

		// Update does not finish directly; Consenso asks for confirmation first.
		Button Btn_Aggiorna = (Button) findViewById(R.id.button_aggiorna_param);
		Btn_Aggiorna.setOnClickListener(new View.OnClickListener() {
										   public void onClick(View v) {

											   //Aggiornamento parametri
											   Consenso();
										   }
									   }
		);
	}

	/**
	 * Ends with RESULT_CANCELED and the same slide animation as the cancel button.
	 */
	@Override
	public void onBackPressed() {

		super.onBackPressed();

		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.from_left, R.anim.from_right);
	}

	/**
	 * Opens one edit dialog for Slot_Parameters.Value[P_Set][P_Index], preloaded with the stored
	 * value. Tipo 0 and 4 offer a numeric range in a spinner, 1 the GSM_Operator entries, 2 typed
	 * text, 3 a toggle; each OK handler writes the result and calls Refresh_Parameters, while ESCI
	 * only closes the dialog. The range arguments are read only by Tipo 0 and 4.
	 */
	private void Modifica_Parametri_Telemetrici(String Titolo, int Tipo, final int Range_Min, final int Range_Max, final int Range_Step, final int P_Set, final int P_Index) {

		AlertDialog.Builder Finestra_Salvataggio = new AlertDialog.Builder(ParametersActivity.this);

		Finestra_Salvataggio.setTitle(Titolo);

		LayoutInflater INFLATER = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Current stored value, used only to preselect or prefill the dialog's widget.
		int pos = Slot_Parameters.Value[P_Set][P_Index];

		if (Tipo == 0) {

			View Dialog_Layout = INFLATER.inflate(R.layout.spinner_dialog, null);
			Finestra_Salvataggio.setView(Dialog_Layout);

			Finestra_Salvataggio.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// Turns the spinner position back into a value: with minimum 6 and step 1,
					// position 4 stores 10.
					Slot_Parameters.Value[P_Set][P_Index] = Range_Min + Parametro_Transito * Range_Step;

					Refresh_Parameters();
				}
			});

			Finestra_Salvataggio.setNegativeButton("ESCI", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			Finestra_Salvataggio.show();

			Spinner dialog_spinner = (Spinner) Dialog_Layout.findViewById(R.id.dialog_spinner);

			List<String> list = new ArrayList<String>();

			// The bound Range_Max + Range_Step keeps Range_Max itself in the list; for 0, 480, 10
			// that is 49 entries, 0 through 480.
			for (int i = Range_Min; i < Range_Max + Range_Step; i = i + Range_Step)
				list.add(String.valueOf(i));

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, list);

			adapter.setDropDownViewResource(R.layout.spinner_drop);
			dialog_spinner.setAdapter(adapter);

			// The stored value is matched as text against the entries; ArrayAdapter.getPosition
			// gives -1 when it is not one of them.
			String NumberExtra = Integer.toString(pos);

			if (NumberExtra != null) {
				int spinnerPosition = adapter.getPosition(NumberExtra);
				dialog_spinner.setSelection(spinnerPosition);
			}

			// Each selection overwrites the shared Parametro_Transito, which the OK handler reads.
			dialog_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					Parametro_Transito = arg2;

				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});


		} else if (Tipo == 1) {

			View Dialog_Layout = INFLATER.inflate(R.layout.spinner_dialog, null);
			final Spinner dialog_spinner = (Spinner) Dialog_Layout.findViewById(R.id.dialog_spinner);

			Finestra_Salvataggio.setView(Dialog_Layout);

			Finestra_Salvataggio.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// Stores the list position itself, not the text of the chosen entry.
					Slot_Parameters.Value[P_Set][P_Index] = dialog_spinner.getSelectedItemPosition();
					Refresh_Parameters();
				}
			});

			Finestra_Salvataggio.setNegativeButton("ESCI", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			Finestra_Salvataggio.show();

			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.GSM_Operator, R.layout.spinner_item);
			adapter.setDropDownViewResource(R.layout.spinner_drop);
			dialog_spinner.setAdapter(adapter);

			// The stored value is used directly as a position in the GSM_Operator list.
			dialog_spinner.setSelection(pos);

			dialog_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

		} else if (Tipo == 2) {

			View Dialog_Layout = INFLATER.inflate(R.layout.input_testo, null);
			Finestra_Salvataggio.setView(Dialog_Layout);
			edit1 = (EditText) Dialog_Layout.findViewById(R.id.Immetti_Testo);
			edit1.setText(String.valueOf(pos));

			Finestra_Salvataggio.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					try {
						if (Device_Type.equals("REIKA_MODULE2") || Device_Type.equals("REIKA_MODULE1")) {
							// For Reika modules the parsed number is also copied into
							// Parametri_Mod.Parameters at the same index; a parse failure here
							// skips both writes.
							Parametri_Mod.Parameters[P_Index] = Integer.valueOf(edit1.getText().toString());
						}

						// The field is filled with the stored number, and its text is parsed back as a
						// decimal integer; a field with no number keeps the stored value.
						Slot_Parameters.Value[P_Set][P_Index] = Integer.valueOf(edit1.getText().toString());
					} catch (NumberFormatException e) {
						Toast.makeText(getApplicationContext(), R.string.Errore_Parametri, Toast.LENGTH_SHORT).show();
					}

					// The list is rebuilt whether or not the text parsed.
					Refresh_Parameters();
				}
			});

			Finestra_Salvataggio.setNegativeButton("ESCI", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});

			Finestra_Salvataggio.show();

			// On focus the soft keyboard is forced open and the cursor moved to the end of the
			// prefilled number.
			edit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
						edit1.setSelection(edit1.getText().length());
					}
				}
			});

		} else if (Tipo == 3) {

			View Dialog_Layout = INFLATER.inflate(R.layout.input_binario, null);
			Finestra_Salvataggio.setView(Dialog_Layout);

			toggleButton1 = (ToggleButton) Dialog_Layout.findViewById(R.id.toggleButton);

			// Any nonzero stored value shows the toggle on; OK writes back only 0 or 1.
			if (pos == 0) {
				toggleButton1.setChecked(false);
			} else {
				toggleButton1.setChecked(true);
			}

			Finestra_Salvataggio.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					if (toggleButton1.isChecked()) {
						Parametro_Transito = 1;
					} else {
						Parametro_Transito = 0;
					}

					Slot_Parameters.Value[P_Set][P_Index] = Parametro_Transito;

					Refresh_Parameters();
				}
			});

			Finestra_Salvataggio.setNegativeButton("ESCI", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			Finestra_Salvataggio.show();


		} else if (Tipo == 4) {

			View Dialog_Layout = INFLATER.inflate(R.layout.spinner_dialog, null);
			Finestra_Salvataggio.setView(Dialog_Layout);

			Finestra_Salvataggio.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// Same conversion as Tipo 0 in thousandths: with minimum 200 and step 100,
					// position 3 stores 500, shown as 0.50.
					Slot_Parameters.Value[P_Set][P_Index] = Range_Min + Parametro_Transito * Range_Step;

					Refresh_Parameters();
				}
			});

			Finestra_Salvataggio.setNegativeButton("ESCI", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			Finestra_Salvataggio.show();

			Spinner dialog_spinner = (Spinner) Dialog_Layout.findViewById(R.id.dialog_spinner);

			List<String> list = new ArrayList<String>();

			// Values are stored in thousandths and shown as decimals
			for (int i = Range_Min; i < Range_Max + Range_Step; i = i + Range_Step)
				list.add(String.format("%3.2f", i / 1000.0f));

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, list);

			adapter.setDropDownViewResource(R.layout.spinner_drop);
			dialog_spinner.setAdapter(adapter);

			// Formatting the stored value with the same pattern as the entries lets the text match
			// find it; 1500 becomes "1.50".
			String NumberExtra = String.format("%3.2f", pos / 1000.0f);

			if (NumberExtra != null) {
				int spinnerPosition = adapter.getPosition(NumberExtra);
				dialog_spinner.setSelection(spinnerPosition);
			}

			dialog_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					Parametro_Transito = arg2;

				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

		}
	}

	/**
	 * Shared by every Data_Progress call, so a new call replaces the dialog and resets the
	 * counters that an earlier thread may still be using.
	 */
	public static ProgressDialog progressBar;
	public static int progressBarStatus;
	public static long fileSize;

	public static Handler progressBarHandler = new Handler();

	/**
	 * Shows a cancelable 0 to 100 progress dialog and drives it from a new thread: each round gets
	 * a status from doSomeTasks, sleeps 700 ms and posts the status through progressBarHandler to
	 * update the bar. Once the status reaches 100 the thread waits one more second, sets the
	 * status to 200 and dismisses the dialog.
	 */
	public static void Data_Progress(View view, String Scrittura) {

		progressBar = new ProgressDialog(view.getContext());

		progressBar.setCancelable(true);
		progressBar.setMessage(Scrittura);
		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBar.setProgress(0);
		progressBar.setMax(100);
		progressBar.show();

		progressBarStatus = 0;
		fileSize = 0;

		new Thread(new Runnable() {
			public void run() {
				while (progressBarStatus < 100) {

					progressBarStatus = doSomeTasks();

					try {
						Thread.sleep(700);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// The bar is updated inside a Runnable handed to progressBarHandler rather
					// than directly in the worker loop.
					progressBarHandler.post(new Runnable() {
						public void run() {
							progressBar.setProgress(progressBarStatus);
						}
					});
				}

				if (progressBarStatus >= 100) {

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// 200 marks the run as finished, above the loop's limit of 100.
					progressBarStatus = 200;

					progressBar.dismiss();
				}
			}
		}).start();
	}

	/**
	 * Counts fileSize upward and returns at fixed marks: successive calls starting from zero
	 * return 10 at 100000, 20 at 200000, 30 at 300000, then 100 once the count passes 1000000, so
	 * the bar steps 10, 20, 30, 100.
	 */
	public static int doSomeTasks() {

		while (true) {

			// The limit is checked before incrementing, so the call returning 100 leaves fileSize
			// at 1000001 and any later call returns 100 at once.
			if (fileSize > 1000000) {
				return 100;
			} else {
				++fileSize;
			}

			if (fileSize == 100000) {
				return 10;
			} else if (fileSize == 200000) {
				return 20;
			} else if (fileSize == 300000) {
				return 30;
			}
		}
	}

	/**
	 * Reloads the device's group-to-children map, builds a fresh adapter over it with the titles
	 * from onCreate, and expands the group in Group_Pos. Every type other than the Reika, EP2500
	 * and M8 ones loads M9 data, which fits onCreate because an unknown type never gets a click
	 * listener.
	 */
	private void Refresh_Parameters() {

		if (Device_Type.equals("REIKA_MODULE2") || Device_Type.equals("REIKA_MODULE1")) {
			expandableListDetail = Parametri_Mod.getData();
		} else if (Device_Type.equals("EP2500")) {
			expandableListDetail = Parametri_EP2500.getData();
		} else if (Device_Type.equals("M8")) {
			expandableListDetail = Parametri_M8.getData();
		} else {
			expandableListDetail = Parametri_M9.getData();
		}

		if (Device_Type.equals("M8") || Device_Type.equals("M9")) {
			expandableListAdapter1 = new CustomExpandableListAdapter_M8(this, expandableListTitle, expandableListDetail);
		} else {
			expandableListAdapter1 = new CustomExpandableListAdapter(this, expandableListTitle, expandableListDetail);
		}
		expandableListView.setAdapter(expandableListAdapter1);
		// Only the edited group is expanded here, also for Reika lists that onCreate expanded
		// fully.
		expandableListView.expandGroup(Group_Pos, true);

	}

	/**
	 * Expands every group of the adapter currently set; onCreate calls it once, for Reika modules.
	 */
	private void expandAll() {

		int count = expandableListView.getExpandableListAdapter().getGroupCount();

		for (int i = 0; i < count; i++) {
			expandableListView.expandGroup(i);
		}
	}

	/**
	 * Asks whether to overwrite the device parameters in a dialog that setCancelable(false) keeps
	 * from being cancelled by back or an outside touch; SI finishes with result code 1, NO only
	 * closes the dialog.
	 */
	public void Consenso() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Aggiornamento Parametri").setMessage("I parametri del dispositivo verranno sovrascritti.\r\nConfermi?")
				.setCancelable(false).setIcon(R.drawable.ic_logo)
				.setPositiveButton("SI", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						//Aggiornamento parametri
						setResult(1);
						finish();
						overridePendingTransition(R.anim.from_left, R.anim.from_right);
					}
				}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		AlertDialog alert = builder.create();

		alert.show();

	}
}

/*
 * Dialog that collects an IPv4 address as four separate fields plus a port, and hands them to the
 * hosting Context through ConnectDialogListener. onCreateDialog inflates the layout, binds the
 * buttons and fills the fields from the connect_prefs SharedPreferences. Saved instance state
 * restores text typed before a recreation. Connect and search both write the fields back to prefs
 * first, then call the listener with the joined address and port, or just the port, and dismiss.
 * The dismissed flag, carried across recreation, stops show from adding the dialog again while it
 * is considered showing.
 */
package eu.dranovo.hackendebug.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.dranovo.hackendebug.R;

public class ConnectDialog extends DialogFragment {

	public final static String KEY_CONNECT_TO = "ConfirmationDialog.key.package";
	public static final String KEY_DISMISSED = "ConfirmationDialog.key.dismissed";
	public static final String KEY_PORT = "key.port";
	public static final String KEY_CONNECT_PREFS = "connect_prefs";
	/**
	 * Used when no port has been saved, when the saved state lacks one, or when the entered port
	 * is invalid.
	 */
	public static final String DEFAULT_PORT = "5555";
	private static final String TAG = "ConnectDialog";

	private AutoCompleteTextView addressView0;
	private AutoCompleteTextView addressView1;
	private AutoCompleteTextView addressView2;
	private AutoCompleteTextView addressView3;
	private EditText etPort;
	private Button connectBut;
	private Button cancelBut;
	private ImageButton searchBut;
	private ConnectDialogListener connectListener;

	/**
	 * Last known text of the four address fields in order, written to and read from the
	 * saved-state bundle.
	 */
	private String[] connectTo = new String[4];
	/**
	 * Starts true so the first show proceeds; show sets it false and returns early while it stays
	 * false.
	 */
	private boolean dismissed = true;

	public static ConnectDialog create() {
        return new ConnectDialog();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		// The views exist only after onCreateDialog has run; before that the previously held
		// connectTo is saved and no port is written.
		if (addressView0 != null) {
			connectTo = new String[] {"" + addressView0.getText(), "" + addressView1.getText(),
					"" + addressView2.getText(), "" + addressView3.getText()};
			outState.putString(ConnectDialog.KEY_PORT, etPort.getText().toString());
		}
		outState.putStringArray(ConnectDialog.KEY_CONNECT_TO, connectTo);
		outState.putBoolean(ConnectDialog.KEY_DISMISSED, dismissed);
	}	
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// DialogFragment builds the dialog before calling onCreateView, so the fields are already
		// bound and loaded from prefs here; restored text replaces those stored values.
		if (savedInstanceState != null) {	
			connectTo = savedInstanceState.getStringArray(ConnectDialog.KEY_CONNECT_TO);
			if (connectTo!=null){
				addressView0.setText(connectTo[0]);
				addressView1.setText(connectTo[1]);
				addressView2.setText(connectTo[2]);
				addressView3.setText(connectTo[3]);
			}
			// A missing port key yields "5555".
			String port = savedInstanceState.getString(ConnectDialog.KEY_PORT, DEFAULT_PORT);
			if (port != null) {
				etPort.setText(port);
			}
			dismissed = savedInstanceState.getBoolean(ConnectDialog.KEY_DISMISSED);
		}
		return super.onCreateView(inflater,container, savedInstanceState);
	}
		
	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog confirmDlg = new Dialog(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();		
		View confirmDlgView = inflater.inflate(R.layout.dialog_connect, null);
		init(confirmDlgView, confirmDlg);
		// The no-title feature must be requested before setContentView, or Android throws.
		confirmDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		confirmDlg.setContentView(confirmDlgView);
		// Sizes the window to its content and keeps the soft keyboard hidden when the dialog first
		// appears.
		confirmDlg.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		confirmDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		return confirmDlg;
	}
	
	private void init(final View confirmDlgView, Dialog confirmDialog) {

		connectBut = confirmDlgView.findViewById(R.id.but_connect);
		connectBut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Prefs are saved before the callback, so the next opening shows the values just
				// used even when no listener is set.
				savePrefs();

				if (connectListener != null){
					connectListener.onConnect(getIp(), getPort());
				} else {
					Log.e(TAG, "Connect listener null");
				}

				ConnectDialog.this.dismiss();
			}
		});
		
		cancelBut = confirmDlgView.findViewById(eu.dranovo.hackendebug.full.R.id.butCancel);
		cancelBut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ConnectDialog.this.dismiss();
			}
		});

		searchBut = confirmDlgView.findViewById(R.id.butSearch);
		searchBut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				savePrefs();

				if (connectListener != null){
					// Scan receives only the port; the address fields are saved but not passed on.
					connectListener.onScan(getPort());
				} else {
					Log.e(TAG, "Connect listener null");
				}

				ConnectDialog.this.dismiss();
			}
		});

		addressView0 = confirmDlgView.findViewById(R.id.tv_ip_address0);
		addressView1 = confirmDlgView.findViewById(R.id.tv_ip_address1);
		addressView2 = confirmDlgView.findViewById(R.id.tv_ip_address2);
		addressView3 = confirmDlgView.findViewById(R.id.tv_ip_address3);
		etPort = confirmDlgView.findViewById(R.id.etPort);

		// loadPrefs must run after every field above is bound, because it writes into them.
		loadPrefs();
	}

	public void show(FragmentManager fm){
		
		try {
			if (!dismissed)
				return;
			dismissed = false;
			FragmentTransaction ft = fm.beginTransaction();
			// Any fragment already registered under the class-name tag is removed in the same
			// transaction, so only this instance stays under that tag.
			Fragment prev = fm.findFragmentByTag(getClass().getName());
			if (prev != null) {
			  ft.remove(prev);
			}
			ft.add(this, getClass().getName());
			ft.commit();
		} catch (Exception e){
			// Exceptions from the transaction are logged rather than thrown to the caller.
			UtilKt.logException(e);
		}
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		
		try{
	        // The host must implement ConnectDialogListener; otherwise the cast fails, the
	        // listener stays null, and button presses only log an error.
	        connectListener = (ConnectDialogListener) context;
		} catch (ClassCastException e) {
			Log.e(TAG, "Activity did not implement CancelListener");
		}
	}

	public interface ConnectDialogListener {
        void onConnect(String ip, String port);
        void onScan(String port);
    }

	private String getIp() {
		// Joins the text of the four fields with dots exactly as entered, without checking each
		// part.
		return addressView0.getText() + "." + addressView1.getText() + "." + addressView2.getText() + "." + addressView3.getText();
	}

	private String getPort(){
		// Non-numeric text or a value outside 1..65535 falls back to "5555". Parsing also
		// normalizes, e.g. "08080" becomes "8080".
		String port = DEFAULT_PORT;
        try {
            int portInt = Integer.parseInt(etPort.getText().toString());
            if (portInt > 0 && portInt <= 65535) {
                port = "" + portInt;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return port;
	}

	private void savePrefs(){
		// The normalized port is stored, so an invalid entry is saved as "5555" and "08080" as
		// "8080".
		String port = getPort();

		getContext().getSharedPreferences(KEY_CONNECT_PREFS, Context.MODE_PRIVATE).edit()
				.putString("addressView0", "" + addressView0.getText())
				.putString("addressView1", "" + addressView1.getText())
				.putString("addressView2", "" + addressView2.getText())
				.putString("addressView3", "" + addressView3.getText())
				.putString("etPort", port).commit();
	}

	private void loadPrefs(){
		SharedPreferences prefs = getContext().getSharedPreferences(KEY_CONNECT_PREFS, Context.MODE_PRIVATE);
		addressView0.setText(prefs.getString("addressView0", "192"));
		addressView1.setText(prefs.getString("addressView1", "168"));
		addressView2.setText(prefs.getString("addressView2", "0"));
		addressView3.setText(prefs.getString("addressView3", "1"));
		etPort.setText(prefs.getString("etPort", DEFAULT_PORT));
	}
}

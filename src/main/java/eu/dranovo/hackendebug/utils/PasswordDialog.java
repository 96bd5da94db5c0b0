/*
 * Asks for a password and reports to the target fragment through onActivityResult, using the
 * target request code. OK with a non-empty field sends ACTION_DISMISS_YES and an Intent holding
 * the password under KEY_PASSWORD and the caller's extra under KEY_EXTRA. The cancel button or a
 * cancel sends ACTION_DISMISS_NO with null data. Only dismissed and extra go into the saved state.
 */
package eu.dranovo.hackendebug.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.dranovo.hackendebug.R;

public class PasswordDialog extends DialogFragment {
    private static final String TAG = "PasswordDialog";
    /**
     * Same string as ConfirmationDialog.KEY_PACKAGE, and the result codes below match those of
     * ConfirmationDialog, so a fragment targeted by both tells them apart by request code.
     */
    public static final String KEY_PASSWORD = "ConfirmationDialog.key.package";
    public static final String KEY_EXTRA = "ConfirmationDialog.key.extra";
    public static final String KEY_DISMISSED = "ConfirmationDialog.key.dismissed";

    public static final int ACTION_DISMISS_YES = 9997;
    public static final int ACTION_DISMISS_NO = 7999;

    private Button okBut;
    private Button cancelBut;
    private EditText etPassword;

    /**
     * True until show adds the dialog; show returns early while it is false.
     */
    private boolean dismissed = true;

    /**
     * This class does not read it; it is handed back unchanged in the result Intent.
     */
    private String extra;

    public static PasswordDialog create(String extra) {
        PasswordDialog dialog = new PasswordDialog();
        dialog.extra = extra;
        return dialog;
    }

    private void init(View v, Dialog dialog) {
        etPassword = (EditText) v.findViewById(R.id.et_password);
        okBut = (Button) v.findViewById(R.id.but_ok);
        okBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable editable = etPassword.getText();

                // An empty field sets an error and keeps the dialog open; a single space passes.
                if (editable.length() == 0) {
                    etPassword.setError("You have to provide a password");
                    return;
                }

                // The text was already taken from the field, so dismissing first does not lose it.
                dismiss();

                Intent data = new Intent();
                data.putExtra(KEY_PASSWORD, editable.toString());
                data.putExtra(KEY_EXTRA, extra);
                // Used without a null check, so a target fragment must be set before show.
                getTargetFragment().onActivityResult(getTargetRequestCode(), ACTION_DISMISS_YES, data);
            }
        });

        cancelBut = (Button) v.findViewById(R.id.butCancel);
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Here the result is sent before dismiss.
                getTargetFragment().onActivityResult(getTargetRequestCode(), ACTION_DISMISS_NO, null);
                dismiss();
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // A back press or a touch outside counts as cancel and sends null data.
        getTargetFragment().onActivityResult(getTargetRequestCode(), ACTION_DISMISS_NO, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.password_dialog, null);

        init(v, dialog);

        // Skip the header bar, just make nice dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(v);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Keeps the keyboard closed when the dialog first appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The typed password is not part of the saved state here.
            dismissed = savedInstanceState.getBoolean(KEY_DISMISSED);
            extra = savedInstanceState.getString(KEY_EXTRA);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_DISMISSED, dismissed);
        // extra may be null; putString then stores null and getString returns null.
        outState.putString(KEY_EXTRA, extra);
    }

    public void show(FragmentManager fragmentManager) {
        try {
            if (!dismissed) {
                return;
            }

            dismissed = false;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Any fragment under this class-name tag is removed in the same transaction, so
            // showing another instance replaces the one already attached.
            Fragment prev = fragmentManager.findFragmentByTag(this.getClass().getName());
            if (prev != null) {
                transaction.remove(prev);
            }
            transaction.add(this, this.getClass().getName());
            transaction.commit();
        } catch (Exception e) {
            // A commit failure is logged and not rethrown.
            UtilKt.logException(e);
        }
    }
}

/*
 * Shows a message with yes and no buttons and reports the choice to the target fragment through
 * its onActivityResult, using the target request code. Yes sends ACTION_DISMISS_YES with an Intent
 * holding the package name and the optional Parcelable extra; no or a cancel sends
 * ACTION_DISMISS_NO with null data. A caller builds it with create, sets a target fragment, then
 * calls show. The dismissed flag stops show from adding the dialog again while it is up. The
 * fields are written to the saved state and read back in onCreateView when the fragment is
 * recreated.
 */
package eu.dranovo.hackendebug.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.dranovo.hackendebug.R;

public class ConfirmationDialog extends DialogFragment {
    private static final String TAG = "MessageDialog";
    public static final String KEY_MESSAGE = "ConfirmationDialog.key.message";
    public static final String KEY_PACKAGE = "ConfirmationDialog.key.package";
    public static final String KEY_EXTRA = "ConfirmationDialog.key.extra";
    public static final String KEY_DISMISSED = "ConfirmationDialog.key.dismissed";

    public static final int ACTION_DISMISS_YES = 9997;
    public static final int ACTION_DISMISS_NO = 7999;

    private Button yesBut;
    private Button noBut;
    private TextView confirmMessageTv;

    /**
     * True until show adds the dialog; onDismiss or a failed commit sets it back, allowing the
     * next show.
     */
    private boolean dismissed = true;

    private String packageName;
    private String confirmationMessage;
    private Parcelable extra;

    /**
     * Fields are set directly on the new instance; after recreation they come only from the keys
     * saved in onSaveInstanceState.
     */
    public static ConfirmationDialog create(String packageName, String confirmationMessage) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.confirmationMessage = confirmationMessage;
        dialog.packageName = packageName;
        return dialog;
    }

    public static ConfirmationDialog create(String packageName, String confirmationMessage, Parcelable extra) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.confirmationMessage = confirmationMessage;
        dialog.packageName = packageName;
        dialog.extra = extra;
        return dialog;
    }

    private void init(View v, Dialog dialog) {
        yesBut = (Button) v.findViewById(R.id.but_yes);
        yesBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

                Intent data = new Intent();
                data.putExtra(KEY_PACKAGE, packageName);
                data.putExtra(KEY_EXTRA, extra);
                // getTargetFragment is used without a null check, so a target fragment must be set
                // before show.
                getTargetFragment().onActivityResult(getTargetRequestCode(), ACTION_DISMISS_YES, data);
            }
        });

        noBut = (Button) v.findViewById(R.id.but_no);
        noBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Here the result is sent before dismiss, while the yes button dismisses first.
                getTargetFragment().onActivityResult(getTargetRequestCode(), ACTION_DISMISS_NO, null);
                dismiss();
            }
        });

        confirmMessageTv = (TextView) v.findViewById(R.id.tv_confirm_dialog_msg);
        confirmMessageTv.setText(confirmationMessage);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // A back press or a touch outside counts as no, sent with null data.
        getTargetFragment().onActivityResult(getTargetRequestCode(), ACTION_DISMISS_NO, null);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        dismissed = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_confirmation, null);

        init(v, dialog);

        // Skip the header bar, just make nice dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(v);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateDialog has already run init by this point, so confirmMessageTv exists to take
        // the restored message.
        if (savedInstanceState != null) {
            packageName = savedInstanceState.getString(KEY_PACKAGE);

            confirmationMessage = savedInstanceState.getString(KEY_MESSAGE);
            if (confirmationMessage != null) {
                confirmMessageTv.setText(confirmationMessage);
            }

            dismissed = savedInstanceState.getBoolean(KEY_DISMISSED);
            extra = savedInstanceState.getParcelable(KEY_EXTRA);
        }
        // The default returns no view, so the dialog keeps the content set in onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PACKAGE, packageName);
        outState.putString(KEY_MESSAGE, confirmationMessage);
        outState.putBoolean(KEY_DISMISSED, dismissed);
        // Skipped when null; getParcelable then returns null on restore.
        if (extra != null) {
            outState.putParcelable(KEY_EXTRA, extra);
        }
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
            // commit can throw once the host has saved its state; the catch resets dismissed so a
            // later show can try again.
            transaction.commit();
        } catch (Exception e) {
            dismissed = true;
            UtilKt.logException(e);
        }
    }
}

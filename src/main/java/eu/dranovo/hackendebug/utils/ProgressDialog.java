/*
 * Shows a single progress dialog with a title and a Cancel button, kept in the host's
 * FragmentManager under its class name as tag. The static show overloads build an instance with
 * create and add it through the instance show(FragmentManager), which replaces any earlier dialog
 * with that tag. updateProgress and hide find the dialog again by that tag to change its text or
 * dismiss it. Pressing Cancel reports cancelCode to a host Activity that implements CancelListener
 * and, when one was set, to the target fragment through onActivityResult, then dismisses. Title,
 * cancel code and the dismissed flag are kept across recreation in the saved state.
 */
package eu.dranovo.hackendebug.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.dranovo.hackendebug.R;

import java.util.List;

public class ProgressDialog extends DialogFragment {

    /**
     * Bundle key under which cancelCode is saved and restored; the other two saved values use
     * plain literal keys.
     */
    public static final String KEY_CANCEL_CODE = "key.cancel.code";

    private static final String TAG = "ProgressDialog";

    /**
     * True until show(FragmentManager) is first called on this instance; nothing in this class
     * sets it back to true, so later show calls on the same instance return at once.
     */
    private boolean dismissed = true;

    /**
     * Text for tvTitle; set by create or updateProgress and put into the saved state so a
     * recreated dialog can show it again.
     */
    private String title;

    /**
     * Filled by init when the dialog view is built, so it is null until onCreateDialog has run for
     * this instance.
     */
    TextView tvTitle;

    private Button cancelBut;

    /**
     * Set in onAttach only when the host context implements CancelListener; otherwise it stays
     * null and the Cancel button skips it.
     */
    private CancelListener cancelListener;

    /**
     * Passed to CancelListener.onCancel and used as the request code of onActivityResult; for
     * example show(fragment, "Loading", 7) delivers 7 with RESULT_CANCELED when Cancel is pressed.
     */
    private int cancelCode;

    /**
     * Implemented by the host Activity to learn which operation the user cancelled; the code is
     * the one given to show.
     */
    public interface CancelListener {
        void onCancel(int code);
    }

    public static void show(Fragment fragment, String title, int cancelCode) {
        try {
            ProgressDialog dialog = create(title, cancelCode);
            if (!dialog.isAdded() && !dialog.isVisible()) {
                // Only this overload sets a target fragment, with cancelCode as request code, so
                // only here does the Cancel button also reach a fragment through onActivityResult.
                dialog.setTargetFragment(fragment, cancelCode);
                dialog.show(fragment.getFragmentManager());
            }
        } catch (Exception e) {
            e.printStackTrace();
            UtilKt.logException(e);
        }
    }

    public static void show(AppCompatActivity activity, String title, int cancelCode) {
        try {
            ProgressDialog dialog = create(title, cancelCode);
            if (!dialog.isAdded() && !dialog.isVisible()) {
                dialog.show(activity.getSupportFragmentManager());
            }
        } catch (Exception e) {
            UtilKt.logException(e);
        }
    }

    public static void show(FragmentActivity activity, String title, int cancelCode) {
        try {
            ProgressDialog dialog = create(title, cancelCode);
            if (!dialog.isAdded() && !dialog.isVisible()) {
                dialog.show(activity.getSupportFragmentManager());
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot show progress dialog");
            e.printStackTrace();
            UtilKt.logException(e);
        }
    }

    /**
     * Reuses the dialog registered under the class-name tag, or creates and shows one with message
     * as title when none exists, then stores and displays message. Any exception here is only
     * printed, not passed to UtilKt.logException.
     */
    public static void updateProgress(Fragment fragment, String message, int cancelCode) {
        try {

            FragmentManager fm = fragment.getParentFragmentManager();
            ProgressDialog dialog = (ProgressDialog) fm.findFragmentByTag(ProgressDialog.class.getName());

            if (dialog == null) {
                dialog = ProgressDialog.create(message, cancelCode);
                if (!dialog.isAdded() && !dialog.isVisible()) {
                    dialog.show(fm);
                }
            }

            dialog.title = message;
            dialog.tvTitle.setText(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Dismisses the tagged dialog, then walks every fragment in the same manager and dismisses
     * each one that is a ProgressDialog, so instances held under another tag close too; the cast
     * failure for any other fragment is caught per fragment and the loop goes on.
     */
    public static void hide(Fragment fragment) {
        try {
            ProgressDialog dialog = (ProgressDialog) fragment.getFragmentManager().findFragmentByTag(ProgressDialog.class.getName());
            if (dialog != null && (dialog.isAdded() || dialog.isVisible())) {
                dialog.dismiss();
            }

            List<Fragment> fragments = fragment.getFragmentManager().getFragments();
            for(Fragment anotherFragment : fragments) {
                try {
                    ProgressDialog anotherDialog = (ProgressDialog) anotherFragment;
                    if (anotherDialog != null && (anotherDialog.isAdded() || anotherDialog.isVisible())) {
                        anotherDialog.dismiss();
                    }
                } catch (Exception e) {
                    // ignore. this might be some another fragment
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            UtilKt.logException(e);
        }
    }

    /**
     * The Activity variants only dismiss the dialog found by tag and do not scan the other
     * fragments.
     */
    public static void hide(AppCompatActivity activity) {
        try {
            ProgressDialog dialog = (ProgressDialog) activity.getSupportFragmentManager().findFragmentByTag(ProgressDialog.class.getName());
            if (dialog != null && (dialog.isAdded() || dialog.isVisible())) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            UtilKt.logException(e);
        }
    }

    public static void hide(FragmentActivity activity) {
        try {
            ProgressDialog dialog = (ProgressDialog) activity.getSupportFragmentManager().findFragmentByTag(ProgressDialog.class.getName());
            if (dialog != null && (dialog.isAdded() || dialog.isVisible())) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            UtilKt.logException(e);
        }
    }

    /**
     * Returns true whenever any fragment is registered under the class-name tag, whether or not
     * its window is on screen at the moment.
     */
    public static boolean isProgressDialogVisible(Fragment fragment) {
        Fragment dialog = fragment.getFragmentManager().findFragmentByTag(ProgressDialog.class.getName());
        return  dialog != null;
    }

    /**
     * Builds an unattached instance; nothing appears until show is called with a FragmentManager.
     */
    public static ProgressDialog create(String title, int cancelCode) {
        ProgressDialog dialog = new ProgressDialog();
        dialog.title = title;
        dialog.cancelCode = cancelCode;
        return dialog;
    }

    /**
     * Saves the three values that onCreateView reads back when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putBoolean("dismissed", dismissed);
        outState.putInt(KEY_CANCEL_CODE, cancelCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            dismissed = savedInstanceState.getBoolean("dismissed");
            title = savedInstanceState.getString("title");
            if (title != null)
                tvTitle.setText(title);

            cancelCode = savedInstanceState.getInt(KEY_CANCEL_CODE);
        }

        // Back presses and outside touches do not cancel the dialog, so it closes through the
        // Cancel button or a dismiss call such as the one in hide.
        setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a plain Dialog around dialog_progress; init wires the title and Cancel button
        // before the view becomes the dialog's content.
        Dialog dialog = new Dialog(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null);
        init(dialogView, dialog);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        // Wrap-content sizing keeps the window as small as the layout, and the soft keyboard stays
        // hidden while it shows.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return dialog;
    }

    private void init(View dialogView, Dialog dialog) {
        tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
        if (title != null)
            tvTitle.setText(title);

        cancelBut = (Button) dialogView.findViewById(R.id.butCancel);
        // On Cancel the listener runs first, then the target fragment, then dismiss, so both
        // receive the code before the dialog goes away.
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelListener != null)
                    cancelListener.onCancel(cancelCode);

                // the target fragment may be missing
                try {
                    getTargetFragment().onActivityResult(cancelCode, Activity.RESULT_CANCELED, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dismiss();
            }
        });
    }

    /**
     * Adds this instance under its class name as tag, which is how hide, updateProgress and
     * isProgressDialogVisible find it later.
     */
    public void show(FragmentManager manager) {
        try {
            if (!dismissed) {
                return;
            }
            dismissed = false;
            // commit is asynchronous and throws IllegalStateException after the host saved its
            // state. That is caught and logged, with dismissed already false.
            // Runs earlier pending transactions so that a dialog added moments ago is found by tag.
            try {
                manager.executePendingTransactions();
            } catch (IllegalStateException e) {
                // already executing transactions; nothing is pending to run here
            }
            FragmentTransaction ft = manager.beginTransaction();
            // An earlier dialog with the same tag is removed in the same transaction, so the new
            // one replaces it instead of stacking on top.
            Fragment prev = manager.findFragmentByTag(this.getClass().getName());
            if (prev != null) {
                ft.remove(prev);
            }
            ft.add(this, this.getClass().getName());
            ft.commit();
        } catch (Exception e) {
            UtilKt.logException(e);
        }
    }

    /**
     * Adds nothing to the base behaviour; the Cancel button calls dismiss, not cancel, so its
     * handling lives in init.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The context here is the host Activity; a host that does not implement CancelListener
        // only gets a log line and cancelListener keeps its previous value.
        try {
            cancelListener = (CancelListener) context;
        } catch (ClassCastException castException) {
            Log.e(TAG, "Activity did not implement CancelListener");
        }
    }
}

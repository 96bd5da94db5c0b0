/*
 * Shows the licence text from an asset file in a full-screen dialog with agree and disagree
 * buttons. It reports the choice to the hosting context through OnEulaCheckedListener, which it
 * gets by casting the context in onAttach. Agree calls onAccept; disagree and a cancel call
 * onDecline, each before the dialog closes. onCreateDialog builds the views, and onCreateView,
 * which runs after it, fills in the text.
 */
package eu.dranovo.hackendebug.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.dranovo.hackendebug.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EulaChecker extends DialogFragment {
    public static final String TAG = "EulaChecker";
    private static final String DEFAULT_TITLE = "License Agreement";
    private static final String AGREE_TEXT = "Agree";
    private static final String DISAGREE_TEXT = "Disagree";
    private static final String EULA_ACCEPTED_KEY = "EulaAccepted";
    private static final String EULA_LAST_APP_VERSION = "EulaLastAppVersion";

    private boolean dismissed = true;
    /**
     * Null when the host does not implement the interface; every callback is then skipped.
     */
    private OnEulaCheckedListener listener;

    private TextView tvEula;
    private Button agreeBut;
    private Button disagreeBut;

    /**
     * Read from the app's assets by getMessageText.
     */
    public static final String LICENSE_FILE_NAME = "eula_1.1.txt";

    public static EulaChecker create() {
        return new EulaChecker();
    }

    public interface OnEulaCheckedListener {
        void onAccept();
        void onDecline();
    }

    /**
     * Reads the asset line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n".
     * Any failure is printed, and the text read so far, possibly empty, is returned.
     */
    String getMessageText() {
        StringBuilder builder = new StringBuilder();
        try {
            InputStream is = getContext().getAssets().open(LICENSE_FILE_NAME);

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            reader.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface makes the cast throw
            // ClassCastException, which is only logged.
            listener = (OnEulaCheckedListener) context;
        } catch (ClassCastException ex) {
            Log.e(TAG, "Activity did not implement CancelListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (listener != null) {
            // The listener is told before the cancel is passed to the superclass.
            listener.onDecline();
        }
        super.onCancel(dialogInterface);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.eula, null);
        // Adds the value from Utils.getStatusBarHeight to the top padding and keeps the other
        // sides, since the dialog fills the screen.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + Utils.getStatusBarHeight(getContext()), view.getPaddingRight(), view.getPaddingBottom());
        tvEula = (TextView) view.findViewById(R.id.tv_eula);
        agreeBut = view.findViewById(R.id.but_agree);
        disagreeBut = view.findViewById(R.id.but_disagree);

        agreeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener is called before dismiss, so it runs even if dismiss throws.
                    listener.onAccept();
                }

                try {
                    // dismiss can throw once the host has saved its state; the error is printed
                    // and logged.
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    UtilKt.logException(e);
                }
            }
        });

        disagreeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDecline();
                }

                try {
                    dismiss();
                } catch (Exception e) {
                    // Here the error is only printed and is not passed to logException.
                    e.printStackTrace();
                }
            }
        });

        dialog.setContentView(view);
        // MATCH_PARENT in both directions makes the dialog cover the window.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // tvEula is set once onCreateDialog has run; the asset is read again each time the view is
        // created.
        if (tvEula != null) {
            tvEula.setText(getMessageText());
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Has no catch, so an exception from commit reaches the caller.
     */
    public void show(FragmentManager fragmentManager) {
        if (!dismissed) {
            return;
        }

        dismissed = false;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag(this.getClass().getName());
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.add(this, this.getClass().getName());
        transaction.commit();
    }
}

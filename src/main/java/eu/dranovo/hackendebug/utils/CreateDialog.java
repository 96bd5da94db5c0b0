/*
 * Asks the user for a name under a title given by the caller and reports to the target fragment
 * through onActivityResult, using the target request code. Create with non-empty text sends
 * ACTION_CREATE_DIR and an Intent holding the text under KEY_NAME. The cancel button or a cancel
 * sends ACTION_CANCEL with null data. Each path clears focus and hides the keyboard first. The
 * title, the typed name and the dismissed flag go into the saved state and are read back in
 * onCreateView after recreation.
 */
package eu.dranovo.hackendebug.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.dranovo.hackendebug.R;

public class CreateDialog extends DialogFragment {
    private static final String TAG = "CreateDialog";
    public static final String KEY_TITLE = "key.message";
    public static final String KEY_NAME = "key.package";
    public static final String KEY_SELECTED = "key.selected";
    public static final String KEY_EXTRA = "key.extra";
    public static final String KEY_DISMISSED = "key.dismissed";

    public static final int ACTION_CREATE_DIR = 1238;
    public static final int ACTION_CANCEL = 1239;
    private static final int SELECT_DIR_REQUEST = 5675;

    private Button createBut;
    private Button cancelBut;
    private TextView titleTv;

    /**
     * Starts true so the first show proceeds; show sets it false and returns early while it is
     * false.
     */
    private boolean dismissed = true;

    private String title;
    /**
     * Mirrors the text of the field through the TextWatcher, so onSaveInstanceState can store it.
     */
    private String name;
    private EditText etName;

    public static CreateDialog create(String title) {
        CreateDialog dialog = new CreateDialog();
        dialog.title = title;

        return dialog;
    }

    private void init(View v, Dialog dialog) {
        etName = (EditText) v.findViewById(R.id.et_name);
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(final Editable s) {
                // afterTextChanged runs after every edit, so name holds the current text,
                // including an empty string after the field is cleared.
                if (s != null) {
                    name = s.toString();
                }
            }
        });
        etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The cursor shows only while the field has focus.
                etName.setCursorVisible(hasFocus);
            }
        });
        etName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the field shows the cursor and clears any earlier "provide a name"
                // error. Returning false lets the EditText handle the touch as usual.
                etName.setCursorVisible(true);
                etName.setError(null);
                return false;
            }
        });

        createBut = (Button) v.findViewById(R.id.but_create);
        createBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable text = etName.getText();
                // An empty field sets an error and keeps the dialog open. A single space has
                // length 1 and passes.
                if (text == null || text.toString() == null || text.toString().length() == 0) {
                    etName.setError("You have to provide a name");
                    return;
                }

                // Focus is cleared and the keyboard hidden before dismiss removes the dialog.
                etName.clearFocus();
                Utils.hideSoftKeyboard(getContext(), getView());
                dismiss();

                Intent data = new Intent();
                // The name is read from the field again rather than from the name field.
                Editable name = etName.getText();
                if (name != null) {
                    data.putExtra(KEY_NAME, name.toString());
                }
                // Sent after dismiss. A target fragment must be set, as it is used without a null
                // check.
                getTargetFragment().onActivityResult(getTargetRequestCode(), ACTION_CREATE_DIR, data);
            }
        });

        cancelBut = (Button) v.findViewById(R.id.butCancel);
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etName.clearFocus();
                Utils.hideSoftKeyboard(getContext(), getView());

                // The cancel button sends its result before dismissing.
                getTargetFragment().onActivityResult(getTargetRequestCode(), ACTION_CANCEL, null);
                dismiss();
            }
        });

        titleTv = (TextView) v.findViewById(R.id.tvTitle);
        titleTv.setText(title);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);

        // etName exists here because onCreateDialog ran init before the dialog could be cancelled.
        etName.clearFocus();
        Utils.hideSoftKeyboard(getContext(), getView());

        // A cancel by back press or a touch outside reports the same ACTION_CANCEL as the button.
        getTargetFragment().onActivityResult(getTargetRequestCode(), ACTION_CANCEL, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_create, null);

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
        // Restoring relies on init having run in onCreateDialog, which sets titleTv.
        if (savedInstanceState != null) {
            name = savedInstanceState.getString(KEY_NAME);

            title = savedInstanceState.getString(KEY_TITLE);
            if (title != null) {
                titleTv.setText(title);
            }

            dismissed = savedInstanceState.getBoolean(KEY_DISMISSED);
        }
        // The default returns no view, so the dialog keeps the content from onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_NAME, name);
        outState.putString(KEY_TITLE, title);
        outState.putBoolean(KEY_DISMISSED, dismissed);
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
            // A commit failure, such as one after the host has saved its state, is logged and not
            // rethrown.
            UtilKt.logException(e);
        }
    }
}

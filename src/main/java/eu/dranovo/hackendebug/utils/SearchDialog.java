/*
 * Full-screen dialog that shows a title and a set of text lines, lets the user narrow them with a
 * search field and share the lines currently shown. create copies the given lines into two lists:
 * unfilteredContent keeps the full set and content holds what the SearchAdapter displays. Each
 * edit of the search text rebuilds content from a copy of unfilteredContent. The static show and
 * hide find the dialog in the fragment's manager by its class name as tag, and both lists, the
 * filter text and the title are carried across recreation through the saved state.
 */
package eu.dranovo.hackendebug.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import eu.dranovo.hackendebug.R;
import eu.dranovo.hackendebug.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

public class SearchDialog extends DialogFragment {

    /** Private fields **/
    private static final String TAG = "SearchDialog";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_UNFILTERED_CONTENT = "unfiltered_content";
    private static final String KEY_FILTER = "filter";

    /**
     * True until show(FragmentManager) runs on this instance; nothing in the class sets it back,
     * so that method adds each instance at most once.
     */
    private boolean dismissed = true;

    /** View attributes */
    private String title;
    private String filterStr;
    /**
     * The list the adapter is bound to; it is cleared and refilled in place so the adapter keeps
     * seeing the same object.
     */
    private List<String> content = new ArrayList<>();
    /**
     * Full set of lines; the filter reads from it but never changes it.
     */
    private List<String> unfilteredContent = new ArrayList<>();
    private SearchAdapter adapter;

    private ImageButton shareBut;
    private RecyclerView list;
    private EditText filterEdit;
    private ImageButton clearSearchBut;
    private FixLinearLayoutManager layoutManager;

    private TextView titleTv;

    public SearchDialog() { }

    /**
     * Copies the caller's lines into both lists, so later changes to the caller's list do not
     * reach the dialog.
     */
    public static SearchDialog create(String title,
                                         List<String> content) {
        SearchDialog dialog = new SearchDialog();
        dialog.title = title;
        dialog.content.clear();
        dialog.unfilteredContent.clear();
        dialog.content.addAll(content);
        dialog.unfilteredContent.addAll(content);
        return dialog;
    }

    public static void show(Fragment fragment,String title,
                                List<String> content) {
        try {
            SearchDialog dialog = create(title, content);
            if (!dialog.isAdded() && !dialog.isVisible()) {
                dialog.show(fragment.getFragmentManager());
            }
        } catch (Exception e) {
            UtilKt.logException(e);
        }
    }

    /**
     * Dismisses only the dialog found under the class-name tag.
     */
    public static void hide(Fragment fragment) {
        try {
            SearchDialog dialog = (SearchDialog) fragment.getFragmentManager()
                    .findFragmentByTag(SearchDialog.class.getName());
            if (dialog != null && (dialog.isAdded() || dialog.isVisible())) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            UtilKt.logException(e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.search_dialog, null);
        init(dialogView, dialog);
        dialog.setContentView(dialogView);
        // MATCH_PARENT in both directions makes the dialog fill the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Appends the saved lines to the lists, which start empty on a recreated instance because
        // they are created along with the object.
        if (savedInstanceState != null) {
            if (content != null) {
                List<String> pdList = savedInstanceState.getStringArrayList(KEY_CONTENT);
                if (pdList != null) {
                    content.addAll(pdList);
                }
            }

            if (unfilteredContent != null) {
                List<String> pdUnfiltered = savedInstanceState.getStringArrayList(
                        KEY_UNFILTERED_CONTENT);
                if (pdUnfiltered != null) {
                    unfilteredContent.addAll(pdUnfiltered);
                }
            }

            filterStr = savedInstanceState.getString(KEY_FILTER);

            title = savedInstanceState.getString(KEY_TITLE);
            if (title != null && titleTv != null)
                titleTv.setText(title);
        }


        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // putStringArrayList needs an ArrayList, so each list is wrapped in a new one.
        outState.putStringArrayList(KEY_CONTENT, new ArrayList<>(content));
        outState.putStringArrayList(KEY_UNFILTERED_CONTENT, new ArrayList<>(unfilteredContent));
        outState.putString(KEY_FILTER, filterStr);
        outState.putString(KEY_TITLE, title);
    }

    private void init(View dialogView, final Dialog dialog) {
        titleTv = (TextView) dialogView.findViewById(R.id.tvTitle);
        Typeface font = Typeface.createFromAsset( getContext().getAssets(), "fonts/Orbitron-Bold.ttf" );
        titleTv.setTypeface(font);
        titleTv.setText(title);

        list = (RecyclerView) dialogView.findViewById(R.id.rv_search_list);
        list.setHasFixedSize(true);

        layoutManager = new FixLinearLayoutManager(dialog.getContext());
        list.setLayoutManager(layoutManager);

        // The adapter shares content, so after filtering it only needs notifyDataSetChanged.
        adapter = new SearchAdapter(content);

        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        View toolbar = dialogView.findViewById(R.id.context_main_toolbar);
        shareBut = toolbar.findViewById(R.id.ib_share);
        shareBut.setVisibility(View.VISIBLE);

        filterEdit = toolbar.findViewById(R.id.et_search);

        clearSearchBut = toolbar.findViewById(R.id.but_clear_search);
        clearSearchBut.setVisibility(View.GONE);


        shareBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the message from content, so only the lines that pass the current filter
                // are shared; a null result shows a toast instead.
                StringBuilder logMsg = Utils.buildMsg(
                        content,
                        getString(R.string.share_msg_footer));

                if (logMsg != null){
                    Utils.share(dialog.getContext(),
                            getString(R.string.share_msg_subject_package_details) + " " + title + " from " + getString(R.string.app_name),
                            logMsg.toString());
                    Analytics.logAnalyticsEvent(getContext(), "share_package_details");
                } else {
                    Utils.showShortToast(dialog.getContext(), getString(R.string.share_no_data));
                }
            }
        });

        ///// Filter code

        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the field holds text.
                if (s != null && s.length() > 0)
                    clearSearchBut.setVisibility(View.VISIBLE);
                else
                    clearSearchBut.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                filterStr = s.toString();
                // An empty filter restores every line; otherwise applyFilter runs on a copy of
                // unfilteredContent, so the full set stays intact for the next edit.
                content.clear();
                if (filterStr != null && !filterStr.equals("")) {
                    List<String> copyOfList = new ArrayList<>(unfilteredContent);
                    Utils.applyFilter(copyOfList, filterStr);
                    content.addAll(copyOfList);
                } else {
                    content.addAll(unfilteredContent);
                }

                adapter.notifyDataSetChanged();
            }
        });

        clearSearchBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires the watcher, which restores the full list and hides
                // this button.
                filterEdit.setText("");
            }
        });
    }

    /**
     * Adds this instance under its class name as tag, replacing any earlier dialog with that tag
     * in the same transaction; failures such as committing after the host saved its state are only
     * logged.
     */
    public void show(FragmentManager manager) {
        try {
            if (!dismissed) {
                return;
            }

            dismissed = false;
            FragmentTransaction ft = manager.beginTransaction();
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
     * Adds nothing to the base behaviour; dismissed is not reset here.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}

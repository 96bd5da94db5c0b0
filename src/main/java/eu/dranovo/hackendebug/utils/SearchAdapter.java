/*
 * Shows each string of a list as one TextView row in a RecyclerView and tracks a single selected
 * row, which is marked through View.setSelected when bound.
 */
package eu.dranovo.hackendebug.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.dranovo.hackendebug.R;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    private static final String TAG = "PackageManager";

    /**
     * Held by reference, not copied, so the owner can change the list in place and then notify
     * this adapter.
     */
    private List<String> logLines;

    /**
     * NO_POSITION until a row is tapped; only one row is selected at a time.
     */
    private int selectedPos = RecyclerView.NO_POSITION;

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public TextView lineTv;
        public ViewHolder(TextView lineTv) {
            super(lineTv);

            this.lineTv = lineTv;
            lineTv.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int adapterPos = getAdapterPosition();
            if (adapterPos == RecyclerView.NO_POSITION)
                return;

            // Rebinds the old row to clear its mark, then the new one to set it; tapping row 5
            // while row 2 is selected rebinds rows 2 and 5.
            notifyItemChanged(selectedPos);

            selectedPos = adapterPos;
            notifyItemChanged(selectedPos);
        }
    }

    public SearchAdapter(List<String> lines) {
        this.logLines = lines;
    }

    @Override
    public SearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = TextView.class.cast(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_dialog_item, parent, false));

        ViewHolder vh = new ViewHolder((TextView) v);

        return vh;
    }

    @Override
    public void onBindViewHolder(SearchAdapter.ViewHolder holder, int position) {
        String line = logLines.get(position);
        holder.lineTv.setText(line);
        holder.itemView.setSelected(selectedPos == position);
    }

    @Override
    public int getItemCount() {
        return logLines.size();
    }

    /**
     * Returns NO_POSITION when no row has been tapped yet.
     */
    public int getSelectedPos() {
        return selectedPos;
    }
}

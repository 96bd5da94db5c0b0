package eu.dranovo.hackendebug.processes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.dranovo.hackendebug.R;

import java.util.List;

/**
 * Shows a list of ProcessData rows, remembers one selected row position and forwards "Kill"
 * clicks. The list is stored as given, not copied.
 */
public class ProcessAdapter extends RecyclerView.Adapter<ProcessAdapter.ViewHolder> {


    private static final String TAG = ProcessAdapter.class.getSimpleName();

    private List<ProcessData> data; // main data source
    private OnKillListener listener; // Receives clicks on the "Kill" button
    private int selectedPos = RecyclerView.NO_POSITION; // For highlighting selected rows

    // Callback for killing a process
    public interface OnKillListener {
        void onKill(ProcessData processData);
    }

    // Set data source and listener
    public ProcessAdapter(List<ProcessData> data, OnKillListener listener){
        this.data = data;
        this.listener = listener;
    }

    // Method required by RecyclerView which is called to have one row inflated and populated for each data
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rowView = inflater.inflate(R.layout.process_item, parent, false);

        // Get references to all inflated element to store them in viewHolder
        TextView tvName = rowView.findViewById(R.id.tv_process_item);
        TextView tvUser = rowView.findViewById(R.id.tv_user);
        TextView tvPid = rowView.findViewById(R.id.tv_pid);
        TextView tvPpid = rowView.findViewById(R.id.tv_ppid);
        ImageButton butKill = rowView.findViewById(R.id.but_kill);

        return new ViewHolder(rowView, tvName, tvUser, tvPid, tvPpid, butKill);
    }

    // This method is called when single row is being populated
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final ProcessData procDat = data.get(position);

        // Display App label [package] if label is available
        String displayName = procDat.label.length() > 0 ? procDat.label + " [" + procDat.name + "]" : procDat.name;

        // Populate data to view
        holder.nameTv.setText(displayName);
        holder.userTv.setText(holder.userTv.getContext().getString(R.string.user_label) + ": " + procDat.user);
        holder.pidTv.setText("pid: " + procDat.pid);
        holder.ppidTv.setText("ppid: " + procDat.ppid);

        // Highlight the selected process
        holder.itemView.setSelected(selectedPos == position);

        // Assign listener to "Kill" button
        holder.killBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pass the click to the listener
                if(listener!=null){
                    listener.onKill(procDat);
                }
            }
        });

    }

    // Required by RecyclerView to determine number of rows
    @Override
    public int getItemCount() {
        return data.size();
    }

    // Returns the position of the row which user clicked
    public int getSelectedPos(){
        return selectedPos;
    }

    // Each row has its own ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        // All references to views which might be modified
        public TextView nameTv;
        public TextView userTv;
        public TextView pidTv;
        public TextView ppidTv;
        public ImageButton killBut;

        public ViewHolder(View itemView, TextView nameTv, TextView userTv, TextView pidTv, TextView ppidTv, ImageButton killBut) {
            super(itemView);
            this.nameTv = nameTv;
            this.userTv = userTv;
            this.pidTv = pidTv;
            this.ppidTv = ppidTv;
            this.killBut = killBut;

            // Select the row when it is clicked
            itemView.setOnClickListener(this);
        }

        // User click handling. Set the position and notify adapter so that it could reapply the row layout
        @Override
        public void onClick(View view) {
            // NO_POSITION is returned when the row is no longer bound to an adapter position, e.g.
            // while its removal is pending.
            int pos = getAdapterPosition();

            // Check if position is valid
            if(pos == RecyclerView.NO_POSITION) { return; }

            // Notify the adapter that previously selected position paint it normally
            notifyItemChanged(selectedPos);

            // Modify the selection field
            selectedPos = pos;

            // Notify that newly selected indexes row should be highlighted
            notifyItemChanged(selectedPos);
        }
    }

}

/*
 * Shows one title string per row using the row_helper layout. The list is supplied through
 * setHelpTitle, which rebinds every row; until then the adapter reports no rows. A
 * SelectedListener can be stored and read back through its accessors.
 */
package fr.raldario.thuitcoursier.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.environment.Environment;
import fr.raldario.thuitcoursier.util.SelectedListener;

import java.util.List;

public class HelperAdapter extends RecyclerView.Adapter<HelperAdapter.HelpViewHolder> {

    private final Context     mContext;
    private final Environment mEnvironment;
    /**
     * Null until setHelpTitle is called. The row count treats null as an empty list.
     */
    private List<String>      mHelpTitle;
    private SelectedListener  mSelectedListener;

    public HelperAdapter(Context pContext, final Environment pEnvironment) {
        mContext = pContext;
        mEnvironment = pEnvironment;
    }

    /**
     * Keeps the caller's list itself rather than a copy, then asks RecyclerView to rebind all
     * rows.
     */
    public void setHelpTitle(List<String> pHelpTitle) {
        mHelpTitle = pHelpTitle;
        notifyDataSetChanged();
    }

    @Override
    public HelpViewHolder onCreateViewHolder(ViewGroup parent, int pViewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_helper, parent, false);
        return new HelpViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HelpViewHolder vh, int pPosition) {
        // RecyclerView only binds positions below getItemCount, so the list is not null when this
        // runs.
        vh.title.setText(mHelpTitle.get(pPosition));
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedListener != null) {
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns 0 before any list has been set, so no row is bound against a null list.
        return (mHelpTitle == null ? 0 : mHelpTitle.size());
    }

    /**
     * Holds the title view, looked up once for each inflated row.
     */
    class HelpViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        public HelpViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.row_helper_title);
        }
    }

    public SelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    public void setSelectedListener(SelectedListener pSelectedListener) {
        mSelectedListener = pSelectedListener;
    }
}

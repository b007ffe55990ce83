/*
 * Shows a list of strings as RecyclerView rows, each inflated from one layout and showing its
 * string in a TextView. Each row view forwards clicks to an optional listener set through
 * setItemClickListener, passing the row's adapter position.
 */
package com.valtarel.navygatio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtarel.R;

import java.util.List;

public class ButtonRecyclerViewAdapter extends RecyclerView.Adapter<ButtonRecyclerViewAdapter.ViewHolder> {

    /**
     * Raw list held by reference. onBindViewHolder casts each element to String, so any other
     * element type throws ClassCastException when bound.
     */
    public List items;
    public LayoutInflater inflater;
    public ItemClickListener itemClickListener;

    public ButtonRecyclerViewAdapter(Context context, List items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;

    }

    @Override
    public int getItemCount() {

        return items.size();

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String item = (String) items.get(position);

        holder.mTextView.setText(item);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the row's layout params resolve against it.
        View view = inflater.inflate(R.layout.logbook_recyclerview_button_row, viewGroup, false);
        return new ViewHolder(view);
    }



    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView mTextView;
        public ViewHolder(View view) {
            super(view);
            mTextView = (TextView)view.findViewById(R.id.logBookRecyclerViewButtonRow);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks made before a listener is set are ignored. getAdapterPosition can return
            // RecyclerView.NO_POSITION while a row is being removed, and that value is passed on
            // unchanged.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }




    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

}

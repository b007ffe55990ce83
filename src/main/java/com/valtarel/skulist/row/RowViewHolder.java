/*
 * Holds references to the views of one list row, found once by id in the inflated row. Clicks on
 * the row's state button are passed to a listener supplied by the caller, together with the row's
 * adapter position.
 */
package com.valtarel.skulist.row;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtarel.R;

/**
 * Creates the view holder when we declare a new row
 */
public final class RowViewHolder extends RecyclerView.ViewHolder {
    public TextView title, price, description;
    public LinearLayout ll_sku;

    public Button button;
    public ImageView skuIcon;

    public RowViewHolder(View view, final OnButtonClickListener listener) {
        super(view);

        ll_sku = (LinearLayout) view.findViewById(R.id.ll_sku);

        title = (TextView) view.findViewById(R.id.title);
        price = (TextView) view.findViewById(R.id.price);
        description = (TextView) view.findViewById(R.id.description);
        skuIcon = (ImageView) view.findViewById(R.id.sku_icon);

        button = (Button) view.findViewById(R.id.state_button);
        // The state button may be missing from the row layout. In that case no click listener is
        // attached and the listener is never called.
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not when the holder is created.
                    // It therefore matches the row's current place in the adapter, and it can be
                    // RecyclerView.NO_POSITION while the row is being removed.
                    listener.onButtonClicked(getAdapterPosition());
                }
            });
    }

    public interface OnButtonClickListener {
        void onButtonClicked(int position);
    }
}

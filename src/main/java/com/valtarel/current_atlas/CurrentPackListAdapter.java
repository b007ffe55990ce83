/*
 * Fills each list row with one current pack. getView reuses a recycled row or inflates the
 * currentpackitem layout, then sets the name, source, description and purchase text from the
 * CurrentPack at that position. Owned packs get the paid/downloaded background and a grey
 * purchased label. Other packs get the purchase background and a red price prompt.
 */
package com.valtarel.current_atlas;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;

import java.util.ArrayList;

public class CurrentPackListAdapter extends ArrayAdapter<CurrentPack> {
    public CurrentPackListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public CurrentPackListAdapter(Context context, int resource, ArrayList<CurrentPack> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A new row is inflated only when no recycled view is passed in; it is inflated without a
        // parent.
        if (convertView == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.currentpackitem, null);
        }

        Context appCtx = SailGribApp.getAppContext();
        Resources appRes = SailGribApp.getAppContext().getResources();

        CurrentPack p = getItem(position);

        // When the item is null, the view is returned without being filled.
        if (p != null) {
            RelativeLayout item = (RelativeLayout) v.findViewById(R.id.current_pack_item_inside);

            TextView region_name = v.findViewById(R.id.region_name);
            TextView source = v.findViewById(R.id.source);
            TextView description = v.findViewById(R.id.description);
            TextView purchased = v.findViewById(R.id.purchased);

            if (!p.isOwned()) {
                item.setBackgroundColor(appRes.getColor(R.color.chart_purchase_color));
            } else {
                item.setBackgroundColor(appRes.getColor(R.color.chart_paid_downloaded_color));
            }

            // Each TextView is set only if it was found in the row layout.
            if (region_name != null) {
                region_name.setText(p.getName());
                region_name.setTextColor(Color.BLACK);
            }

            if(source != null)
            {
                // The "$1" placeholder in the string resource is replaced by the pack's source.
                source.setText(appCtx.getString(R.string.chart_source).replace("$1", ""+p.getSource()));
                source.setTextColor(Color.BLACK);
            }

            if(description != null)
            {
                description.setText(p.getDescription());
                description.setTextColor(Color.BLACK);
            }

            // Information concerning the chart price
            if (purchased != null) {
                if (p.isOwned()) {
                    purchased.setText(R.string.current_pack_purchased);
                    purchased.setTextColor(Color.DKGRAY);
                } else {
                    // An empty price string selects the message without a price; otherwise "$1" is
                    // replaced by the price.
                    if (p.getPrice().length() > 0) {
                        purchased.setText(appCtx.getString(R.string.chart_to_purchase).replace("$1", "" + p.getPrice()));
                    } else {
                        purchased.setText(appCtx.getString(R.string.chart_to_purchase_no_price));
                    }
                    purchased.setTextColor(Color.RED);
                }
            }
        }
        return v;
    }
}

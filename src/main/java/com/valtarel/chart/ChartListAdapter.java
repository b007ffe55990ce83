/*
 * Fills each row of a chart list with an OfflineChart's name, source, description and size. It
 * colours the row and picks its status text from the chart's download status. getView reuses a
 * recycled row view when given one, inflates chartitem otherwise, and skips any text view the
 * layout lacks. Each status from -2 to 3 maps to one background colour and one status message.
 */
package com.valtarel.chart;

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

public class ChartListAdapter extends ArrayAdapter <OfflineChart>{

    public ChartListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public ChartListAdapter(Context context, int resource, ArrayList<OfflineChart> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is, so any field not set below keeps the previous item's
        // value.
        if (view == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            view = vi.inflate(R.layout.chartitem, null);
        }

        // Strings and colours come from the application context, not the adapter's own context.
        Context context = SailGribApp.getAppContext();
        Resources res = SailGribApp.getAppContext().getResources();

        OfflineChart c = getItem(position);

        if (c != null) {
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.chart_item_inside);
            TextView name = (TextView) view.findViewById(R.id.region_name);
            TextView source = (TextView) view.findViewById(R.id.source);
            TextView description = (TextView) view.findViewById(R.id.description);
            TextView size_txt = (TextView) view.findViewById(R.id.size);
            TextView downloaded = (TextView) view.findViewById(R.id.downloaded);

            // Statuses -2 to 3 each select their own colour resource; any other value sets no
            // background, leaving whatever the reused view had.
            if (c.getDownload_status()==-2) {
                layout.setBackgroundColor(res.getColor(R.color.chart_purchase_color));
            } else if (c.getDownload_status()==-1) {
                layout.setBackgroundColor(res.getColor(R.color.chart_download_color));
            } else if (c.getDownload_status()==0) {
                layout.setBackgroundColor(res.getColor(R.color.chart_in_progress_color));
            } else if (c.getDownload_status()==1) {
                layout.setBackgroundColor(res.getColor(R.color.chart_free_color));
            } else if (c.getDownload_status()==2) {
                layout.setBackgroundColor(res.getColor(R.color.chart_paid_downloaded_color));
            } else if (c.getDownload_status()==3) {
                layout.setBackgroundColor(res.getColor(R.color.chart_paid_not_downloaded_color));
            }

            if(name!= null){
                name.setText(c.getName());
                name.setTextColor(Color.BLACK);
            }

            if(source!= null){
                // The localized template's $1 placeholder is replaced with the chart's source.
                source.setText(context.getString(R.string.chart_source).replace("$1", "" + c.getSource()));
                source.setTextColor(Color.BLACK);
            }

            if(description!= null){
                description.setText(c.getDescription());
                description.setTextColor(Color.BLACK);
            }

            if(size_txt != null) {
                // Formats the size with grouping separators and no decimals in the default locale,
                // e.g. 1234567.6 becomes 1,234,568 in English, then puts it in place of $1.
                size_txt.setText(context.getString(R.string.chart_size).replace("$1", "" + String.format("%1$,.0f", c.getSize())));
                size_txt.setTextColor(Color.BLACK);
            }

            // Status text follows the same codes as the background; values outside -2 to 3 leave
            // the view's earlier text.
            if(downloaded!= null){
                if (c.getDownload_status()==3) {
                    downloaded.setText(R.string.chart_purchased_not_downloaded);
                    downloaded.setTextColor(Color.DKGRAY);
                } else if (c.getDownload_status()==2) {
                    downloaded.setText(R.string.chart_purchased_downloaded);
                    downloaded.setTextColor(Color.DKGRAY);
                } else if (c.getDownload_status()==1) {
                    downloaded.setText(R.string.chart_downloaded);
                    downloaded.setTextColor(Color.DKGRAY);
                }  else if (c.getDownload_status()==0) {
                    // While a download is in progress, a positive percentage such as 42 shows as
                    // 42%; zero or less shows the generic downloading text.
                    if (c.getDownload_pct() > 0) {
                        downloaded.setText(c.getDownload_pct() + "%");
                    } else {
                        downloaded.setText(R.string.chart_downloading);
                    }
                    downloaded.setTextColor(Color.BLUE);
                } else if (c.getDownload_status()==-1) {
                    downloaded.setText(R.string.chart_not_downloaded);
                    downloaded.setTextColor(Color.RED);
                } else if (c.getDownload_status()==-2) {
                    // An empty price uses the template without a price, so no empty value is put
                    // in its place.
                    if(c.getPrice().length()>0) {
                        downloaded.setText(context.getString(R.string.chart_to_purchase).replace("$1", "" + c.getPrice()));
                    } else {
                        downloaded.setText(context.getString(R.string.chart_to_purchase_no_price));
                    }
                    downloaded.setTextColor(Color.RED);
                }
            }
        }

        return view;
    }
}

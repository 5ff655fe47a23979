/*
 * Binds a list of OrderInfo records to history rows in a RecyclerView, each showing a unit label,
 * a title and a signed, colored value. onCreateViewHolder and onBindViewHolder only delegate to
 * createHolder and bindHolder, which do the work.
 */
package com.valmetra.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmetra.R;
import com.valmetra.model.OrderInfo;
import com.valmetra.utils.StringUtils;

import java.text.NumberFormat;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryHolder> {


    public class HistoryHolder extends RecyclerView.ViewHolder {

        public final View rootView;

        public final TextView dateView;
        public final TextView titleView;
        public final TextView valueView;
        public OrderInfo item;

        public HistoryHolder(View view) {
            super(view);
            rootView = view;

            dateView = (TextView) view.findViewById(R.id.tvDate);
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            valueView = (TextView) view.findViewById(R.id.tvValue);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    private final List<OrderInfo> items;
    /**
     * Captured from the parent in createHolder. bindHolder needs it for colors, so a holder must
     * be created before any bind.
     */
    private Context context;

    public HistoryAdapter(List<OrderInfo> items) {
        this.items = items;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public HistoryHolder createHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_history_list, parent, false);

        HistoryHolder holder = new HistoryHolder(view);
        return holder;
    }

    public void bindHolder(final HistoryHolder holder, int position) {
        holder.item = items.get(position);

        holder.dateView.setText(holder.item.unit);

        // An empty title falls back to the description.
        if (!StringUtils.isEmpty(holder.item.title))
            holder.titleView.setText(holder.item.title);
        else
            holder.titleView.setText(holder.item.description);

        // Positive values get an explicit plus sign and the locale's grouping, e.g. 1500 becomes
        // "+1,500" in a US locale. Zero and negative values get no plus, so -20 shows as "-20".
        holder.valueView.setText((holder.item.minValue > 0 ? "+" : "") + NumberFormat.getNumberInstance().format(holder.item.minValue));
        // Positive values use female_color; zero and negative values use male_color.
        holder.valueView.setTextColor(holder.item.minValue > 0 ? context.getResources().getColor(R.color.female_color):context.getResources().getColor(R.color.male_color) );
    }

    @Override
    public HistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(HistoryHolder holder, int position) {
        bindHolder(holder, position);
    }
}

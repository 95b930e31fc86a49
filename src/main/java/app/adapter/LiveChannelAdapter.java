/*
 * Binds live channel rows, each with a logo, a name and a now-playing line, and hands taps to one
 * ItemListener. Binding the last row asks the OnLoadMoreListener for more. Row colour and the
 * visibility of the now-playing line are read at bind time from the item's type and the shared
 * blinkState, so a new blinkState shows only once the rows are bound again.
 */
package app.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.callback.OnLoadMoreListener;
import app.helper.ImageLoaderHelper;
import app.model.ChannelItem;

import com.obtario.tvgo_cht_app.R;

/**
 * Live channel rows: logo, channel name and the programme now playing, which blinks with blinkState.
 * Rows of type 0 and 1 alternate their background.
 */
public class LiveChannelAdapter extends RecyclerView.Adapter<LiveChannelAdapter.Holder> {

    public interface ItemListener {
        void onItemClick(int position, ChannelItem item);
    }

    public List<ChannelItem> items;
    public ItemListener itemListener;
    public OnLoadMoreListener loadMoreListener;
    public Boolean blinkState = true;

    public LiveChannelAdapter(List<ChannelItem> items, ItemListener itemListener, OnLoadMoreListener loadMoreListener) {
        this.items = items;
        this.itemListener = itemListener;
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        final ChannelItem item = items.get(position);
        // Type 0 is white; any other type, not just 1, is light grey.
        holder.itemView.setBackgroundColor(item.type == 0 ? Color.WHITE : Color.LTGRAY);
        ImageLoaderHelper.getInstance().displayImage(holder.logo, item.imageCode);
        holder.name.setText(item.name);
        holder.subName.setText(item.subName);
        // INVISIBLE rather than GONE keeps the row's height steady while the line blinks.
        holder.subName.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at click time, so clearing itemListener later also stops taps on rows
                // that are already bound.
                if (itemListener != null)
                    itemListener.onItemClick(position, item);
            }
        });

        // The last row is showing: ask for the next page
        if (position == items.size() - 1 && loadMoreListener != null)
            loadMoreListener.onLoadMore(position);
    }

    @Override
    public int getItemCount() {
        // Zero for a null list, so no bind runs against it.
        return items == null ? 0 : items.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final ImageView logo;
        public final TextView name;
        public final TextView subName;

        public Holder(View itemView) {
            super(itemView);
            logo = (ImageView) itemView.findViewById(R.id.item_live_logo);
            name = (TextView) itemView.findViewById(R.id.item_live_name);
            subName = (TextView) itemView.findViewById(R.id.item_live_subname);
        }
    }
}

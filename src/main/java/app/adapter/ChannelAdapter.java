/*
 * Binds poster tiles (image, name and an editing check box) into a RecyclerView and reports taps
 * and check changes through one ItemClickListener, which tells them apart by action number.
 * Binding the last tile asks the OnLoadMoreListener for the next page. The editing flag is read at
 * both bind and click time: outside editing a tap plays, inside it a tap toggles the check box,
 * whose own listener then reports the change. After release or clear, taps and paging are ignored,
 * and after clear the grid counts zero tiles.
 */
package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.callback.OnLoadMoreListener;
import app.helper.ImageLoaderHelper;
import app.model.ChannelItem;

import com.obtario.tvgo_cht_app.R;

/**
 * Grid of poster tiles. Action 5 is a tap on a tile, action 6 a check box toggled in editing mode.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.Holder> {

    /**
     * extra is the tapped tile view for action 5 and the CompoundButton for action 6.
     */
    public interface ItemClickListener {
        void onItemClick(int action, int position, ChannelItem item, Object extra);
    }

    public List<ChannelItem> items;
    public Boolean editing = false;
    public ItemClickListener listener;
    public OnLoadMoreListener loadMoreListener;

    public ChannelAdapter(List<ChannelItem> items, ItemClickListener listener, OnLoadMoreListener loadMoreListener) {
        this.items = items;
        this.listener = listener;
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final ChannelItem item = items.get(position);
        ImageLoaderHelper.getInstance().displayImage(holder.image, item.imageCode);
        holder.name.setText(item.name);

        // Detach the old listener before resetting the recycled check box, or setChecked(false)
        // would report action 6 for the tile this holder showed before.
        holder.checkBox.setOnCheckedChangeListener(null);
        if (!editing)
            holder.checkBox.setChecked(false);
        holder.checkBox.setVisibility(editing ? View.VISIBLE : View.GONE);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null)
                    listener.onItemClick(6, position, item, buttonView);
            }
        });
        // In editing mode the click goes through toggle, so the check box listener above sends
        // action 6 with the check box; action 5 goes out only when not editing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While editing a tap toggles the check box instead of playing
                if (editing)
                    holder.checkBox.toggle();
                else if (listener != null)
                    listener.onItemClick(5, position, item, v);
            }
        });

        // The last item is showing: ask for the next page
        if (position == items.size() - 1 && loadMoreListener != null)
            loadMoreListener.onLoadMore(position);
    }

    @Override
    public int getItemCount() {
        // Zero when clear has dropped the list, so no bind ever reads a null list.
        return items == null ? 0 : items.size();
    }

    /* Drops the listeners (pause) */
    public void release() {
        // Rows still bind after this; only taps, check reports and paging requests stop.
        listener = null;
        loadMoreListener = null;
    }

    /* Drops items and listeners (teardown) */
    public void clear() {
        items = null;
        release();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView name;
        public final CheckBox checkBox;

        public Holder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.item_channel_image);
            name = (TextView) itemView.findViewById(R.id.item_channel_name);
            checkBox = (CheckBox) itemView.findViewById(R.id.item_channel_check);
        }
    }
}

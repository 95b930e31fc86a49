/*
 * Episode grid that reuses EpisodeAdapter's row layout, Holder and bindLabel, so tiles look like
 * the list rows. It reports only taps, as op 4 with the whole list and the JSON object at the
 * tile's position in the entry's items. Unlike EpisodeAdapter it sets neither gravity nor a touch
 * listener, so tiles keep the layout's own alignment.
 */
package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.util.List;

import app.model.ChannelEntry;

import com.obtario.tvgo_cht_app.R;

/**
 * The player's episode grid. Op 4 is a tap and hands over the episode's JSON object.
 */
public class ProgramAdapter extends RecyclerView.Adapter<EpisodeAdapter.Holder> {

    public interface ItemListener {
        void onProgramItemInteraction(int op, int pos, List<ChannelEntry> items, Object value);
    }

    public List<ChannelEntry> items;
    public ItemListener listener;

    public ProgramAdapter(List<ChannelEntry> items, int operatingType, ItemListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public EpisodeAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EpisodeAdapter.Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeAdapter.Holder holder, final int position) {
        ChannelEntry entry = items.get(position);
        EpisodeAdapter.bindLabel(holder.label, entry);

        // Null when the entry has no items array or that index holds no object.
        final JSONObject json = entry.items == null ? null : entry.items.optJSONObject(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onProgramItemInteraction(4, position, items, json);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}

/*
 * Binds ChannelEntry labels into the player's list and passes taps and raw touches to one
 * ItemListener, always together with the whole item list. Each label is coloured by the shared
 * bindLabel and aligned by shortLabels. ProgramAdapter reuses bindLabel and Holder, so a change to
 * either alters both lists.
 */
package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;

import app.model.ChannelEntry;

import com.obtario.tvgo_cht_app.R;

/**
 * The player's episode / channel / programme-guide list. Op 4 is a tap (the entry's JSON object),
 * op 35 a touch (the MotionEvent).
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.Holder> {

    public interface ItemListener {
        void onEpisodeItemInteraction(int op, int pos, List<ChannelEntry> items, Object value);
    }

    public List<ChannelEntry> items;
    // Short labels (episode numbers, channel names) are centred; programme-guide lines start left
    public Boolean shortLabels = true;
    public ItemListener listener;

    public EpisodeAdapter(List<ChannelEntry> items, int playerEpisodesType, ItemListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        ChannelEntry entry = items.get(position);
        EpisodeAdapter.bindLabel(holder.label, entry);
        // Set on every bind because holders are recycled between rows; shortLabels is read only
        // here, so a change shows once rows are bound again.
        holder.label.setGravity(shortLabels ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);

        // The tap's value is the element at the adapter position in the entry's own items array;
        // optJSONObject gives null when that index is missing or holds no object, and a null items
        // array gives null too.
        final JSONObject json = entry.items == null ? null : entry.items.optJSONObject(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onEpisodeItemInteraction(4, position, items, json);
            }
        });
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener != null)
                    listener.onEpisodeItemInteraction(35, position, items, event);
                // Returning false leaves the event unconsumed, so the click listener above still
                // fires; op 35 goes out for every event of a gesture, the down, each move and the
                // up.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /* Label text, highlighted when the entry is on air */
    public static void bindLabel(TextView label, ChannelEntry entry) {
        label.setText(entry.id);
        // A null enabled counts as not on air.
        boolean onAir = Boolean.TRUE.equals(entry.enabled);
        label.setTextColor(label.getContext().getColor(onAir ? R.color.white : R.color.black));
        label.setBackgroundColor(label.getContext().getColor(onAir ? R.color.player_choice : R.color.player_unChoice));
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView label;

        public Holder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.item_episode_label);
        }
    }
}

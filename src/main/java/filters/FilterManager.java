/*
 * Binds a list of FilterItem rows to a RecyclerView and tracks the selected row. addFilter appends
 * items one at a time. Each row view gets a click listener when it is created. A tap moves the
 * selection, rebinds the old and new rows so their label colours swap, and then hands the tapped
 * item to the FilterListener. The label colour is decided only in onBindViewHolder, so any
 * selection change shows only after the affected rows are rebound.
 */
package filters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.screen.shot.capture.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the editor's filter strip. Each row shows a filter's thumbnail and name; the
 * selected row's name is drawn in the selected label colour. Tapping a row selects it and tells
 * the listener.
 */
public class FilterManager extends RecyclerView.Adapter<FilterManager.ViewHolder> {

    /**
     * Told which filter the user tapped.
     */
    public interface FilterListener {
        void onFilterSelected(FilterItem item);
    }

    private final Context context;

    private final List<FilterItem> items = new ArrayList<>();

    private FilterListener listener;

    /**
     * Starts at 0, so the first row added shows as selected before any tap.
     */
    private int selectedPosition = 0;

    /**
     * The position that was selected before the current one.
     */
    private int lastPosition = 0;

    public FilterManager(Context context) {
        this.context = context;
    }

    public void setFilterListener(FilterListener listener) {
        this.listener = listener;
    }

    public void addFilter(FilterItem item) {
        items.add(item);
        // Only the new last position is notified, so existing rows are not rebound.
        notifyItemInserted(items.size() - 1);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    /**
     * Marks position as selected; the caller refreshes the rows.
     */
    public void setSelectedPosition(int position) {
        // Unlike a tap, this leaves lastPosition as it was and notifies nothing.
        selectedPosition = position;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.filter_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // One listener per created view. The position is read at click time because a recycled
        // holder may show a different row than when it was created.
        view.setOnClickListener(v -> {
            final int position = holder.getBindingAdapterPosition();
            // NO_POSITION occurs while the row is being removed or the adapter is updating, so the
            // tap is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Both rows are rebound: the old one so its label returns to the normal colour, the
            // new one to take the selected colour. Tapping the selected row again makes both
            // positions the same and still calls the listener.
            lastPosition = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(lastPosition);
            notifyItemChanged(selectedPosition);
            if (listener != null) {
                listener.onFilterSelected(items.get(position));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final FilterItem item = items.get(position);
        holder.thumbnail.setImageResource(item.getThumbnail());
        // The label is the enum constant's name, such as Normal or Filter3.
        holder.label.setText(item.getType().name());
        holder.label.setTextColor(ContextCompat.getColor(context,
                position == selectedPosition ? R.color.filter_label_selected : R.color.filter_label_normal));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView label;

        ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, so binding does not search the view tree.
            thumbnail = itemView.findViewById(R.id.filter_thumbnail);
            label = itemView.findViewById(R.id.filter_label);
        }
    }
}

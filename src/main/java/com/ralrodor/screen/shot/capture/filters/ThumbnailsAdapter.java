/*
 * Lists filters as thumbnail-and-name items and reports a tapped filter through
 * FilterSelectionListener. selectedPosition marks the one item whose label uses the selected
 * color. A tap calls the listener, moves selectedPosition and rebinds all items so the old and new
 * labels both recolor. The adapter keeps the caller's list object, so its count follows that list.
 */
package com.ralrodor.screen.shot.capture.filters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.ralrodor.screen.shot.capture.R;

import java.util.List;

public class ThumbnailsAdapter extends RecyclerView.Adapter<ThumbnailsAdapter.MyViewHolder> {
    private Context context;
    private List<b.c.a.b.a_2> filters;
    FilterSelectionListener listener;
    /**
     * Starts at 0, so the first item is highlighted before any tap.
     */
    int selectedPosition = 0;

    ThumbnailsAdapter(Context context, List<b.c.a.b.a_2> filters, FilterSelectionListener listener) {
        this.context = context;
        this.filters = filters;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.thumbnail_list_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Any exception while binding is printed, and the holder keeps whatever it showed before.
        try {
            final b.c.a.b.a_2 f = filters.get(position);

            holder.thumbnail.setImageBitmap(f.b);

            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFilterSelected(f.c);
                    // position was captured at bind time; notifyDataSetChanged rebinds every item
                    // so the previous selection loses its color.
                    selectedPosition = position;
                    notifyDataSetChanged();
                }
            });

            holder.filterName.setText(f.a);

            if (selectedPosition == position) {
                holder.filterName.setTextColor(ContextCompat.getColor(context, R.color.filter_label_selected));
            } else {
                holder.filterName.setTextColor(ContextCompat.getColor(context, R.color.filter_label_normal));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public interface FilterSelectionListener {
        void onFilterSelected(com.zomato.photofilters.imageprocessors.a_2 filter);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView filterName;

        MyViewHolder(View view) {
            super(view);

            // ButterKnife fills thumbnail and filterName through
            // ThumbnailsAdapter$MyViewHolder_ViewBinding.
            ButterKnife.bind(this, view);
        }
    }
}

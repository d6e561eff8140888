/*
 * Shows a fixed strip of 18 crop-ratio choices, each built from a label, a frame icon and a small
 * symbol, read from three parallel arrays by adapter position. One entry at a time is highlighted:
 * selectedPosition starts at 0, and a tap moves it, rebinds the old and new rows, and forwards the
 * position to the ItemClickListener if one is set. Each icon's container is sized to the
 * drawable's own pixel size, so the frames keep their proportions.
 */
package ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.screen.shot.capture.R;

import app.capture.ItemClickListener;

public class AspectRatioAdapter extends RecyclerView.Adapter<AspectRatioAdapter.RatioViewHolder> {

    /**
     * ratioLabels, ratioIcons and ratioSymbols are read with the same index and must stay the same
     * length. getItemCount uses ratioIcons.length, so a shorter array here would throw when its
     * last rows bind.
     */
    private final String[] ratioLabels = {"Free", "1:1", "4:5", "Story", "Post", "Cover", "Post",  "Cover", " Post", "Header", "5:4", "3:4", "4:3", "2:3", "3:2", "9:16" , "16:9" , "1:2"};
    private final int[] ratioIcons = {
            R.drawable.rectangle,
            R.drawable.rectangle,
            R.drawable.ins_4_5,
            R.drawable.ins_story,
            R.drawable.facebook_post,
            R.drawable.facebook_cover,
            R.drawable.pinterest,
            R.drawable.youtube,
            R.drawable.twitterpost,
            R.drawable.twitterheader,
            R.drawable.d5_4,
            R.drawable.d3_4,
            R.drawable.d4_3,
            R.drawable.d2_3,
            R.drawable.d3_2,
            R.drawable.d9_16,
            R.drawable.d16_9,
            R.drawable.d1_2,
    };

    /**
     * Entry 0 ("Free") and entries 10 to 17 (the plain numeric ratios) all use R.drawable.trans.
     */
    private final int[] ratioSymbols = {R.drawable.trans,
            R.drawable.ic_insta,
            R.drawable.ic_insta,
            R.drawable.ic_insta,
            R.drawable.ic_fb,
            R.drawable.ic_fb,
            R.drawable.ic_pinterest,
            R.drawable.ic_youtube,
            R.drawable.ic_twitter,
            R.drawable.ic_twitter,
            R.drawable.trans,
            R.drawable.trans,
            R.drawable.trans,
            R.drawable.trans,
            R.drawable.trans,
            R.drawable.trans,
            R.drawable.trans,
            R.drawable.trans,
    };
    Context context;
     ItemClickListener listener = null;
    /**
     * Index of the highlighted entry. It is public so callers can preset it before binding, and 0
     * means the first entry, "Free", starts selected.
     */
    public int selectedPosition = 0;
    private int previousPosition;

    public AspectRatioAdapter(Context context) {
        this.context = context;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RatioViewHolder holder, final int position) {
        try {
            // The icon is rendered to a bitmap only to learn its pixel size. The container then
            // gets exactly that size, anchored bottom-centre, so frames of different ratios share
            // one baseline.
            Bitmap bitmap = drawableToBitmap(ratioIcons[holder.getAdapterPosition()]);
            if (bitmap != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bitmap.getWidth(),
                        bitmap.getHeight());
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                holder.container.setLayoutParams(params);
            }

            holder.symbol.setImageResource(ratioSymbols[holder.getAdapterPosition()]);
            holder.icon.setImageResource(ratioIcons[holder.getAdapterPosition()]);
            holder.label.setText("" + ratioLabels[holder.getAdapterPosition()]);
            holder.itemView.setOnClickListener(view -> onItemClicked(holder, view));

            // Only the selected entry gets the highlight filter and the white symbol tint. The tint
            // goes on a mutated copy, off the state that other entries' symbols share.
            if (selectedPosition == holder.getAdapterPosition()) {
                holder.icon.setColorFilter(context.getResources().getColor(R.color.filter_label_selected), PorterDuff.Mode.SRC_ATOP);

                DrawableCompat.setTint(holder.symbol.getDrawable().mutate(), context.getResources().getColor(R.color.White));
            } else {
                holder.icon.clearColorFilter();
            }
            Drawable wrappedSymbol = ContextCompat.getDrawable(context, ratioSymbols[holder.getAdapterPosition()]);

            if (wrappedSymbol != null) {
                wrappedSymbol = DrawableCompat.wrap(wrappedSymbol);
            }
            DrawableCompat.setTint(wrappedSymbol, Color.BLACK);

        } catch (Resources.NotFoundException e) {
            // Only a missing resource is caught here. Other runtime exceptions from binding reach
            // RecyclerView.
            e.printStackTrace();
        }

    }

    private void onItemClicked(RatioViewHolder holder, View view) {
        try {
            // The old position must be saved before selectedPosition changes, otherwise it is lost
            // before notifyItemChanged is called with it.
            previousPosition = selectedPosition;
            // The holder's current adapter position is used rather than the position it was bound
            // with, since that one can be stale after the list changes.
            selectedPosition = holder.getAdapterPosition();
            // Rebinding both rows moves the highlight: the old row clears its filter and the new
            // row gets it. When the already selected entry is tapped, both calls hit the same row.
            notifyItemChanged(previousPosition);
            notifyItemChanged(selectedPosition);
            notifyItemChanged(holder.getAdapterPosition());

            // The listener is optional. Without one, a tap only moves the highlight.
            if (listener != null) {
                listener.onItemClick(view, holder.getAdapterPosition());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return ratioIcons.length;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Draws the drawable into a new ARGB_8888 bitmap of its intrinsic size. The drawable must
     * report a positive intrinsic width and height, or createBitmap throws
     * IllegalArgumentException, which the caller's catch does not handle.
     */
    private Bitmap drawableToBitmap(int icon) {
        Drawable drawable = context.getResources().getDrawable(icon);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @Override
    public RatioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // All entries share one layout, and viewType is ignored.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item, parent, false);
        return new RatioViewHolder(v);
    }

    static class RatioViewHolder extends RecyclerView.ViewHolder {

        private TextView label;
        private RelativeLayout container;
        private ImageView icon;
        private ImageView symbol;

        /**
         * A lookup failure is printed and leaves the remaining fields null.
         */
        RatioViewHolder(View itemView) {
            super(itemView);
            try {
                label = itemView.findViewById(R.id.textview_ratio);
                icon = itemView.findViewById(R.id.imageView);
                symbol = itemView.findViewById(R.id.imageView_symbol);
                container = itemView.findViewById(R.id.relative_lyt_image);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}

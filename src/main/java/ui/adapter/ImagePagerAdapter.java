/*
 * Binds Media items into a looping pager and loads each item's URI with Picasso. The centered flag
 * from the base adapter picks both the layout and the image view used. Centered pages use a
 * zoomable TouchImageView tagged with its list position. Other pages use a plain ImageView whose
 * taps go to the PositionChangeListener.
 */
package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.capture.LoopingPagerAdapter;

import com.squareup.picasso.Picasso;
import com.ralrodor.screen.shot.capture.R;
import com.ralrodor.screen.shot.capture.TouchImageView;
import com.ralrodor.screen.shot.capture.media.Media;

import java.util.ArrayList;

public class ImagePagerAdapter extends LoopingPagerAdapter<Media> {

    private PositionChangeListener listener;

    public ImagePagerAdapter(Context context, ArrayList<Media> medias, boolean isInfinite, boolean isCentered) {
        super(context, medias, isInfinite, isCentered);
    }

    @Override
    protected View createView(int viewType, ViewGroup container, int position) {
        int id = centered ? R.layout.item_view_pager_fragment : R.layout.item_view_pager;
        return LayoutInflater.from(context).inflate(id, container, false);
    }

    @Override
    protected void bindView(View convertView, int listPosition, int viewType) {
        if (centered) {
            // Centered pages get no click listener, so taps on them are never reported.
            TouchImageView myImageView = convertView.findViewById(R.id.preview_touch_image);
            myImageView.setTag(listPosition);
            Picasso.get().load(items.get(listPosition).getUri()).into(myImageView);
        } else {
            ImageView myImageView = convertView.findViewById(R.id.preview_image);
            Picasso.get().load(items.get(listPosition).getUri()).into(myImageView);

            myImageView.setOnClickListener(view -> onImageClick(view));
        }
    }

    private void onImageClick(View view) {
        try {
            // If no listener was set, this throws a NullPointerException, which is caught and
            // printed, so the tap is dropped.
            listener.onImageClicked();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(PositionChangeListener listener) {
        this.listener = listener;
    }

    public interface PositionChangeListener {
        void onImageClicked();
    }
}

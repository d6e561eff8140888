/*
 * Shows screenshots in a dialog, either as a swipeable pager over a media list or as one zoomable
 * image loaded from a URI, depending on the single-image flag. Callers set the flag, the URI or
 * the list, the start position and the listener before the view is created, because onCreateView
 * reads them only once. While the user pages, onPageSelected records the current page and resets
 * zoom on the view it looks up by tag. onDetach passes that recorded page to the listener once and
 * then clears it. Closing goes through the host activity's back handling when one is attached;
 * otherwise the dialog dismisses itself.
 */
package app.capture;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import com.ralrodor.screen.shot.capture.LoopingViewPager;
import com.ralrodor.screen.shot.capture.R;
import com.ralrodor.screen.shot.capture.TouchImageView;
import com.ralrodor.screen.shot.capture.media.Media;

import java.util.ArrayList;

import ui.adapter.ImagePagerAdapter;

public class ImageViewerFragment extends androidx.fragment.app.DialogFragment {

    private Activity activity;
    private ArrayList<Media> mediaList;
    private int position;
    private PositionListener listener;
    private Uri imageUri;
    private LoopingViewPager viewPager;
    /**
     * When true, onCreateView shows only imageUri and never builds the pager, so mediaList may be
     * left unset.
     */
    private boolean singleImage;

    /**
     * The fragment manager recreates fragments through a public no-argument constructor, so all
     * configuration comes through the setters and configure() instead.
     */
    public ImageViewerFragment() {
    }

    public void setImageUri(Uri uri) {
        imageUri = uri;
    }
    public void setSingleImage(boolean single) {
        singleImage = single;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If attached to a non-Activity context, activity stays null and closing falls back to
        // dismiss().
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_expand_image, container, false);
        try {
            TouchImageView shareImageView = rootView.findViewById(R.id.share_image_view);
            viewPager = rootView.findViewById(R.id.images_viewpager);
            FrameLayout viewPagerLayout = rootView.findViewById(R.id.view_pager_lay);
            ProgressBar progressBar = rootView.findViewById(R.id.progressBar);
            // Multi-image mode hides the single image view and shows the pager, opening at the
            // page given to configure().
            if (!singleImage) {
                viewPagerLayout.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                shareImageView.setVisibility(View.GONE);
                // activity is still null here if the fragment was attached to a non-Activity
                // context.
                ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(activity, mediaList, true, true);
                viewPager.setAdapter(pagerAdapter);
                viewPager.setCurrentItem(position);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        try {
                            // Stores the raw pager position, which is what onDetach reports and what is
                            // saved under "POSITION".
                            ImageViewerFragment.this.position = position;
                            int myPos;
                            // Maps the page to a view tag. Pages past the list size use the size
                            // itself, and any other page steps back one. With 3 items, page 2
                            // gives tag 1, page 4 gives tag 3 and page 0 gives tag -1.
                            if (position > mediaList.size()) {
                                myPos = mediaList.size();
                            } else {
                                myPos = position - 1;
                            }
                            View view = viewPager.findViewWithTag(myPos);
                            // Zoom is reset only if a view with that tag is currently in the
                            // pager; otherwise the page change does nothing more.
                            if (view != null) {
                                TouchImageView previewTouchImage = view.findViewById(R.id.preview_touch_image);
                                previewTouchImage.resetZoom();
                                previewTouchImage.invalidate();
                            }
                        } catch (Exception e) {
                            // The position was stored before the lookup, so a failure here still
                            // leaves the new page recorded.
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // Single-image mode hides the progress bar and the pager container and loads
                // imageUri straight into the zoomable view.
                try {
                    progressBar.setVisibility(View.GONE);
                    viewPagerLayout.setVisibility(View.GONE);
                    shareImageView.setVisibility(View.VISIBLE);
                    shareImageView.setImageURI(imageUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // This sits inside the outer try, so an exception while setting up either mode leaves
            // the close button without a listener.
            View closeButton = rootView.findViewById(R.id.bt_close);
            closeButton.setOnClickListener(v -> onCloseClicked(v));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;

    }

    /**
     * The activity's back handling is preferred, so the activity decides how the dialog closes;
     * dismiss() is used only when no Activity was attached.
     */
    private void onCloseClicked(View v) {
        try {
            if (activity != null) {
                activity.onBackPressed();
            } else {
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the last recorded page to the listener, then clears the listener so a later detach
     * does not report again unless configure() supplies a new one. The activity reference is
     * dropped as well.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            if (listener != null) {
                listener.onPositionChanged(position);
                listener = null;
            }
            activity = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * requestWindowFeature must run before the dialog's content is set, so the title bar is
     * removed right after the dialog is created.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * The saved value is the raw pager page last set by configure() or onPageSelected, not an
     * index into mediaList.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("POSITION", position);
    }

    public int getPosition() {
        return position;
    }

    /**
     * In multi-image mode this must be called before the view is created, because onCreateView
     * builds the adapter from mediaList and opens at position. The list is stored by reference.
     */
    public void configure(ArrayList<Media> mediaList, int position, PositionListener listener) {
        try {
            this.mediaList = mediaList;
            this.position = position;
            this.listener = listener;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the last raw pager position when the fragment detaches.
     */
    public interface PositionListener {
        void onPositionChanged(int position);
    }


}

/*
 * Shows the images in the "Screenshot Capture" folder on external storage as a two-column
 * staggered grid of cards. onCreate lists the folder, sorts the files with FileModifiedComparator,
 * reverses that order and stores the paths in imagePaths. It then runs ThumbnailHeightTask, which
 * fills thumbnailHeights with one card height per path and only then attaches CreationsAdapter.
 * The adapter reads both lists by the same index, so any removal from imagePaths must remove the
 * same index from thumbnailHeights, as onActivityResult does. Tick icons follow selectedPaths, and
 * a back press in selection mode clears them instead of leaving.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.ralrodor.screen.shot.capture.R;
import com.ralrodor.screen.shot.capture.comparators.FileModifiedComparator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class CreationsActivity extends AppCompatActivity {

    /**
     * Absolute paths of the listed images in grid order; the adapter's item count and positions
     * come from this list.
     */
    ArrayList<String> imagePaths = new ArrayList<String>();
    /**
     * Paths whose cards show the tick icon when bound; a back press in selection mode rebinds
     * those cards and empties the list.
     */
    ArrayList<String> selectedPaths = new ArrayList<String>();
    ArrayList<String> cachedPaths = new ArrayList<String>();
    /**
     * Card height in pixels for the imagePaths entry at the same index, appended by
     * ThumbnailHeightTask and read in onBindViewHolder.
     */
    ArrayList<Integer> thumbnailHeights = new ArrayList<Integer>();
    ImageView noImageView, deleteButton;
    CreationsAdapter adapter;
    boolean selectionMode;
    Dialog deleteDialog;
    private RecyclerView gridView;
    /**
     * Replaced with a new instance on every bind, so cards never share one params object.
     */
    private RelativeLayout.LayoutParams layoutParams;
    /**
     * Half the screen width in pixels, the width of one grid column and the basis for every card
     * height.
     */
    private int thumbnailWidth;
    private ConstraintLayout loadingLayout;

    /**
     * Deletes the MediaStore row whose DATA column matches the file's path, so the media index
     * drops the entry. It matches on the canonical path first. Only when that removes zero rows,
     * and the absolute path differs (as with a symbolic link or ".." in the path), does it try the
     * absolute path. Resolver exceptions are printed and swallowed, which leaves result at 0 and
     * lets the fallback run.
     */
    public void deleteMediaFile(ContentResolver resolver, File file) {
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
            // Might not be the same but best we can do
        }
        Uri uri = MediaStore.Files.getContentUri("external");
        int result = 0;
        try {
            result = resolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result == 0) {
            String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath)) {
                try {
                    resolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes each path from disk, showing a toast when a file exists but cannot be deleted. Its
     * MediaStore row is removed either way, so a file that is already gone still loses its index
     * entry. imagePaths, thumbnailHeights and the adapter are not touched here.
     */
    public void deletePaths(ArrayList<String> paths) {
        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                if (!file.delete())
                    Toast.makeText(this, "Failed to delete " + path, Toast.LENGTH_SHORT).show();
            }
            deleteMediaFile(getContentResolver(), file);
        }
    }

    /**
     * Handles request code 125 when it returns a deleted_path extra by removing that path from
     * imagePaths and its height from thumbnailHeights at the same index, then telling the adapter.
     * A path not in the list changes nothing. The empty-state image is shown whenever the list
     * ends up empty.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 125 && resultCode == RESULT_OK && data != null) {
            Bundle res = data.getExtras();
            if (res != null) {
                try {
                    String imagePath = res.getString("deleted_path");
                    if (imagePaths.contains(imagePath)) {
                        // The index is read before remove(Object); after the removal it would
                        // point at the next path.
                        int index = imagePaths.indexOf(imagePath);
                        imagePaths.remove(imagePath);
                        // index is an int, so this removes by position, not the Integer equal to
                        // it.
                        thumbnailHeights.remove(index);
                        adapter.notifyItemRemoved(index);
                        adapter.notifyItemRangeChanged(index, imagePaths.size());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (imagePaths.size() == 0)
                noImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In selection mode a back press only leaves the mode. Each selected card is rebound so its
     * tick hides, then the selection is cleared and the delete button hidden. Clearing before the
     * loop would leave nothing to rebind. Outside selection mode, back behaves as usual.
     */
    @Override
    public void onBackPressed() {
        try {
            if (selectionMode) {
                for (int i = 0; i < selectedPaths.size(); i++) {
                    String path = selectedPaths.get(i);
                    int index = imagePaths.indexOf(path);
                    adapter.notifyItemChanged(index);
                }
                selectedPaths.clear();
                deleteButton.setVisibility(View.INVISIBLE);
                selectionMode = false;
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.creation_display);
        noImageView = findViewById(R.id.noImage);
        noImageView.setImageResource(R.drawable.no_creations);
        loadingLayout = findViewById(R.id.loadingDialog);
        // For example, a 1080 px wide screen gives 540 px columns.
        thumbnailWidth = (getResources().getDisplayMetrics().widthPixels) / 2;
        deleteButton = findViewById(R.id.delete_button);
        gridView = findViewById(R.id.grid_view);

        gridView.setHasFixedSize(true);
        gridView.setLayoutManager(new StaggeredGridLayoutManager(2, RecyclerView.VERTICAL));

        // Stop change animations
        RecyclerView.ItemAnimator animator = gridView.getItemAnimator();
        if (animator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // The confirm dialog is built once and kept in deleteDialog; the transparent window
        // background leaves only the layout's own drawing visible.
        deleteDialog = new Dialog(this);
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        deleteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        deleteDialog.setContentView(R.layout.multi_delete_dialog);
        RelativeLayout deleteNo = deleteDialog.findViewById(R.id.delete_no_button);
        RelativeLayout deleteYes = deleteDialog.findViewById(R.id.delete_yes_button);
        deleteYes.setOnClickListener(new DeleteConfirmListener(this));
        deleteNo.setOnClickListener(new DeleteCancelListener(this));

        deleteButton.setOnClickListener(new DeleteButtonListener(this));
        deleteButton.setColorFilter(ContextCompat.getColor(this, R.color.White), PorterDuff.Mode.SRC_IN);
        findViewById(R.id.back).setOnClickListener(new BackButtonListener(this));
        // Creating the folder first lets listFiles return an empty array instead of null when it
        // is merely missing; a null still reaches the check below if the folder cannot be read.
        File dir = new File(Environment.getExternalStorageDirectory().toString() + "/Screenshot Capture/");
        if (!dir.exists())
            dir.mkdirs();
        File[] files = dir.listFiles(new ImageFileFilter(this));
        ArrayList<String> currentPaths = new ArrayList<String>();
        currentPaths.clear();
        // Returning here skips the height task, so no adapter is set and only the no-creations
        // image shows.
        if (files == null || files.length == 0) {
            noImageView.setVisibility(View.VISIBLE);
            return;
        }
        Arrays.sort(files, FileModifiedComparator.comparator);
        if (noImageView.getVisibility() == View.VISIBLE) {
            noImageView.setVisibility(View.GONE);
        }
        for (File file : files)
            currentPaths.add(file.getAbsolutePath());
        // The grid shows the comparator's order reversed.
        Collections.reverse(currentPaths);
        imagePaths.clear();
        imagePaths.addAll(currentPaths);
        // Heights are computed off the main thread, and the adapter is attached only after every
        // path has its height.
        new ThumbnailHeightTask().execute();
    }

    /**
     * Binds one card per entry in imagePaths, sized from thumbnailHeights at the same position,
     * with the image loaded by Glide into ThumbnailLoadListener.
     */
    class CreationsAdapter extends RecyclerView.Adapter<CreationsAdapter.CreationViewHolder> {

        int itemHeight;

        @Override
        public int getItemCount() {
            return imagePaths.size();
        }

        /**
         * Ids equal positions, so an item's id changes when items before it are removed.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public CreationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(CreationsActivity.this).inflate(R.layout.creations_item, parent, false);
            return new CreationViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final CreationViewHolder holder, final int position) {
            // The file is decoded as a bitmap with no disk cache and with the memory cache on;
            // dontAnimate skips Glide's fade-in.
            BitmapRequestBuilder<String, Bitmap> imageLoading = Glide.with(CreationsActivity.this).load(imagePaths.get(position)).asBitmap();
            imageLoading.diskCacheStrategy(DiskCacheStrategy.NONE);
            imageLoading.skipMemoryCache(false);
            imageLoading.dontAnimate();
            imageLoading.into(new ThumbnailLoadListener(this, holder));
            // The card gets its final size before the image arrives, so the staggered layout
            // places it once. For example, a 540 px column and a stored height of 1080 give a
            // 540x1080 card.
            itemHeight = thumbnailHeights.get(position);
            layoutParams = new RelativeLayout.LayoutParams(thumbnailWidth, itemHeight);
            holder.cardView.setLayoutParams(layoutParams);
            holder.thumbnailView.setContentDescription("Created image " + (position + 1));
            // Both listeners capture the position as it was at bind time.
            holder.cardView.setOnClickListener(new ItemClickListener(this, position, holder));
            holder.cardView.setOnLongClickListener(new ItemLongClickListener(this, position));
            // Every bind sets the tick either way, because a recycled holder may still show the
            // tick from an earlier item.
            if (selectedPaths.contains(imagePaths.get(position))) {
                holder.tickIcon.setVisibility(View.VISIBLE);
            } else {
                holder.tickIcon.setVisibility(View.GONE);
            }
        }

        // ViewHolder class
        class CreationViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnailView;
            CardView cardView;
            ImageView tickIcon;

            CreationViewHolder(View itemView) {
                super(itemView);
                thumbnailView = itemView.findViewById(R.id.creation_imageView);
                cardView = itemView.findViewById(R.id.creations_card_view);
                tickIcon = itemView.findViewById(R.id.tick_symbol);
                // Hidden until a bind finds the path in selectedPaths.
                tickIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the loading layout, then on a background thread decodes each image in imagePaths order
     * and appends a height that keeps its aspect ratio at thumbnailWidth. Afterwards it hides the
     * loading layout and creates and attaches the adapter. Heights are appended, so
     * thumbnailHeights must start empty for index i to match imagePaths index i.
     */
    protected class ThumbnailHeightTask extends AsyncTask<Void, Bitmap, Bitmap> {

        @Override
        @SuppressLint("WrongThread")
        public Bitmap doInBackground(Void... voids) {
            for (int imagePosition = 0; imagePosition < imagePaths.size(); imagePosition++) {
                Bitmap orgImage = BitmapFactory.decodeFile(imagePaths.get(imagePosition));
                // For example, a 1080x2160 image gives a ratio of 0.5. A 540 px column then gives
                // a height of 1080; the cast truncates any fraction. A file that does not decode
                // gets a square card.
                float aspectRatio = orgImage == null ? 1f : (float) orgImage.getWidth() / orgImage.getHeight();
                int height = (int) (thumbnailWidth / aspectRatio);

                thumbnailHeights.add(height);
            }
            return null; // Return null since no thumb required
        }

        @Override
        protected void onPostExecute(Bitmap thumb) {
            super.onPostExecute(thumb);
            loadingLayout.setVisibility(View.GONE);
            adapter = new CreationsAdapter();
            gridView.setAdapter(adapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

}

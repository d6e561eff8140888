/*
 * Lists images from two MediaStore buckets in a two-column staggered grid, opens one on tap, and
 * lets the user multi-select and delete them. onCreate sizes the cells and starts an Rx load: the
 * MediaStore query fills mediaList and itemHeights on a computation thread, then CreationsAdapter
 * is built on the main thread. A long press enters selection mode, which swaps the title and back
 * button for a delete button, a counter and a cancel button. Confirming in the dialog either
 * deletes at once or launches a system confirmation as an IntentSender, and onActivityResult
 * finishes those requests and the share screen's deletions. mediaList and itemHeights stay
 * index-parallel, and the adapter holds the same mediaList object.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralrodor.screen.shot.capture.R;
import com.ralrodor.screen.shot.capture.media.Media;
import com.ralrodor.screen.shot.capture.screenShot.CaptureScreenApplication;

import app.capture.MediaScanNotifier;
import app.capture.MediaStoreHelper;
import app.capture.VersionUtils;

import base.BaseActivity;

import imageloader.ImageLoader;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class CreationsDisplay extends BaseActivity {
    private CreationsAdapter adapter;

    private ImageView backButton;
    private TextView creationsTitle;
    private ImageView deleteButton;
    private TextView deleteCountView;
    private RecyclerView recyclerView;
    private ImageView noImageView;
    private ProgressBar progressBar;
    private Dialog deleteDialog;
    private ImageView cancelImageView;

    /**
     * Package-private because BannerAdListener reads both in its constructor; adView stays null
     * unless loadBannerAd ran, and onDestroy destroys it.
     */
    AdView adView;
    FrameLayout adContainer;

    /**
     * Used wherever this activity is needed as a Context or method target (the Rx map, the dialog,
     * MediaStoreHelper calls); onDestroy clears it and sets it to null.
     */
    private WeakReference<CreationsDisplay> activityRef;

    /**
     * True while long-press multi-select is active; it turns a tap from opening the share screen
     * into toggling selection, and makes back clear the selection instead of leaving.
     */
    private boolean selectionMode = false;
    /**
     * Pixel heights of the grid cells, index-aligned with mediaList. Both get entries at the same
     * time during load, are reversed together, and lose the same position on every deletion;
     * onBindViewHolder reads this list by adapter position.
     */
    ArrayList<Integer> itemHeights = new ArrayList<>();

    /**
     * Filled on the computation thread by loadMediaFromGallery and read on the main thread only
     * from onComplete onward; the adapter keeps this same list object, so removals here change
     * what it shows once it is notified.
     */
    private final ArrayList<Media> mediaList = new ArrayList<>();

    /**
     * Media chosen in selection mode; its size drives the counter text and decides whether
     * confirmDelete takes the single-item or the batch path.
     */
    private final ArrayList<Media> selectedItems = new ArrayList<>();
    /**
     * Half the screen width in pixels. onCreate sets it before loading, because
     * loadMediaFromGallery scales every cell height against it.
     */
    private int itemWidth;
    /**
     * Holds the load subscription so onDestroy can dispose it and keep onComplete from touching
     * views afterwards.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Runs one load: the single item from createLoadTrigger is mapped through loadMediaFromGallery
     * on a computation thread, and the grid is built on the main thread in onComplete.
     */
    private void loadCreations() {
        try {
            disposables.add(createLoadTrigger()
                    .map(activityRef.get()::loadMediaFromGallery)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<String>() {
                        // The mapped String carries no data; results travel through mediaList and
                        // itemHeights, so all UI work waits for onComplete.
                        @Override
                        public void onNext(String s) {
                            // no-op
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                            try {
                                // Picks the empty-state image from the freshly loaded list before
                                // the adapter is attached.
                                if (mediaList.size() == 0) {
                                    noImageView.setVisibility(View.VISIBLE);
                                } else {
                                    noImageView.setVisibility(View.GONE);
                                }

                                // Staggered layout, so each cell can keep its own scaled height
                                // from itemHeights.
                                recyclerView.setLayoutManager(
                                        new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

                                adapter = new CreationsAdapter(mediaList);
                                recyclerView.setAdapter(adapter);

                                // With change animations off, a cell rebound by notifyItemChanged
                                // to toggle its check mark does not cross-fade.
                                if (recyclerView.getItemAnimator() != null) {
                                    ((SimpleItemAnimator) recyclerView.getItemAnimator())
                                            .setSupportsChangeAnimations(false);
                                }

                                progressBar.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Called while subscribeWith subscribes, on the calling thread, so the
                        // spinner shows before the query starts.
                        @Override
                        protected void onStart() {
                            progressBar.setVisibility(View.VISIBLE);
                            super.onStart();
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Emits a single empty string and completes, so the chain runs loadMediaFromGallery exactly
     * once.
     */
    private Observable<String> createLoadTrigger() {
        return Observable.just("");
    }

    /**
     * Queries MediaStore for image id, width and height in the two buckets named in args, ordered
     * by DATE_TAKEN descending. Each usable row becomes a Media whose URI is built from the id.
     * The String parameter is ignored and an empty string is returned; the Rx map step only needs
     * the side effect.
     */
    private String loadMediaFromGallery(String path) {
        try {
            mediaList.clear();
            String[] projection = {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT};
            // Either bucket name matches; the two placeholders are bound from args in order.
            String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=? OR " +
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=? ";
            String[] args = new String[]
                    {"Screenshot Capture", "Screenshot Capture Ralrodor"};

            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, args, MediaStore.Images.Media.DATE_TAKEN + " DESC");

            if (cursor != null) {
                mediaList.clear();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    int width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
                    int height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));
                    long imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);

                    // Rows with zero or unknown size are skipped entirely, so no Media and no
                    // height is added and the two lists stay aligned. Example: itemWidth 540 and a
                    // 1080×2340 image give 540*2340/1080 = 1170 px, with integer division
                    // truncating.
                    if (width > 0 && height > 0) {
                        int scaledHeight = (itemWidth * height) / width;
                        itemHeights.add(scaledHeight);
                        Media creation = new Media();
                        creation.setUri(imageUri.toString());
                        creation.setId(imageId);
                        mediaList.add(creation);
                    }
                }
                cursor.close();

                // From Android 11 (R) on, both lists are flipped together, so the grid shows
                // oldest first there and newest first on earlier versions. Reversing only one list
                // would pair heights with the wrong images.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Collections.reverse(mediaList);
                    Collections.reverse(itemHeights);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Handles the share screen's result. Each Media in the deleted_list extra is matched to
     * mediaList by id with a linear search. A match is removed from both parallel lists and the
     * adapter is notified; ids not found are ignored. Example: ids [7,5,3] with 5 deleted removes
     * position 1 and rebinds from position 1 on.
     */
    private void removeDeletedItems(Intent intent) {
        try {
            ArrayList<Media> deletedFiles = intent.getParcelableArrayListExtra("deleted_list");
            if (deletedFiles != null && deletedFiles.size() > 0) {
                // delete the selected files from the list
                for (int j = 0; j < deletedFiles.size(); j++) {
                    long id = deletedFiles.get(j).getId();

                    int pos = -1;
                    for (int i = 0; i < mediaList.size(); i++) {
                        if (mediaList.get(i).getId() == id) {
                            pos = i;
                            break;
                        }
                    }
                    // if pos is not -1, delete the object in the list
                    if (pos > -1) {
                        mediaList.remove(pos);
                        itemHeights.remove(pos);
                        adapter.notifyItemRemoved(pos);
                        // Rebinding from pos onward refreshes the cells whose positions each
                        // shifted down by one.
                        adapter.notifyItemRangeChanged(pos, mediaList.size());
                    }
                }
                // if list size is zero, show the no-image view
                if (mediaList.size() == 0) {
                    noImageView.setVisibility(View.VISIBLE);
                }
                deletedFiles.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the close icon inside the delete dialog; it only dismisses, and the selection is
     * kept.
     */
    private void dismissDialogOnCancel(View view) {
        try {
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismissal that checks for null, used by the delayed post in confirmDelete.
     */
    private void dismissDeleteDialog() {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
    }

    /**
     * Yes handler of the dialog. A single selected item goes through MediaStoreHelper.deleteMedia:
     * a null IntentSender is treated as done, so the item is removed and selection mode ends at
     * once. A non-null sender is launched with request code 40046 for onActivityResult to finish.
     * Several items use one batch request (code 40047) when VersionUtils.isAboveQ() is true, or
     * per-item deleteMedia otherwise.
     */
    private void confirmDelete(View view) {
        try {
            // below condition is for one image
            if (selectedItems.size() == 1) {
                try {
                    // The position is read before deletion so the same index can be removed from
                    // mediaList and itemHeights.
                    int pos = mediaList.indexOf(selectedItems.get(0));
                    IntentSender intentSender = MediaStoreHelper.deleteMedia(getApplicationContext(), selectedItems.get(0));

                    if (intentSender == null) {
                        try {
                            // The URI is saved before removal so it can still be handed to
                            // MediaScanNotifier afterwards.
                            String media = mediaList.get(pos).getUri();

                            mediaList.remove(pos);
                            itemHeights.remove(pos);
                            adapter.notifyItemRemoved(pos);
                            adapter.notifyItemRangeChanged(pos, mediaList.size());

                            selectedItems.clear();
                            Toast.makeText(getApplicationContext(), "Files deleted successfully", Toast.LENGTH_SHORT).show();
                            if (deleteButton.getVisibility() == View.VISIBLE) {
                                deleteButton.setVisibility(View.GONE);
                            }
                            deleteButton.clearAnimation();
                            deleteButton.setVisibility(View.GONE);
                            deleteCountView.setVisibility(View.GONE);
                            cancelImageView.setVisibility(View.GONE);
                            creationsTitle.setVisibility(View.VISIBLE);
                            backButton.setVisibility(View.VISIBLE);
                            selectionMode = false;

                            if (mediaList.size() == 0) {
                                noImageView.setVisibility(View.VISIBLE);
                            }

                            new MediaScanNotifier(getApplicationContext(), media);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        startIntentSenderForResult(intentSender, 40046, null, 0, 0, 0, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (selectedItems.size() > 1) {
                try {
                    // request one system confirmation for all selected items
                    if (VersionUtils.isAboveQ()) {
                        // One system confirmation covers every selected item. Nothing is removed
                        // here; onActivityResult with 40047 does that after RESULT_OK. A null
                        // sender launches nothing.
                        IntentSender allDeleteIntentSender = MediaStoreHelper.createDeleteRequest(activityRef.get(), selectedItems);
                        if (allDeleteIntentSender != null) {
                            startIntentSenderForResult(allDeleteIntentSender, 40047, null, 0, 0, 0, null);
                        }
                    } else {
                        // Items are deleted one at a time; an item whose call returns a non-null
                        // sender is not removed from the grid here.
                        for (int i = 0; i < selectedItems.size(); i++) {
                            // The position is looked up per item after the earlier removals, so
                            // shifted indices still point at the right entry.
                            int pos = mediaList.indexOf(selectedItems.get(i));

                            IntentSender intentSender = MediaStoreHelper.deleteMedia(activityRef.get(), selectedItems.get(i));
                            if (intentSender == null) {
                                String media = mediaList.get(pos).getUri();
                                mediaList.remove(pos);
                                itemHeights.remove(pos);
                                adapter.notifyItemRemoved(pos);
                                adapter.notifyItemRangeChanged(pos, mediaList.size());
                                new MediaScanNotifier(getApplicationContext(), media);
                            }
                        }
                        selectedItems.clear();
                        Toast.makeText(getApplicationContext(), "Files deleted successfully", Toast.LENGTH_SHORT).show();
                        selectionMode = false;
                        if (deleteButton.getVisibility() == View.VISIBLE) {
                            deleteButton.setVisibility(View.GONE);
                        }
                        deleteButton.clearAnimation();
                        deleteButton.setVisibility(View.GONE);
                        deleteCountView.setVisibility(View.GONE);
                        cancelImageView.setVisibility(View.GONE);
                        creationsTitle.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.VISIBLE);
                        if (mediaList.size() == 0) {
                            noImageView.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mediaList.size() == 0) {
                noImageView.setVisibility(View.VISIBLE);
            }
            // After either branch, the dialog closes 100 ms later through the helper that checks
            // for null.
            new Handler().postDelayed(this::dismissDeleteDialog, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No button; closes the dialog and leaves selection mode and the selected items unchanged.
     */
    private void cancelDelete(View view) {
        try {
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes the toolbar back icon through onBackPressed.
     */
    private void onBackButtonClicked(View view) {
        try {
            onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the confirmation only if it is not already showing, and stops any animation on the
     * delete button.
     */
    private void showDeleteDialog(View view) {
        try {
            if (!deleteDialog.isShowing())
                deleteDialog.show();
            deleteButton.clearAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves selection mode. It restores the title bar, then asks the adapter to rebind each
     * selected cell before clearing selectedItems. The lookups need the items still present; by
     * the time the rebinds run, the items are deselected, so their check marks hide.
     */
    private void resetSelectionUi() {
        deleteButton.setVisibility(View.GONE);
        deleteCountView.setVisibility(View.GONE);
        cancelImageView.setVisibility(View.GONE);
        creationsTitle.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);

        for (Media media : selectedItems) {
            int pos = mediaList.indexOf(media);
            adapter.notifyItemChanged(pos);
        }

        selectedItems.clear();
        selectionMode = false;
        cancelImageView.clearAnimation();
    }

    private void onCancelSelectionClicked(View view) {
        try {
            // The reset waits 250 ms after the tap.
            new Handler().postDelayed(this::resetSelectionUi, 250);
        } catch (Exception e1) {
            try {
                e1.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Reads the banner size from the app's ad manager. With a size, it fixes the container height
     * to the banner's pixel height, builds the AdView and loads a request; BannerAdListener
     * attaches the view once loaded. A null size hides the container.
     */
    private void loadBannerAd() {

        AdSize adSize = CaptureScreenApplication.getInstance().getAdManager().getBannerSize();

        if (adSize != null) {
            // The cast requires the container's parent to be a ConstraintLayout.
            ConstraintLayout.LayoutParams bannerLayoutParams =
                    (ConstraintLayout.LayoutParams) adContainer.getLayoutParams();

            bannerLayoutParams.height =
                    adSize.getHeightInPixels(getApplicationContext());

            adContainer.setLayoutParams(bannerLayoutParams);

            // adView must be assigned before BannerAdListener is created, because that constructor
            // copies adView and adContainer from this activity.
            adView = new AdView(getApplicationContext());

            adView.setAdUnitId(getString(R.string.banner_id));
            adView.setAdSize(adSize);
            adView.setAdListener(new BannerAdListener(this));

            AdRequest adRequest =
                    new AdRequest.Builder()
                            .build();

            adView.loadAd(adRequest);
        } else {
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Finishes three flows by request code, each only on RESULT_OK. 12345 is the share screen
     * started from onItemClick; 40046 and 40047 are the single-item and batch system confirmations
     * launched by confirmDelete.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 12345 && resultCode == RESULT_OK) {
                if (data.getExtras() != null) {
                    // Removal runs 250 ms later on the main thread; removeDeletedItems shows the
                    // empty-state image itself if the list ends empty.
                    new Handler().postDelayed(() -> removeDeletedItems(data), 250);
                }

                if (adapter.getItemCount() == 0) {
                    noImageView.setVisibility(View.VISIBLE);
                }
            } else if (requestCode == 40046 && resultCode == RESULT_OK) {
                // With the user's permission granted, deleteMedia is called again for the same
                // first selected item, and only a null result updates the grid.
                IntentSender intentSender = MediaStoreHelper.deleteMedia(getApplicationContext(), selectedItems.get(0));
                if (intentSender == null) {
                    try {
                        int pos = mediaList.indexOf(selectedItems.get(0));
                        mediaList.remove(pos);
                        itemHeights.remove(pos);
                        adapter.notifyItemRemoved(pos);
                        adapter.notifyItemRangeChanged(pos, mediaList.size());

                        selectedItems.clear();
                        Toast.makeText(getApplicationContext(), "Files deleted successfully", Toast.LENGTH_SHORT).show();
                        selectionMode = false;
                        if (deleteButton.getVisibility() == View.VISIBLE) {
                            deleteButton.setVisibility(View.GONE);
                        }
                        deleteButton.clearAnimation();
                        deleteButton.setVisibility(View.GONE);
                        deleteCountView.setVisibility(View.GONE);
                        cancelImageView.setVisibility(View.GONE);
                        creationsTitle.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.VISIBLE);
                        if (mediaList.size() == 0) {
                            noImageView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == 40047 && resultCode == RESULT_OK) {
                // Each selected item is removed from both lists, with its position looked up again
                // after every removal.
                for (int i = 0; i < selectedItems.size(); i++) {
                    int pos = mediaList.indexOf(selectedItems.get(i));
                    mediaList.remove(pos);
                    itemHeights.remove(pos);
                    adapter.notifyItemRemoved(pos);
                    adapter.notifyItemRangeChanged(pos, mediaList.size());
                }
                selectedItems.clear();
                Toast.makeText(getApplicationContext(), "Files deleted successfully", Toast.LENGTH_SHORT).show();
                selectionMode = false;
                if (deleteButton.getVisibility() == View.VISIBLE) {
                    deleteButton.setVisibility(View.GONE);
                }
                deleteButton.clearAnimation();
                deleteButton.setVisibility(View.GONE);
                deleteCountView.setVisibility(View.GONE);
                cancelImageView.setVisibility(View.GONE);
                creationsTitle.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                if (mediaList.size() == 0) {
                    noImageView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In selection mode, back clears the selection and restores the title bar instead of leaving;
     * rebinds of the selected cells are requested before the clear so their check marks hide.
     * Otherwise back behaves normally.
     */
    @Override
    public void onBackPressed() {
        try {
            if (selectionMode) {
                try {
                    for (Media media : selectedItems) {
                        int pos = mediaList.indexOf(media);
                        adapter.notifyItemChanged(pos);
                    }

                    selectedItems.clear();
                    selectionMode = false;
                    deleteButton.clearAnimation();
                    deleteCountView.setVisibility(View.GONE);
                    cancelImageView.setVisibility(View.GONE);
                    creationsTitle.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.GONE);
                    if (deleteButton.getVisibility() == View.VISIBLE) {
                        deleteButton.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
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

        setContentView(R.layout.creation_display);
        try {
            // The banner shows only when the launching intent's extras set showBannerAd to true;
            // no extras means no banner.
            boolean showBannerAd = false;

            Bundle bundle =
                    getIntent().getExtras();

            if (bundle != null) {

                showBannerAd =
                        bundle.getBoolean(
                                "showBannerAd", false);

            }

            // Initialize weak reference to this activity
            activityRef = new WeakReference<>(this);

            noImageView = findViewById(R.id.noImage);
            progressBar = findViewById(R.id.progress_bar);
            deleteButton = findViewById(R.id.delete_button);
            cancelImageView = findViewById(R.id.cancel_image_view);
            creationsTitle = findViewById(R.id.text_creation);
            creationsTitle.setText(R.string.my_creations);
            deleteCountView = findViewById(R.id.delete_count);
            backButton = findViewById(R.id.back);
            recyclerView = findViewById(R.id.grid_view);

            // Calculate item width for a 2-column grid
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Two equal columns with no spacing subtracted, so a 1080 px wide screen gives 540. It
            // must be set before loadCreations, because the load reads it.
            itemWidth = displayMetrics.widthPixels / 2;

            // load the creations
            loadCreations();

            // Built once here and later only shown or dismissed, so every handler that touches
            // deleteDialog relies on this having run.
            deleteDialog = new Dialog(activityRef.get());
            deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflating the custom dialog view
            @SuppressLint("InflateParams") View view = li.inflate(R.layout.delete_conformation_dialog, null);
            // Set the content view
            deleteDialog.setContentView(view);
            deleteDialog.setCancelable(true);
            // Set a transparent background for the dialog window
            Objects.requireNonNull(deleteDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Set the gravity to center
            deleteDialog.getWindow().setGravity(Gravity.CENTER);
            // Initialize the "Yes" and "No" buttons
            Button yes = view.findViewById(R.id.yes);
            Button no = view.findViewById(R.id.no);

            AppCompatImageView closeDialogImageView = view.findViewById(R.id.cancel_conformationDialog);

            // Set a click listener for the dialog's cancel ImageView
            closeDialogImageView.setOnClickListener(this::dismissDialogOnCancel);

            // Set a click listener for the "Yes" button
            yes.setOnClickListener(this::confirmDelete);

            // Set a click listener for the "No" button
            no.setOnClickListener(this::cancelDelete);

            // Set a click listener for the back button
            backButton.setOnClickListener(this::onBackButtonClicked);

            // Set a click listener for the delete button
            deleteButton.setOnClickListener(this::showDeleteDialog);

            // Set a click listener for the selection cancellation button
            cancelImageView.setOnClickListener(this::onCancelSelectionClicked);

            // Found after loadCreations, but used only by the posted loadBannerAd or the else
            // branch, both after this assignment.
            adContainer = findViewById(R.id.ad_view_container);

            if (showBannerAd) {
                // Posting runs loadBannerAd later on the main thread instead of inside onCreate.
                adContainer.post(
                        this::loadBannerAd);
            } else {
                adContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds the activity's media list, held as mediaItems, to cards sized from itemWidth and
     * itemHeights, and routes taps and long presses into the activity's selection state.
     */
    private class CreationsAdapter extends RecyclerView.Adapter<CreationsAdapter.CreationViewHolder> {
        private final ArrayList<Media> mediaItems;

        CreationsAdapter(ArrayList<Media> mediaItems) {
            this.mediaItems = mediaItems;
        }

        /**
         * Ignores clicks whose holder has no valid position. Outside selection mode it opens
         * MyShareActivity with the tapped Media, the whole list and a 1-based position, for
         * request code 12345. In selection mode it toggles the item, updates the counter and
         * rebinds the cell.
         */
        private void onItemClick(CreationViewHolder viewHolder, View view) {
            try {
                if (viewHolder.getAdapterPosition() > RecyclerView.NO_POSITION && viewHolder.getAdapterPosition() < mediaItems.size()) {
                    try {
                        if (!selectionMode) {
                            selectedItems.clear();
                            Intent intent = new Intent(getApplicationContext(), MyShareActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("media_object", mediaItems.get(viewHolder.getAdapterPosition()));
                            bundle.putParcelableArrayList("media_object_paths", mediaItems);
                            intent.putExtra("isFrom", false);
                            // The position is sent 1-based: the third cell sends 3.
                            intent.putExtra("position", viewHolder.getAdapterPosition() + 1);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 12345);
                        } else {
                            if (selectedItems.contains(mediaItems.get(viewHolder.getAdapterPosition()))) {
                                selectedItems.remove(mediaItems.get(viewHolder.getAdapterPosition()));
                            } else {
                                selectedItems.add(mediaItems.get(viewHolder.getAdapterPosition()));
                            }
                            deleteCountView.setText(String.valueOf(selectedItems.size()));
                            notifyItemChanged(viewHolder.getAdapterPosition());
                            // Deselecting the last item ends selection mode; the title bar is
                            // restored only if the delete button was showing.
                            if (selectedItems.size() == 0) {
                                deleteButton.clearAnimation();
                                selectionMode = false;
                                if (deleteButton.getVisibility() == View.VISIBLE) {
                                    deleteButton.setVisibility(View.GONE);
                                    deleteCountView.setVisibility(View.GONE);
                                    cancelImageView.setVisibility(View.GONE);
                                    creationsTitle.setVisibility(View.VISIBLE);
                                    backButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Starts or extends selection mode, toggles the pressed item and shows the delete controls
         * with the current count. It returns true on every path, which consumes the long press so
         * no click follows.
         */
        private boolean onItemLongClick(CreationViewHolder viewHolder, View view) {
            try {
                if (viewHolder.getAdapterPosition() > RecyclerView.NO_POSITION && viewHolder.getAdapterPosition() < mediaItems.size()) {
                    try {
                        selectionMode = true;
                        if (!selectedItems.contains(mediaItems.get(viewHolder.getAdapterPosition()))) {
                            selectedItems.add(mediaItems.get(viewHolder.getAdapterPosition()));
                        } else {
                            selectedItems.remove(mediaItems.get(viewHolder.getAdapterPosition()));
                        }
                        if (deleteButton.getVisibility() != View.VISIBLE) {
                            deleteButton.setVisibility(View.VISIBLE);
                        }
                        deleteCountView.setVisibility(View.VISIBLE);
                        cancelImageView.setVisibility(View.VISIBLE);
                        creationsTitle.setVisibility(View.GONE);
                        backButton.setVisibility(View.GONE);
                        deleteCountView.setText(String.valueOf(selectedItems.size()));
                        notifyItemChanged(viewHolder.getAdapterPosition());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Uses the holder's adapter position rather than the position argument. It loads the image
         * with a white placeholder, sizes the card to itemWidth by the matching itemHeights entry,
         * and shows the check mark only for selected items. Listeners are set again on every bind
         * and capture the holder, so they read its position at click time.
         */
        @SuppressLint("ResourceType")
        @Override
        public void onBindViewHolder(@NonNull final CreationViewHolder holder, int position) {
            try {
                ImageLoader.with(getApplicationContext()).load(Uri.parse(mediaItems.get(holder.getAdapterPosition()).getUri())).placeholder(getApplicationContext().getResources().getColor(R.color.White)).into(holder.imageView);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.cardView.getLayoutParams();

                layoutParams.width = itemWidth;
                layoutParams.height = itemHeights.get(holder.getAdapterPosition());
                holder.cardView.setLayoutParams(layoutParams);
                holder.cardView.setOnClickListener(view -> onItemClick(holder, view));

                holder.cardView.setOnLongClickListener(view -> onItemLongClick(holder, view));

                if (selectedItems.contains(mediaItems.get(holder.getAdapterPosition()))) {
                    holder.doneImageView.setVisibility(View.VISIBLE);
                } else {
                    holder.doneImageView.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public CreationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.aspect_ratio_adapter, viewGroup, false);
            return new CreationViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return mediaItems.size();
        }

        /**
         * Keeps the image, check-mark and card views found in aspect_ratio_adapter.
         */
        class CreationViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private ImageView doneImageView;
            private CardView cardView;

            CreationViewHolder(View itemView) {
                super(itemView);
                try {
                    imageView = itemView.findViewById(R.id.creation_imageView);
                    doneImageView = itemView.findViewById(R.id.done_image_view);
                    cardView = itemView.findViewById(R.id.creations_card_view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Disposes the load first so a pending onComplete cannot run, then detaches the banner, clears
     * the weak reference and destroys the AdView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            disposables.dispose();
            if (adContainer != null) {
                adContainer.removeAllViews();
            }
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Feeds a RecyclerView in one of two modes, chosen by the list type. In the all-apps mode it shows
 * name, icon and checkbox from parallel lists indexed by position; a tap flips the checkbox, shows
 * a brief toast and reports the package to the hosting context as an AppSelectionListener. In the
 * selected-apps mode it reads each package's label and icon through AppInfoRepository; if
 * launching is enabled, a tap notifies the context as an AppOpenListener and starts the package's
 * launch intent. Each constructor fills only its own mode's fields, so the list type must match
 * the constructor used.
 */
package ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.screen.shot.capture.AppConfig;
import com.ralrodor.screen.shot.capture.R;

import java.util.ArrayList;

import apps.AppInfo;
import apps.AppInfoRepository;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    /**
     * In the all-apps mode, appInfos, appNames, icons and packageNames are all read at the same
     * position. They must therefore share one order and hold at least as many entries as appInfos.
     */
    private ArrayList<AppInfo> appInfos;
    /**
     * selectedPackages backs the selected-apps mode. installedPackages is the list that checkbox
     * states are derived from. packageNames holds the package for each position in the all-apps
     * mode.
     */
    private ArrayList<String> selectedPackages,installedPackages,packageNames;
    private AppConfig.AppListType listType;
    private Context context;
    private DisplayMetrics displayMetrics;
    private ArrayList<String> appNames;
    private ArrayList<Drawable> icons;
    private boolean launchEnabled;

    /**
     * Constructor for the all-apps mode. selectedPackages stays null, so this constructor goes
     * with ALL_APPS_LIST only. An exception during setup, such as from a null context, is printed
     * and leaves the later fields unset.
     */
    public AppListAdapter(Context context,
                          ArrayList<AppInfo> appInfos,
                          AppConfig.AppListType listType,
                          ArrayList<String> installedPkgs,
                          ArrayList<String> appNames,
                          ArrayList<Drawable> icons,
                          ArrayList<String> selectedAppPkgs) {
        try {
            this.context = context;
            this.appInfos = appInfos;
            this.listType = listType;
            this.installedPackages = installedPkgs;
            this.displayMetrics = context.getResources().getDisplayMetrics();
            this.appNames = appNames;
            this.icons = icons;
            this.packageNames = selectedAppPkgs;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Constructor for the selected-apps mode. launchAppEnabled decides whether a tap on a row does
     * anything at all.
     */
    public AppListAdapter(Context context,
                          AppConfig.AppListType listType,
                          final ArrayList<String> selectedPackages,
                          boolean launchAppEnabled) {
        try {
            this.context = context;
            this.selectedPackages = selectedPackages;
            this.listType = listType;
            this.launchEnabled = launchAppEnabled;
            this.displayMetrics = context.getResources().getDisplayMetrics();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout follows the adapter-wide list type rather than viewType, so every row in one
        // adapter uses the same layout.
        int layoutRes=0;
        if (listType == AppConfig.AppListType.ALL_APPS_LIST) {
            layoutRes = R.layout.apps_recycler_adapter_item;
        } else if (listType == AppConfig.AppListType.SELTD_APPS_LIST) {
            layoutRes = R.layout.seltd_apps_recycl_adapter_item;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        try {
            if (listType == AppConfig.AppListType.ALL_APPS_LIST) {
                final AppInfo appInfo = appInfos.get(position);
                holder.appIcon.setImageDrawable(icons.get(position));
                holder.appName.setText(appNames.get(position));
                // The checked state is recomputed on every bind from whether this position's
                // package appears in installedPackages. A rebound row therefore shows that list's
                // contents.
                appInfo.setSelected(isInstalled(packageNames.get(position)));
                // The checkbox ignores direct taps. The whole card takes the click, so only
                // toggleSelection changes the state.
                holder.checkBox.setClickable(false);
                holder.cardView.setOnClickListener(view -> toggleSelection(holder, position, appInfo, view));
                holder.checkBox.setChecked(appInfo.isSelected());
            } else if (listType == AppConfig.AppListType.SELTD_APPS_LIST) {
                try {
                    final String appPackageName = selectedPackages.get(position);
                    // Label and icon are looked up on each bind through a new repository instance.
                    // A failure for one package is printed and leaves that row's views as they
                    // were.
                    AppInfoRepository appInfoRepository = new AppInfoRepository(context);
                    String appName = appInfoRepository.getAppLabel(appPackageName);
                    Drawable appIcon = appInfoRepository.getAppIcon(appPackageName);
                    // Each card is 17.5% of the screen height. On a 2000-pixel-tall display that
                    // is (int)(2000 * 0.175) = 350 pixels.
                    holder.seltdCard.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            (int) (displayMetrics.heightPixels * 0.175f)));
                    holder.seltdIcon.setImageDrawable(appIcon);
                    holder.seltdName.setText(appName);
                    holder.seltdCard.setOnClickListener(v -> openApp(appPackageName, v));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toggleSelection(final AppViewHolder holder, int position, final AppInfo appInfo, View v) {
        try {
            // The checkbox's current state decides the direction: checked means remove and
            // unchecked means add. In both branches the view and the AppInfo flag are updated
            // before the context is notified.
            if (holder.checkBox.isChecked()) {
                try {
                    String appName = appNames.get(position);
                    holder.checkBox.setChecked(false);
                    // The context must implement AppSelectionListener. Otherwise the cast below
                    // throws ClassCastException, which is caught and printed after the checkbox
                    // and flag have already changed.
                    appInfo.setSelected(false);
                    ((AppSelectionListener) context)
                            .onSelectionChanged(appInfo.getPackageName(),
                                    45);

                    final Toast toast = Toast.makeText(context, appName + " removed from Favourite Apps", Toast.LENGTH_SHORT);
                    toast.show();
                    // The toast is cancelled after 1000 ms through a Handler bound to the current
                    // thread's looper, which ends it before its normal short duration.
                    new Handler().postDelayed(() -> dismissRemovedToast(toast), 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    String appName = appNames.get(position);
                    holder.checkBox.setChecked(true);
                    // This mirrors the removal branch with the opposite state and a different
                    // status value passed to the listener.
                    appInfo.setSelected(true);
                    ((AppSelectionListener) context)
                            .onSelectionChanged(appInfo.getPackageName(),
                                    47);

                    final Toast toast = Toast.makeText(context, appName + " added to Favourite Apps", Toast.LENGTH_SHORT);
                    toast.show();
                    new Handler().postDelayed(() -> dismissAddedToast(toast), 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openApp(String appPackageName, View view) {
        try {
            // With launching disabled, a tap is ignored. Otherwise the context, which must
            // implement AppOpenListener, is notified before the launch is attempted.
            if (launchEnabled) {
                ((AppOpenListener) context).onAppOpen(50);
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);

                // getLaunchIntentForPackage returns null for a package that has no launch entry or
                // is not installed, and the user then sees an error toast.
                if (intent != null) {
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, appPackageName + " Error, Please Try Again.", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void dismissAddedToast(Toast toast) {
        try {
            toast.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void dismissRemovedToast(Toast toast) {
        try {
            toast.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the list that backs the current mode. Any other list type shows no
        // rows.
        if (listType == AppConfig.AppListType.ALL_APPS_LIST) {
            return appInfos.size();
        } else if (listType == AppConfig.AppListType.SELTD_APPS_LIST) {
            return selectedPackages.size();
        } else {
            return 0;
        }
    }

    /**
     * This is an inner class so it can read the adapter's listType. Only the current mode's views
     * are looked up, and the other mode's fields stay null.
     */
    class AppViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout cardView;
        private ImageView appIcon;
        private ImageView seltdIcon;
        private CheckBox checkBox;
        private TextView appName;
        private LinearLayout seltdCard;
        private TextView seltdName;

        AppViewHolder(View itemView) {
            super(itemView);
            try {
                if (listType == AppConfig.AppListType.ALL_APPS_LIST) {
                    this.cardView = itemView.findViewById(R.id.app_card_view);
                    this.appIcon = itemView.findViewById(R.id.app_icon_img_view);
                    this.appName = itemView.findViewById(R.id.app_name_tv);
                    this.checkBox = itemView.findViewById(R.id.app_selected_check_box);
                } else if (listType == AppConfig.AppListType.SELTD_APPS_LIST) {
                    this.seltdCard = itemView.findViewById(R.id.select_id_apps_card_view);
                    this.seltdIcon = itemView.findViewById(R.id.select_app_icon_img_view);
                    this.seltdName = itemView.findViewById(R.id.select_app_name_tv);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface AppSelectionListener {
        void onSelectionChanged(String pkgName, int status);
    }

    public interface AppOpenListener {
        void onAppOpen(int openType);
    }

    /**
     * Linear scan by string equality. A null installedPackages list means no package counts as
     * installed.
     */
    private boolean isInstalled(String packageName) {
        if (installedPackages != null) {
            for (String pName : installedPackages) {
                if (pName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }
}

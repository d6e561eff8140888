/*
 * Pairs a package name, fixed at construction, with a selected flag that starts false and can be
 * changed later through setSelected.
 */
package apps;

/**
 * One installed app in the picker: its package and whether it is among the favourites.
 */
public class AppInfo {
    private final String packageName;
    private boolean selected;

    public AppInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

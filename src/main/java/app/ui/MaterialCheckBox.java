/*
 * Checkbox that can tint itself with a four-state ColorStateList built from three theme colors.
 * The constructor reads attribute k_2.F1, if present, and passes it through c_2.c. It also stores
 * boolean k_2.G1 in useMaterialThemeColors. When the view is attached with that flag set and c_2.b
 * returns null, setUseMaterialThemeColors(true) passes the theme list to c_2.c.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.r_2;

import l3.b_2;
import l3.j_2;
import l3.k_2;

import x3.c_2;

public class MaterialCheckBox extends r_2 {

    private static final int defaultStyle = j_2.j;
    /**
     * The rows are enabled-checked, enabled-unchecked, disabled-checked and disabled-unchecked.
     * ColorStateList uses the first row that matches the view's state, and the color array built
     * in getMaterialThemeColorsTintList follows the same order.
     */
    private static final int[][] stateLists;

    private ColorStateList themeTintList;
    private boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, b_2.v);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // The context given to super is the one b4.a_2.c returns for the given context and styles,
        // so getContext() below returns that one rather than the argument.
        super(b4.a_2.c(context, attrs, defStyleAttr, defaultStyle), attrs, defStyleAttr);

        // Use the themed context created for the superclass
        context = getContext();

        // Load attributes
        TypedArray a = com.google.android.material.internal.j_2.h(context, attrs, k_2.E1, defStyleAttr, defaultStyle);

        if (a.hasValue(k_2.F1)) {
            int i = k_2.F1;
            androidx.core.widget.c_2.c(this, c_2.a(context, a, i));
        }

        // The flag is only stored here; the theme list is applied later in onAttachedToWindow.
        useMaterialThemeColors = a.getBoolean(k_2.G1, false);

        // A TypedArray must be recycled once read, and it is not used after this point.
        a.recycle();
    }

    static {
        stateLists = new int[][]{
                new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
                new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
                new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
        };
    }

    /**
     * Built on the first call and cached in themeTintList, so later calls return the same list
     * without reading the theme again.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (themeTintList == null) {
            int checkedColorPrimary = r3.a_2.c(this, b_2.f);
            int colorOnSurface = r3.a_2.c(this, b_2.h);
            int colorSurface = r3.a_2.c(this, b_2.k);
            int[] checkboxColorsList = new int[stateLists.length];
            // Color for checked state
            checkboxColorsList[0] = r3.a_2.f(colorSurface, checkedColorPrimary, 1f);
            // Color for unchecked state
            checkboxColorsList[1] = r3.a_2.f(colorSurface, colorOnSurface, 0.54f);
            // Colors for disabled states
            checkboxColorsList[2] = r3.a_2.f(colorSurface, colorOnSurface, 0.38f);
            checkboxColorsList[3] = r3.a_2.f(colorSurface, colorOnSurface, 0.38f);
            // Colors pair with stateLists rows by index. Both disabled entries use the same blend,
            // so a disabled box is tinted the same whether it is checked or not.
            themeTintList = new ColorStateList(stateLists, checkboxColorsList);
        }
        return themeTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (useMaterialThemeColors && androidx.core.widget.c_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Passing false sends null to c_2.c instead of keeping the cached list. Passing true reuses
     * the list that getMaterialThemeColorsTintList cached.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        androidx.core.widget.c_2.c(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }
}

/*
 * Picks a color scheme for an item by hashing a key into a fixed palette of thirteen groups, so
 * the same key maps to the same group on every call. The static block fills the palette once when
 * the class loads, and getGroup indexes it by the key's hash.
 */
package co.calvitro.objects;

import co.calvitro.R;

import java.util.ArrayList;

public class MaterialColorGroup {

    /**
     * All four fields hold color resource IDs, not color values, so callers must resolve them
     * through Resources.
     */
    public final int statusbar;
    public final int actionbar;
    public final int textbackground;
    public final int textcolor;

    /**
     * The parameter order (textcolor before textbackground) differs from the field order, so
     * arguments must follow the signature.
     */
    private MaterialColorGroup(int statusbar, int actionbar, int textcolor, int textbackground) {
        this.statusbar = statusbar;
        this.actionbar = actionbar;
        this.textbackground = textbackground;
        this.textcolor = textcolor;
    }

    private static ArrayList<MaterialColorGroup> groups = new ArrayList<>();

    public static MaterialColorGroup getGroup(Object key) {
        // The absolute hash modulo the palette size picks the group; e.g. a hash of 27 gives 27 %
        // 13 = 1, the cyan group. A null key throws.
        return groups.get(Math.abs(key.hashCode()) % groups.size());
    }

    static {
        // In each group the status bar uses the 700 shade, the action bar and text background use
        // the 500 shade, and the text is white.
        groups.add(new MaterialColorGroup(R.color.red_700, R.color.red_500, R.color.white, R.color.red_500));
        groups.add(new MaterialColorGroup(R.color.cyan_700, R.color.cyan_500, R.color.white, R.color.cyan_500));
        groups.add(new MaterialColorGroup(R.color.indigo_700, R.color.indigo_500, R.color.white, R.color.indigo_500));
        groups.add(new MaterialColorGroup(R.color.orange_700, R.color.orange_500, R.color.white, R.color.orange_500));
        groups.add(new MaterialColorGroup(R.color.green_700, R.color.green_500, R.color.white, R.color.green_500));
        groups.add(new MaterialColorGroup(R.color.purple_700, R.color.purple_500, R.color.white, R.color.purple_500));
        groups.add(new MaterialColorGroup(R.color.deep_orange_700, R.color.deep_orange_500, R.color.white, R.color.deep_orange_500));
        groups.add(new MaterialColorGroup(R.color.teal_700, R.color.teal_500, R.color.white, R.color.teal_500));
        groups.add(new MaterialColorGroup(R.color.pink_700, R.color.pink_500, R.color.white, R.color.pink_500));
        groups.add(new MaterialColorGroup(R.color.brown_700, R.color.brown_500, R.color.white, R.color.brown_500));
        groups.add(new MaterialColorGroup(R.color.blue_grey_700, R.color.blue_grey_500, R.color.white, R.color.blue_grey_500));
        groups.add(new MaterialColorGroup(R.color.deep_purple_700, R.color.deep_purple_500, R.color.white, R.color.deep_purple_500));
        groups.add(new MaterialColorGroup(R.color.grey_700, R.color.grey_500, R.color.white, R.color.grey_500));
    }
}

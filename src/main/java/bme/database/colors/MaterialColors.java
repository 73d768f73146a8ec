/*
 * Holds a fixed table of 19 colors indexed by id. getColors builds a run of shades from one table
 * entry, lighter or darker depending on the theme read from BZAppColors.THEME.
 */
package bme.database.colors;

import android.graphics.Color;

import bme.ui.menu.MenuView;
import bme.ui.view.BZAppColors;

public class MaterialColors {
    public static final int[] COLORS = new int[19];

    static {
        COLORS[0] = Color.rgb(244, 67, 54);
        COLORS[1] = Color.rgb(103, 58, 183);
        COLORS[2] = Color.rgb(3, 169, 244);
        COLORS[3] = Color.rgb(76, 175, 80);
        COLORS[4] = Color.rgb(255, 235, 59);
        COLORS[5] = Color.rgb(255, 87, 34);
        COLORS[6] = Color.rgb(96, 125, 139);
        COLORS[7] = Color.rgb(233, 30, 99);
        COLORS[8] = Color.rgb(63, 81, 181);
        COLORS[9] = Color.rgb(0, 188, 212);
        COLORS[10] = Color.rgb(139, 195, 74);
        COLORS[11] = Color.rgb(255, 193, 7);
        COLORS[12] = Color.rgb(121, 85, 72);
        COLORS[13] = Color.rgb(156, 39, 176);
        COLORS[14] = Color.rgb(33, 150, 243);
        COLORS[15] = Color.rgb(0, 150, 136);
        COLORS[16] = Color.rgb(205, 220, 57);
        COLORS[17] = Color.rgb(255, 193, 7);
        COLORS[18] = Color.rgb(158, 158, 158);
    }

    /**
     * Ids of 19 and above wrap by modulo, e.g. 20 % 19 = 1; smaller ids index directly, so a
     * negative id throws ArrayIndexOutOfBoundsException.
     */
    public static int getColor(long id) {
        return COLORS[(int) (id >= COLORS.length ? id % COLORS.length : id)];
    }

    /**
     * Index 0 holds the base color and index i uses step 0.2*i. For count 3, the light theme asks
     * for lighter amounts 0.2 and 0.4, and any other theme asks for darker factors 0.8 and 0.6. A
     * count of 0 gives an empty array.
     */
    public static int[] getColors(long id, int count) {
        int baseColor = getColor(id);
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                switch (BZAppColors.THEME) {
                    case MenuView.THEME_LIGHT:
                        colors[i] = BZAppColors.getLighterColor(baseColor, 0.2f * i);
                        break;
                    // Any theme other than THEME_LIGHT falls through into the dark branch.
                    default:
                    case MenuView.THEME_DARK: {
                        colors[i] = BZAppColors.getDarkerColor(baseColor, 1 - 0.2f * i);
                        break;
                    }
                }
            }else{
                colors[i] = baseColor;
            }
        }
        return colors;
    }
}

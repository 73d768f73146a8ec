/*
 * Holds 11 colors and maps an id onto them by wrapping around the table length, e.g. id 13 gives
 * slot 13 % 11 = 2.
 */
package bme.database.colors;

import android.graphics.Color;

public class SeriesReadableColors {
    public static final int[] COLORS = new int[11];

    static {
        COLORS[0] = Color.rgb(41, 95, 153);
        COLORS[1] = Color.rgb(255, 127, 000);
        COLORS[2] = Color.rgb(127, 0, 127);
        COLORS[3] = Color.rgb(0, 168, 51);
        COLORS[4] = Color.rgb(183, 201, 221);
        COLORS[5] = Color.rgb(119, 58, 0);
        COLORS[6] = Color.rgb(112, 148, 187);
        COLORS[7] = Color.rgb(187, 192, 000);
        COLORS[8] = Color.rgb(27, 119, 119);
        COLORS[9] = Color.rgb(255, 85, 00);
        COLORS[10] = Color.rgb(170, 226, 17);

    }

    /**
     * Ids below 11 index directly, so a negative id throws ArrayIndexOutOfBoundsException.
     */
    public static int getColor(long id) {
        return COLORS[(int) (id >= COLORS.length ? id % COLORS.length : id)];
    }
}

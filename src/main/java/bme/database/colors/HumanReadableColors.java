/*
 * Derives an HSV color from an id; only the hue is fixed by the id, while saturation and
 * brightness are random on every call.
 */
package bme.database.colors;

import android.graphics.Color;

import java.util.Random;

public class HumanReadableColors {
    public static int getColor(long id) {
        Random random = new Random();
        // id 3 gives 3*16 + 180 = 228; odd ids are shifted by half the hue circle.
        float hue = id * 16 + (id%2) * 180;
        if (hue > 360){
            hue = hue % 360;
        }
        float saturation = random.nextFloat() * 0.2f + .5f;
        float value = random.nextFloat() * 0.1f + .8f;
        return Color.HSVToColor(new float[]{hue, saturation, value});
    }
}

package bme.utils.android;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BZStringResource {

    private static final Pattern RESOURCE_REFERENCE = Pattern.compile("@string/([A-Za-z0-9_]+)");

    /**
     * Replaces each "@string/name" in the text with that string resource, so texts may quote
     * other strings of the app. A name without such a resource is left as it is.
     */
    public static String replaceResourceStrings(Context context, String text) {
        if (text == null) return null;
        Matcher matcher = RESOURCE_REFERENCE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String replacement = matcher.group();
            try {
                int id = R.string.class.getField(matcher.group(1)).getInt(null);
                replacement = context.getString(id);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // unknown name: the reference stays in the text
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}

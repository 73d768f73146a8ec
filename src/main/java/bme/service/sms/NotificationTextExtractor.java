/*
 * Collects the visible text of an Android Notification and returns it as one string. When extras
 * exist (API 19 and up), getText reads the standard extras fields and the ticker. Without extras
 * it uses the ticker plus texts found by inflating the notification's RemoteViews and walking
 * their TextViews. In both branches the view texts are appended to the caller's texts list.
 * getMaximalText then removes duplicates and any text contained in another, and joins the rest
 * with " >> ".
 */
package bme.service.sms;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;

public class NotificationTextExtractor {
    public static String getText(Context context, Notification notification,
                                 ArrayList<String> texts){
        // Below API 19, extras stays null, which sends control to the branch that uses only the
        // ticker and views.
        Bundle extras = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            extras = notification.extras;
        }

        ArrayList<String> allTexts = new ArrayList<>();

        if (extras != null) {
            // In this branch the view texts fill the caller's list, while the returned string is
            // built only from allTexts.
            addToTexts(context, texts, notification.contentView);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                addToTexts(context, texts, notification.bigContentView);
            }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                addToTexts(context, texts, notification.headsUpContentView);
            }

            if (allTexts.size() == 0) {
                // Fields are added in this order, and that order carries through to the joined
                // result.
                addToTexts(allTexts, extras, Notification.EXTRA_TITLE);
                addToTexts(allTexts, extras, Notification.EXTRA_TITLE_BIG);
                addToTexts(allTexts, extras, Notification.EXTRA_TEXT_LINES);
                addToTexts(allTexts, extras, Notification.EXTRA_TEXT);
                addToTexts(allTexts, extras, Notification.EXTRA_SUB_TEXT);
                addToTexts(allTexts, extras, Notification.EXTRA_INFO_TEXT);
                addToTexts(allTexts, extras, Notification.EXTRA_SUMMARY_TEXT);
                // tickerText is read from the notification itself, not from extras.
                addToTexts(allTexts, notification.tickerText);

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    addToTexts(allTexts, extras, Notification.EXTRA_BIG_TEXT);
                }
            }
        } else {
            addToTexts(allTexts, notification.tickerText);
            addToTexts(context, texts, notification.contentView);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                addToTexts(context, texts, notification.bigContentView);
            }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                addToTexts(context, texts, notification.headsUpContentView);
            }

            // Without extras, the returned text comes from the ticker first and then every view
            // text.
            allTexts.addAll(texts);
        }

        return getMaximalText(allTexts);
    }

    /**
     * Walks the view tree depth first, adding each TextView's non-empty text in layout order.
     */
    private static void addToTexts(ArrayList<String> texts, ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
           final View child = view.getChildAt(i);
            if  (child instanceof ViewGroup) {
                addToTexts(texts, (ViewGroup)child);
            } else if  (child instanceof TextView) {
                String newText = ((TextView)child).getText().toString();
                if (newText != null && !newText.isEmpty()) {
                    texts.add(newText);
                }
            }
        }
    }

    /**
     * Inflates the RemoteViews layout with no parent, then reapply fills in the texts the
     * RemoteViews carries. Any exception is printed, and that view adds nothing. A null
     * RemoteViews or a missing inflater is skipped.
     */
    private static void addToTexts(Context context, ArrayList<String> texts, RemoteViews remoteViews) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (remoteViews != null && inflater != null) {
            try {
                ViewGroup layoutView = (ViewGroup)inflater.inflate(remoteViews.getLayoutId(),null);
                remoteViews.reapply(context, layoutView);
                addToTexts(texts, layoutView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // joins the distinct texts that are not contained in any other text
    private static String getMaximalText(ArrayList<String> texts) {
        // For example, from "Paid 100", "Paid 100 at Shop", "Balance 500" and "Paid 100 at Shop",
        // the first is dropped because another text contains it, and the repeat is dropped by
        // res.contains. The result is "Paid 100 at Shop >> Balance 500".
        ArrayList<String> res = new ArrayList<>();

        for ( String text : texts) {
            if (!res.contains(text) && isTextMaximal(texts, text)) {
                res.add(text);
            }
        }

        StringBuilder builder = new StringBuilder();
        for (String ch : res) {
            if (builder.length() > 0) {
                builder.append(" >> ");
            }
            builder.append(ch);
        }

        return builder.toString();
    }

    /**
     * An item equal to the text does not disqualify it, so duplicates all count as maximal and the
     * caller keeps only one.
     */
    private static boolean isTextMaximal(ArrayList<String> texts, String text) {
        for ( String item : texts) {
            if (!item.equals(text) && item.contains(text)) return false;
        }
        return true;
    }

    private static void addToTexts(ArrayList<String> texts, CharSequence charSequence) {
        if (charSequence != null && charSequence.length() > 0) {
            texts.add(charSequence.toString());
        }
    }

    /**
     * A key missing from the extras yields null and is skipped, as is an empty value.
     */
    private static void addToTexts(ArrayList<String> texts, Bundle extras, String infoText) {
        CharSequence charSequence = extras.getCharSequence(infoText);
        if (charSequence != null && charSequence.length() > 0) {
            texts.add(charSequence.toString());
        }
    }
}

/*
 * Clicking hides the soft keyboard and opens a single-choice dialog built from the RingtoneManager
 * cursor of notification sounds. The field mMediaPath links the shown text and the dialog: its
 * value decides which row starts checked, and OK writes the chosen URI back into it through
 * setMediaPath. The listener hears only a confirmed choice, never a tap that just previews a
 * sound.
 */
package bme.ui.spinner;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;


import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

/**
 * Shows the title of a notification sound kept as a URI string. A click lists the device's
 * notification sounds; tapping one plays it, OK takes it and hands its URI to the listener.
 */
public class RingtoneSpinner extends TextIconViewSpinner {
    private static final String ICON_SOUND = "\uf001";

    /**
     * Never null; an empty string means no sound. Its exact string is compared against the listed
     * URIs to find the row that starts checked.
     */
    private String mMediaPath = "";
    private RingtoneSpinnerOnItemSelectedListener mListener;

    public RingtoneSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeListeners();
    }

    public RingtoneSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeListeners();
    }

    private void initializeListeners() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(getRootContext(), view);
                showRingtones();
            }
        });
    }

    /**
     * An empty or null path shows nothing. A path no sound can be read from shows the path
     * itself.
     */
    public void setMediaPath(String mediaPath) {
        // Turning null into "" lets isEmpty here and uris.indexOf in showRingtones work without
        // null checks.
        mMediaPath = mediaPath != null ? mediaPath : "";
        if (mMediaPath.isEmpty()) {
            setText("");
        } else {
            setIconText(ICON_SOUND, 0, 0, getRingtoneTitle(mMediaPath));
        }
    }

    private String getRingtoneTitle(String mediaPath) {
        try {
            // A malformed or unreadable URI can make this throw or return null; both cases end at
            // the fallback below.
            Ringtone ringtone = RingtoneManager.getRingtone(getRootContext(), Uri.parse(mediaPath));
            if (ringtone != null) {
                String title = ringtone.getTitle(getRootContext());
                if (title != null && !title.isEmpty()) {
                    return title;
                }
            }
        } catch (Exception e) {
            // An unreadable sound falls back to its path.
        }
        return mediaPath;
    }

    public void setOnItemsSelectedListener(RingtoneSpinnerOnItemSelectedListener listener) {
        mListener = listener;
    }

    /**
     * The current sound starts checked when it is in the list. Playback stops when the dialog
     * closes, whichever way.
     */
    private void showRingtones() {
        final Context context = getRootContext();
        final RingtoneManager manager = new RingtoneManager(context);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);

        // The two lists run in parallel, filled in cursor order. Index i is dialog row i and also
        // manager.getRingtone(i), so one index serves all three.
        final ArrayList<String> titles = new ArrayList<>();
        final ArrayList<String> uris = new ArrayList<>();
        final Cursor cursor = manager.getCursor();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                uris.add(manager.getRingtoneUri(cursor.getPosition()).toString());
            }
        }
        // A one-element array lets the anonymous listeners change the value. It is -1 when the
        // current path is not in the list: no row starts checked, and OK does nothing until a row
        // is tapped.
        final int[] checked = {uris.indexOf(mMediaPath)};

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context);
        builder.setSingleChoiceItems(titles.toArray(new String[0]), checked[0], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checked[0] = which;
                // The manager keeps the ringtone it returns, so stopPreviousRingtone in the
                // dismiss listener can stop the preview.
                Ringtone ringtone = manager.getRingtone(which);
                if (ringtone != null) {
                    ringtone.play();
                }
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (checked[0] >= 0) {
                    // The text and mMediaPath are updated before the listener runs, so it receives
                    // the new path.
                    setMediaPath(uris.get(checked[0]));
                    if (mListener != null) {
                        mListener.onItemSelected(RingtoneSpinner.this, mMediaPath);
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismiss follows OK, cancel and an outside tap alike. The cursor is closed only
                // here, because the manager reads it on every tapped row while the dialog is open.
                manager.stopPreviousRingtone();
                if (cursor != null) {
                    cursor.close();
                }
            }
        });
        builder.create().show();
    }

    public interface RingtoneSpinnerOnItemSelectedListener {
        void onItemSelected(View view, String mediaPath);
    }
}

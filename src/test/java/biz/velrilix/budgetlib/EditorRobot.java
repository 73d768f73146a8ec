package biz.velrilix.budgetlib;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import bme.database.adapters.BZObjectAdapter;
import bme.database.adapters.DatabaseHelper;

/**
 * What the editor, list, bulk action and shortcut tests do on the screens as a user does: type
 * into the calculator, pick from a spinner popup, tap and long-press list rows, confirm dialogs;
 * and read the database the program wrote.
 */
public final class EditorRobot {
    private EditorRobot() {
    }

    /** Runs the main looper for about millis, moving its clock on so delayed posts run too. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Lays the view out tall enough for every list row to be bound. */
    public static void layout(View root) throws InterruptedException {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 8000);
        idle(200);
    }

    /** The first text view whose text, without a leading icon and space, is text. */
    public static TextView findText(View view, String text) {
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && shown.endsWith(text) && shown.length() - text.length() <= 2) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first text view whose text ends with the given part. */
    public static TextView findEnding(View view, String end) {
        if (view instanceof TextView && ((TextView) view).getText().toString().endsWith(end)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findEnding(((ViewGroup) view).getChildAt(i), end);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row showing text: the nearest view around it that handles taps. */
    public static View row(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no row " + text, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    public static RecyclerView list(Activity activity) throws InterruptedException {
        layout(activity.getWindow().getDecorView());
        return find(activity.getWindow().getDecorView(), RecyclerView.class);
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(1500);
        return activity;
    }

    public static ActivityController<ObjectEditorActivity> editor(Intent intent) throws InterruptedException {
        ActivityController<ObjectEditorActivity> controller = Robolectric.buildActivity(ObjectEditorActivity.class, intent).setup();
        idle(1000);
        return controller;
    }

    /** The editor intent as a list row builds it (BZFlexibleListAdapter, BZFlexibleExpandableAdapter). */
    public static Intent editIntent(Class<?> objectClass, long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ObjectEditorActivity.class);
        intent.putExtra("className", objectClass.getName());
        intent.putExtra("objectID", id);
        intent.putExtra("activityID", "edit");
        return intent;
    }

    public static BZObjectAdapter page(ObjectEditorActivity editor) {
        return editor.getCurrentView().getAdapter();
    }

    /** Opens the calculator of a number field, types the expression and confirms it. */
    public static void calculate(BZObjectAdapter adapter, String field, String expression) throws InterruptedException {
        adapter.getFieldsView(field).performClick();
        idle(800);
        Dialog calculator = ShadowDialog.getLatestDialog();
        ((EditText) calculator.findViewById(R.id.editTextExpression)).setText(expression);
        calculator.findViewById(R.id.dialog_action).performClick();
        idle(300);
    }

    public static PopupWindow openSpinner(BZObjectAdapter adapter, String field) throws InterruptedException {
        adapter.getFieldsView(field).performClick();
        idle(800);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        layout(find(popup.getContentView(), RecyclerView.class));
        return popup;
    }

    /** Opens the spinner of an object field and taps the entry named name. */
    public static void pick(BZObjectAdapter adapter, String field, String name) throws InterruptedException {
        PopupWindow popup = openSpinner(adapter, field);
        row(find(popup.getContentView(), RecyclerView.class), name).performClick();
        idle(300);
    }

    /** In a delete dialog: taps its Delete chip and confirms with Yes. */
    public static void confirmDelete(Dialog deleteDialog) throws InterruptedException {
        ((ViewGroup) deleteDialog.findViewById(R.id.dialog_empty_actions)).getChildAt(0).performClick();
        idle(300);
        yes();
        idle(800);
    }

    public static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    public static String value(String sql, Object... args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        try (Cursor cursor = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, strings)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public static double amount(String sql, Object... args) {
        return Double.parseDouble(value(sql, args));
    }

    public static long number(String sql, Object... args) {
        String value = value(sql, args);
        return value == null ? -1 : Long.parseLong(value);
    }
}

/*
 * Opens a bottom-sheet dialog holding a ViewPager whose pages come from subclasses. Each click
 * builds fresh page views through the createViews hook, wraps them in a ViewsPageAdapter, inflates
 * the dialog layout and attaches the adapter to its pager, then shows the sheet fully expanded.
 * Subclasses supply pages by overriding createViews, may swap the layout through
 * getDialogResource, and can adjust the dialog in setupDialogBuilder just before it is shown.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.preference.Preference;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import biz.velrilix.budgetlib.R;

import bme.activity.adapters.ViewsPageAdapter;
import bme.activity.dialogs.BaseBottomSheetDialog;
import bme.activity.viewsbase.PagerView;

import java.util.ArrayList;

public class PagerDialogPreference extends Preference {

    public PagerDialogPreference(Context context, AttributeSet attrs,
                                 int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize();
    }

    public PagerDialogPreference(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    public PagerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public PagerDialogPreference(Context context) {
        super(context);

        initialize();
    }

    private void initialize() {

    }

    /**
     * Returns a new list on each call, so every opening of the dialog gets its own page objects;
     * with no override the list stays empty and the pager has no pages.
     */
    private ArrayList<PagerView> createViews(){
        ArrayList<PagerView> views = new ArrayList<PagerView>();
        createViews(views);

        return views;
    }

    protected void createViews(ArrayList<PagerView> views){

    }

    /**
     * Any layout returned here must contain a ViewPager with id pager, because createPagerView
     * looks it up and calls setAdapter on it.
     */
    protected int getDialogResource(){
        return R.layout.viewpager_layout_dialog;
    }

    private View createPagerView(){
        ArrayList<PagerView> views = createViews();
        ViewsPageAdapter pageAdapter = new ViewsPageAdapter(views);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the view becomes the dialog's content rather than part
        // of an existing hierarchy.
        View result = inflater.inflate(getDialogResource(), null,false);
        ViewPager pager = (ViewPager)result.findViewById(R.id.pager);
        pager.setAdapter(pageAdapter);

        return result;
    }

    protected void setupDialogBuilder(BaseBottomSheetDialog builder){

    }

    @Override
    public void performClick() {
        BaseBottomSheetDialog builder = new BaseBottomSheetDialog(getContext());
        builder.setTitle(getTitle());
        builder.setContentView(createPagerView());
        builder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BaseBottomSheetDialog d = (BaseBottomSheetDialog) dialog;
                // Opens the sheet fully expanded instead of at its collapsed peek height.
                d.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        // Runs after the title, content and show listener are set, so a subclass can change or
        // replace any of them before the dialog appears.
        setupDialogBuilder(builder);
        builder.show();
    }
}

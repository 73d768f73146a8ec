/*
 * A header row in a list whose name, icon and icon colour come from its own data or, once one is
 * set, from a wrapped named object. Binding fills the name line with its icon and colours, and
 * shows a summary line only when there is summary text or a summary icon. Sections are made
 * non-selectable on construction and are kept out of flat lists, checked lists, filter matches and
 * file export.
 */
package bme.database.sqlflexible;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.ui.flexibleadapter.BZNamedViewHolder;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IHeader;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class BZSection extends BZNamedObject implements IHeader {

    /**
     * Optional source of the displayed name and icon. While it is null, the section's inherited
     * data is used instead.
     */
    private BZNamedObject mNamedObject = null;

    public BZSection() {
        super();
        // Each constructor marks the section non-selectable so it works only as a heading.
        setSelectable(false);
    }

    public BZSection(String aDetailView) {
        super(aDetailView);
        setSelectable(false);
    }

    public BZSection(long aID, String aName) {
        super(aID, aName);
        setSelectable(false);
    }

    /**
     * Archived sections use the secondary text colour. Otherwise a section with a nonzero icon
     * colour uses its primary text colour when the coloured-headings preference is on, and every
     * other case gets the default primary text colour.
     */
    protected int getFlexNameColor(Context context, boolean aIsArchived) {
        if (aIsArchived)
            return BZAppColors.SECONDARY_TEXT_COLOR;
        else
        if ((getIconColor() != 0) && BZAppPreferences.getHeadingsColored(context))
            return getTextPrimaryColor();
        else
            return BZAppColors.PRIMARY_TEXT_COLOR;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The holder must be a BZNamedViewHolder, or the cast throws.
        BZNamedViewHolder vh = (BZNamedViewHolder) holder;
        Context ctx = vh.itemView.getContext();
        vh.getContentView();
        String name_icon = getFlexNameIcon(ctx, adapter, false);
        int icon_color = getFlexNameIconColor(false);
        vh.mName.setIconText(name_icon, icon_color, -1, getLongName(ctx));
        int text_color = getFlexNameColor(ctx, isFlexArchived());
        vh.mName.setTextColor(text_color);
        if (vh.mSummary != null) {
            String summary_icon = getFlexSummaryIcon(ctx, adapter);
            String summary = getFlexSummary(ctx, adapter);
            // The summary row is hidden only when both the text and the icon are empty. For
            // example, an empty summary with an icon still shows the icon, followed by empty text.
            if (summary.isEmpty() && summary_icon.isEmpty())
                vh.mSummary.setVisibility(View.GONE);
            else {
                vh.mSummary.setVisibility(View.VISIBLE);
                vh.mSummary.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
                // Without an icon the text is set plainly, keeping the secondary colour applied
                // just above.
                if (summary_icon.isEmpty())
                    vh.mSummary.setText(summary);
                else
                    vh.mSummary.setIconText(summary_icon,
                            BZAppColors.SECONDARY_TEXT_COLOR, -1, summary);
            }
        }
    }

    /**
     * Left empty so sections are never added to the flat object list.
     */
    @Override
    public void putToFlatObjects(ArrayList<BZObject> aFlatObjects) {
    }

    @Override
    public void putToCheckedObjects(ArrayList<BZObject> aCheckedObjects) {
        // BZSections cannot be selected anyway
    }

    /**
     * Reports no match for any constraint.
     */
    @Override public boolean filter(Serializable constraint) {
        return false;
    }

    @Override
    public String getLongName(Context ctx) {
        if (mNamedObject == null)
            return super.getLongName(ctx);
        else
            return mNamedObject.getLongName(ctx);
    }

    @Override
    protected String getFlexNameIcon(Context context, FlexibleAdapter adapter, boolean select) {
        if (mNamedObject == null)
            return super.getFlexNameIcon(context, adapter, select);
        else
            return mNamedObject.getIcon();
    }

    /**
     * Without a wrapped object, the icon is drawn in the secondary text colour.
     */
    protected int getFlexNameIconColor(boolean select) {
        if (mNamedObject == null)
            return BZAppColors.SECONDARY_TEXT_COLOR;
        else
            return mNamedObject.getIconColor();
    }

    /**
     * aNamedObject must not be null, since its ID is read straight away. The section takes over
     * that ID.
     */
    public void setNamedObject(BZNamedObject aNamedObject) {
        mNamedObject = aNamedObject;
        setID(mNamedObject.getID());
    }

    @Override
    public int getLayoutRes() {
        return R.layout.flex_item_section;
    }

    @Override
    public void setChecked(Boolean aChecked) {
        // do nothing because it cannot be selected anyway
    }

    @Override
    public void saveToFile(Context aContext, DatabaseHelper aDatabase, BZObjectMappingListener aMapper, PrintWriter aPrintWriter, SimpleDateFormat aDateFormat, boolean aNotNamed, DecimalFormat aNumberFormat, ArrayList<BZObject> aExportedObjects) {
        // sections are not exported
    }

    @Override
    public void saveHeaderToFile(Context aContext, DatabaseHelper aDatabase, PrintWriter aPrintWriter, ArrayList<BZObject> aExportedObjects) {
        // sections are not exported
    }

}

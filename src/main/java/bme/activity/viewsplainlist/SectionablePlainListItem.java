/*
 * Adds an optional section name to a plain list item and uses it to show or hide the row's section
 * caption, comparing against the previous row that the adapter passes in. Subclasses can change
 * the caption text through formatSectionName and can build further row setup on top of setupView.
 */
package bme.activity.viewsplainlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import biz.velrilix.budgetlib.R;

import bme.database.reporttotals.ExpandableReportTotals;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;

public abstract class SectionablePlainListItem extends PlainListItem {
    private String mSectionName;


    public void setSectionName(String sectionName) {
        mSectionName = sectionName;

    }

    public String getSectionName() {
        return mSectionName;
    }

    /**
     * Returns the raw section name by default. The equality check in setupSectionView still
     * compares raw names, not formatted ones.
     */
    protected String formatSectionName(Context aContext) {
        return mSectionName;
    }

    protected void setupSectionView(Context aContext, View aConvertView,
                                    SectionablePlainListItem aPrevious, boolean aCheckPrevious) {
        IconTextView txtSectionName =
                (IconTextView) aConvertView.findViewById(R.id.item_section_name);
        if (txtSectionName != null) {
            // Items with no section name never show a caption. For example, names A, A, B give
            // captions on the first and third rows only.
            if ((getSectionName() == null) || getSectionName().isEmpty()) {
                txtSectionName.setVisibility(View.GONE);
            } else {
                // the header is shown only where the section changes
                if ((aPrevious != null) && (getSectionName().equals(aPrevious.getSectionName()))) {
                    txtSectionName.setVisibility(View.GONE);
                } else {
                    txtSectionName.setText(formatSectionName(aContext));
                    txtSectionName.setTextColor(BZAppColors.SECTION_CAPTION_COLOR);
                    txtSectionName.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void setupView(PlainListAdapter aAdapter, int aPosition, PlainListItem aPrevious,
                          ExpandableReportTotals aTotals, View aConvertView, ViewGroup aParent) {
        // The previous item is cast here, so every item in the same list must be a
        // SectionablePlainListItem. The first row's null passes through the cast and always gets a
        // caption if it has a name.
        setupSectionView(aAdapter.getContext(), aConvertView, (SectionablePlainListItem) aPrevious,
                true);
    }

}

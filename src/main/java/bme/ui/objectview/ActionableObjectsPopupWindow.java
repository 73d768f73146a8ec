/*
 * Extends the searchable popup with a row of action chips supplied by the adapter. The row is
 * hidden when it ends up with no chips or the layout has no chip group.
 */
package bme.ui.objectview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import biz.velrilix.budgetlib.R;

import com.google.android.material.chip.ChipGroup;

public class ActionableObjectsPopupWindow extends SearchableObjectsPopupWindow
{
    /**
     * The spinner whose actual context the actions use. setObjectSpinner must be called before
     * setupContentView whenever the layout contains the actions chip group.
     */
    protected ObjectSpinner mView;
    @Override
    protected void setupContentView( Context context, View contentView )
    {
        super.setupContentView( context, contentView );

        ChipGroup spinnerActions = (ChipGroup) contentView.findViewById( R.id.spinner_actions );
        if ( spinnerActions != null )
            getAdapter().setupSpinerActions( mView.getActualContext(), spinnerActions );

        LinearLayout spinnerActionsContainer = (LinearLayout) contentView.findViewById( R.id.spinner_actions_container );
        // count stays 0 when the chip group is missing, so the container is hidden in that case as
        // well.
        int count = 0;
        if ( spinnerActionsContainer != null )
        {
            if ( spinnerActions != null )
                count = spinnerActions.getChildCount();
            if ( count == 0 )
                spinnerActionsContainer.setVisibility( View.GONE );
        }
    }
    public void setObjectSpinner( ObjectSpinner view )
    {
        mView = view;
    }
}

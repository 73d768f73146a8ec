/*
 * A chip that shows one BZNamedObject and lets the user replace or edit it. A tap hides the
 * keyboard and opens an ObjectsSimplePromptPopupWindow listing objects of the held object's list
 * class, filtered and prepared through ObjectSpinnerOnPreparePopupListener. Picking an item copies
 * it into the held object, redraws the chip and notifies ObjectChipSpinnerOnItemSelectedListener.
 * A long press on the chip or on a popup row opens ObjectEditorActivity for a saved object.
 * updateValue and refreshValue reload the held object from the database.
 */
package bme.ui.objectview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.ObjectEditorActivity;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.PermissionableActivity;
import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZIconObject;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.ui.chipgroup.PopupChip;
import bme.ui.flexibleadapter.BZSmoothScrollLinearLayoutManager;

public class ObjectChipSpinner extends PopupChip
{
    /**
     * Must be set through setObject before the chip is tapped or reloaded, because showPopup,
     * getListClassName, updateValue and refreshValue read it without a null check.
     */
    private BZNamedObject mObject;

    private ObjectChipSpinnerOnItemSelectedListener mOnItemSelectedListener;
    private SpinnerListener mMultiSpinnerListener;
    private ObjectSpinnerOnPreparePopupListener mObjectSpinnerOnPreparePopupListener;
    private ContextListener mContextListener;
    /**
     * mViewName and mViewId go out as extras with the edit request when the context is an
     * Activity.
     */
    private String mViewName;
    private int mViewId;
    /**
     * Shown when the object is null or has no saved id; null gives an empty label.
     */
    private String mDefaultText;
    private CharSequence mCaption;
    /**
     * Icon for unsaved objects, and the fallback when an icon object has none of its own.
     */
    private String mFixedIcon;
    /**
     * When false, icon objects show their icon without the name.
     */
    private boolean mShowText = true;


    /**
     * Both constructors install the click and long-click listeners.
     */
    public ObjectChipSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeListeners();
    }

    public ObjectChipSpinner( Context context, AttributeSet attrs, int defStyleAttr ){
        super( context, attrs, defStyleAttr );
        initializeListeners();
    }

    public void setObject( BZNamedObject object )
    {
        mObject = object;
        setText( object );
    }
    /**
     * An id of 0 or less counts as no selection, which shows the fixed icon with the default text
     * and no colour. Saved icon objects show their own icon, or else the fixed fallback, in their
     * colour; other objects show only their long name. String arguments such as mDefaultText
     * resolve to the inherited CharSequence setText, not to this method.
     */
    public void setText( BZNamedObject object )
    {
        if ( object != null )
        {
            if ( object.getID() <= 0 )
            {
                if ( mDefaultText != null )
                    setIconText( mFixedIcon, 0, 0, mDefaultText, object.getIconTypefaceName() );
                else
                    setIconText( mFixedIcon, 0, 0, "", object.getIconTypefaceName() );
            }else
            {
                if ( BZIconObject.class.isAssignableFrom( object.getClass() ) )
                {
                    String icon = object.getIcon();
                    if ( icon == null || icon.isEmpty() )
                        if ( mFixedIcon != null && !mFixedIcon.isEmpty() )
                            icon = mFixedIcon;
                    if ( mShowText )
                        setIconText( icon, object.getIconColor(), 0, object.getLongName( getRootContext() ), object.getIconTypefaceName() );
                    else
                        setIconText( icon, object.getIconColor(), 0, "", object.getIconTypefaceName() );
                }else
                    setText( object.getLongName( getRootContext() ) );
            }
        }else
        {
            if ( mDefaultText != null )
                setText( mDefaultText );
            else
                setText( "" );
        }
    }
    public String getListClassName()
    {
        return mObject.getListClassName();
    }
    private void initializeListeners()
    {
        setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                showPopup( v, 0, 0 );
            }
        });
        // Returns true even when editObject declines, so the long press is always consumed.
        setOnLongClickListener( new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick( View v )
            {
                editObject( mObject );
                return true;
            }
        } );

    }
    /**
     * A ContextListener's context takes precedence over the view's root context, and editObject
     * relies on it to choose how to start the editor.
     */
    public Context getActualContext()
    {
        Context context;
        if ( mContextListener != null )
            context = mContextListener.onGetActualContext();
        else
            context = getRootContext();
        return context;
    }
    /**
     * Returns false and does nothing for a null object or an id of 0 or less. The SpinnerListener
     * may amend the intent after the filters are attached.
     */
    private boolean editObject( BZObject object )
    {
        if ( object == null || object.getID() <= 0 )
            return false;

        Context context = getActualContext();

        Intent intent = new Intent( context, ObjectEditorActivity.class );
        intent.putExtra( "className", object.getClass().getName() );
        intent.putExtra( "objectID", object.getID() );
        intent.putExtra( "activityID", "edit" );
        // Contexts other than an Activity get FLAG_ACTIVITY_NEW_TASK, which Android
        // requires when starting from a non-activity context.
        if ( !Activity.class.isAssignableFrom( context.getClass() ) )
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        BZFilters filters = getCommonFilters( true );
        if ( filters != null )
            intent.putExtra( "parentFilters", filters );
        if ( mMultiSpinnerListener != null )
            mMultiSpinnerListener.onEditObject( intent, filters );

        // Only an Activity can start for a result, so only then are the view name, view id and
        // request code attached and REQUEST_REFRESH_SPINNER used; any other context starts the
        // editor without a result.
        if ( Activity.class.isAssignableFrom( context.getClass() ) )
        {
            intent.putExtra( "viewName", mViewName );
            intent.putExtra( "viewSpinnerId", mViewId );
            intent.putExtra( "requestCode", ActivityRequestCodes.REQUEST_REFRESH_SPINNER );
            ((Activity) context ).startActivityForResult( intent, ActivityRequestCodes.REQUEST_REFRESH_SPINNER );
        }else
            context.startActivity( intent );
        return true;
    }

    /**
     * Builds a fresh BZFilters from the listener's current parent filters and from its original
     * parent filters. The result is never null and stays empty when there is no listener or both
     * sources are null. The distinct filter is copied only on request, and the original filters'
     * default values are copied after the current ones.
     */
    public BZFilters getCommonFilters( boolean shouldCopyDistinctFilter )
    {
        BZFilters filters = new BZFilters();

        if ( mObjectSpinnerOnPreparePopupListener != null )
        {
            BZFilters parentFilters = mObjectSpinnerOnPreparePopupListener.onSetParentFilters();
            if ( parentFilters != null )
            {
                if ( shouldCopyDistinctFilter )
                    filters.copyDistinctFilterFrom( parentFilters );
                filters.copyDefaultValuesFrom( parentFilters );
            }
        }

        if ( mObjectSpinnerOnPreparePopupListener != null )
        {
            BZFilters originalParentFilters = mObjectSpinnerOnPreparePopupListener.onGetOriginalParentFilters();
            if ( originalParentFilters != null )
                filters.copyDefaultValuesFrom( originalParentFilters );
        }
        return filters;
    }
    /**
     * Called only from the click listener, which passes 0 for both dX and dY.
     */
    private void showPopup( View anchor, int dX, int dY )
    {
        //Prepare keyboard
        Context context = getRootContext();
        hideKeyboard( context, anchor );

        final ObjectsSimplePromptPopupWindow popupWindow = new ObjectsSimplePromptPopupWindow();
        popupWindow.setCaption( mCaption );

        if ( mObjectSpinnerOnPreparePopupListener != null )
            popupWindow.setParentFilters( mObjectSpinnerOnPreparePopupListener.onSetParentFilters() );

        // The popup lists objects of the same list class as the held object.
        popupWindow.setListClassName( mObject.getListClassName() );
        popupWindow.setOnListItemClickListener( new BZFlexibleAdapter.BZFlexibleAdapterClickListener()
        {
            @Override
            public boolean onClick(View clickedView, BZNamedObject item)
            {
                // Updates the held object in place from the picked item instead of replacing the
                // reference. It then redraws the chip and closes the popup before notifying, with
                // this chip as the source.
                mObject.copyAsNamedObject( item );
                setText( item );
                popupWindow.dismiss();
                if ( mOnItemSelectedListener != null )
                    mOnItemSelectedListener.onItemSelected( ObjectChipSpinner.this, item );
                return false;
            }

            @Override
            public boolean onLongClick(View clickedView, BZNamedObject item)
            {
                // Editing from a row is skipped when the popup is read-only.
                if ( !popupWindow.isReadOnly() )
                    editObject( item );
                return false;
            }
        } );

        popupWindow.setObjectsPopupWindowListener( new ObjectsPopupWindow.ObjectsPopupWindowListener()
        {
            @Override
            public void beforeAdapterInitialized(BZNamedObjects objects)
            {
                if ( mObjectSpinnerOnPreparePopupListener != null )
                    mObjectSpinnerOnPreparePopupListener.onPreparePopupAdapter( objects );
            }
            @Override
            public void onAdapterInitialized(BZFlexibleListAdapter adapter, BZNamedObjects objects)
            {
                // Looks up the held object in the loaded list by id and class, then marks it
                // checked and scrolls to it.
                BZObject object = objects.getObjectByID( mObject.getID(), mObject.getClass() );
                if ( object != null )
                {
                    object.setChecked( true );
                    final RecyclerView recycleView = adapter.getRecyclerView();

                    int selectedPosition = adapter.getGlobalPositionOf( object );

                    //Shift the position back by one when sections are supported
                    if ( objects.isSectionsSupportedForFlexAdapter( BZNamedObjects.QUERY_DROPDOWN ) )
                        if ( selectedPosition > 0 )
                            selectedPosition--;

                    // With sections, a found position of 5 becomes 4, while 0 stays 0.
                    final int selectedPositionToDisplay = selectedPosition;
                    final int itemsCount = adapter.getItemCount();

                    // Runs on the view's thread 150 ms later, after this callback has returned.
                    recycleView.postDelayed( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Clamps the position to the item range: with 3 items, 7 becomes 2 and
                            // -1 becomes 0.
                            int position = Math.max( 0, selectedPositionToDisplay );
                            position = Math.min( position, itemsCount - 1 );
                            ((BZSmoothScrollLinearLayoutManager )recycleView.getLayoutManager()).scrollToPositionWithOffset( position, 0 );
                        }
                    }, 150 );

                }
            }
        } );
        popupWindow.showPopup( getRootContext(), anchor, dX, dY );
    }
    public void setViewName( String viewName )
    {
        mViewName = viewName;
    }
    public void setViewId( int viewID )
    {
        mViewId = viewID;
    }

    public void setOnItemSelectedListener( ObjectChipSpinnerOnItemSelectedListener listener)
    {
        mOnItemSelectedListener = listener;
    }

    public void setMultiSpinnerListener( SpinnerListener listener )
    {
        mMultiSpinnerListener = listener;
    }

    public ObjectSpinnerOnPreparePopupListener getObjectSpinnerOnPreparePopupListener()
    {
        return mObjectSpinnerOnPreparePopupListener;
    }

    public void setObjectSpinnerOnPreparePopupListener( ObjectSpinnerOnPreparePopupListener listener )
    {
        mObjectSpinnerOnPreparePopupListener = listener;
    }

    public BZNamedObject getObject()
    {
        return mObject;
    }
    public void setContextListener( ContextListener listener )
    {
        mContextListener = listener;
    }

    public String getViewName()
    {
        return mViewName;
    }

    public int getViewId()
    {
        return mViewId;
    }

    public interface ObjectChipSpinnerOnItemSelectedListener
    {
        public void onItemSelected( ObjectChipSpinner view, BZNamedObject item );
    }
    public interface ObjectSpinnerOnPreparePopupListener
    {
        public void onPreparePopupAdapter( BZNamedObjects items );
        public BZFilters onSetParentFilters();
        public BZFilters onGetOriginalParentFilters();
    }
    /**
     * A positive defaultValueID wins; otherwise a non-zero held id is kept. For example, default 0
     * with held id 12 reloads 12, and default 7 loads 7. The listener receives a null view here,
     * whereas a pick in the popup passes this chip.
     */
    public void updateValue( DatabaseHelper dbHelper, long defaultValueID )
    {
        long objectID = defaultValueID;
        if ( objectID <= 0 && mObject.getID() != 0 )
            objectID = mObject.getID();
        mObject.selectID( dbHelper, objectID );

        setText( mObject );

        if ( mOnItemSelectedListener != null )
            mOnItemSelectedListener.onItemSelected( null, mObject );
    }

    /**
     * Reloads the same id and redraws without notifying the selection listener.
     */
    public void refreshValue( DatabaseHelper dbHelper )
    {
        mObject.selectID( dbHelper, mObject.getID() );
        setText( mObject );
    }

    public void setFixedIcon( String icon )
    {
        mFixedIcon = icon;
    }
    public void setDefaultText( String text )
    {
        mDefaultText = text;
    }

    /**
     * The string is resolved once here and stored as plain text.
     */
    public void setDefaultText( int resourceID )
    {
        mDefaultText = getRootContext().getString( resourceID );
    }

    public void setCaption( CharSequence caption )
    {
        mCaption = caption;
    }

    public void setShowText( boolean showText )
    {
        mShowText = showText;
    }
}

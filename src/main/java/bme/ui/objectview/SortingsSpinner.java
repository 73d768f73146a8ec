/*
 * Shows the checked entries of a shared Sortings list as chips, with one action chip in their
 * place when none is checked. Tapping or long-pressing a sorting chip flips its direction, and its
 * close icon unchecks it. Clicking the group or the action chip opens a multi-select popup over
 * the same list with dragging enabled, and the chips are rebuilt when the popup reports ready. The
 * items-changed listener is told after each chip flip, each chip close and each popup ready.
 * setDatabaseHelper has to come before setObject or setSortings when any entry is checked, since
 * chip text reads the helper's context.
 */
package bme.ui.objectview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.virtualobjects.Sorting;
import bme.database.virtualobjects.Sortings;
import bme.ui.chipgroup.ActionChip;
import bme.ui.chipgroup.BaseChipGroup;
import bme.ui.chipgroup.SortingChip;
import bme.ui.flexibleadapter.BZSmoothScrollLinearLayoutManager;
import bme.ui.menu.MenuView;
import bme.ui.view.BZAppColors;
import bme.utils.android.BZTheme;

import com.google.android.material.chip.Chip;

public class SortingsSpinner extends BaseChipGroup
{
	private String mViewName;
	private int mViewId;
	private CharSequence mCaption;
	/**
	 * Shared list of all sortings. Chips and the popup change its elements in place, and it is the
	 * value passed to the items-changed listener. setSortings replaces it.
	 */
	private Sortings mSortings;
	private BZNamedObject mObject;
	
	/**
	 * Needed before chips are built: chip text reads its context, and setObject loads sortings
	 * through it.
	 */
	private DatabaseHelper mDatabaseHelper;
	
	private SortingOrderSpinnerOnItemsChangedListener mOnItemsChangedListener;
	
	
	private ContextListener mContextListener;

	
	/**
	 * Called after a chip tap, long press or close, and when the popup reports ready. setObject
	 * and setSortings do not call it.
	 */
	public interface SortingOrderSpinnerOnItemsChangedListener
	{
		void onItemsChanged(SortingsSpinner spinner, Sortings sortings);
	}


	public SortingsSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setChipSpacingHorizontalResource(R.dimen.chip_spacing_horisontal);
		setChipSpacingVerticalResource(R.dimen.chip_spacing_vertical);

		initializeListeners();
		
		mSortings = new Sortings();
	}
	
	public SortingsSpinner(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		setChipSpacingHorizontalResource(R.dimen.chip_spacing_horisontal);
		setChipSpacingVerticalResource(R.dimen.chip_spacing_vertical);

		initializeListeners();
		
		mSortings = new Sortings();
	}
	
	public void setObject(BZNamedObject object)
	{
		mObject = object;
		// Binds the sortings to the object, reloads them through the database helper, then
		// rebuilds chips from their checked flags.
		mSortings.setObject(mObject);
		mSortings.getSimpleObjects(mDatabaseHelper, "");
		setChips(mSortings);
	}

	private void setChipIcon(Sorting object, SortingChip chip)
	{
		// Descending shows an upward arrow and ascending a downward one. The _dark drawables are
		// used whenever the theme is not the light one.
		if (object.getSortDesc())
		{
			if (BZAppColors.THEME == MenuView.THEME_LIGHT)
				chip.setChipIconResource(R.drawable.ic_action_arrow_upward);
			else
				chip.setChipIconResource(R.drawable.ic_action_arrow_upward_dark);
		}
		else
		{
			if (BZAppColors.THEME == MenuView.THEME_LIGHT)
				chip.setChipIconResource(R.drawable.ic_action_arrow_downward);
			else
				chip.setChipIconResource(R.drawable.ic_action_arrow_downward_dark);
		}
	}
	
	private void changeSortingOrder(Sorting object, SortingChip chip)
	{
		// Flips the direction on the Sorting itself, so mSortings carries the change without a
		// rebuild.
		object.setSortDesc(!object.getSortDesc());
		setChipIcon(object, chip);
	}
	
	private Chip instaniateChip(Sorting object)
	{
		// Each chip's listeners below capture its own Sorting and the chip itself, so later taps
		// change that same element.
		SortingChip chip = new SortingChip(getRootContext());
		
		
		chip.setChecked(object.getChecked());
		chip.setText(object.getFlexLongName(mDatabaseHelper.getContext()));
		setChipIcon(object, chip);
		
		
		chip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				changeSortingOrder(object, chip);
				if (mOnItemsChangedListener != null)
					mOnItemsChangedListener.onItemsChanged(SortingsSpinner.this, mSortings);
			}
		});
		
		chip.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				changeSortingOrder(object, chip);
				if (mOnItemsChangedListener != null)
					mOnItemsChangedListener.onItemsChanged(SortingsSpinner.this, mSortings);
				
				// Returning true consumes the long press so no click follows it; either gesture
				// flips the direction once.
				return true;
			}
		});
		
		chip.setOnCloseIconClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Unchecking keeps the Sorting in the list for the popup and removes only its
				// chip. Removing the last chip adds the action chip so the group is not left
				// blank.
				object.setChecked(false);
				removeView(view);
				
				if (getChildCount() == 0)
					addEmptyChip();

				if (mOnItemsChangedListener != null)
					mOnItemsChangedListener.onItemsChanged(SortingsSpinner.this, mSortings);
			}
		});
		
		return chip;
	}
	
	private void addEmptyChip()
	{
		// Placeholder shown when nothing is checked; tapping it opens the same popup as tapping
		// the group.
		Chip chip = new ActionChip(getRootContext());
		
		chip.setText(R.string.menu_sorting_order);
		chip.setChipIconResource(BZTheme.getResourceId(getRootContext(), R.attr.ic_action_content_create,
				R.drawable.ic_action_content_create));
		chip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showPopup(view, 0, 0);
			}
		});
		
		addView(chip);
	}
	
	public void setChips(BZNamedObjects objects)
	{
		removeAllViews();

		// Chips follow list order and only checked entries get one. For example, three sortings
		// with only the second checked yield one chip; none checked yields only the action chip.
		// Each checked entry is cast to Sorting.
		boolean isCheckedFound = false;
		for (BZObject object : objects.getObjects())
		{
			if (object.getChecked())
			{
				addView(instaniateChip((Sorting) object));
				isCheckedFound = true;
			}
		}

		if (!isCheckedFound)
			addEmptyChip();
	}
	
	
	public String getListClassName()
	{
		// mObject is null until setObject runs.
		return mObject.getListClassName();
	}
	
	private void initializeListeners()
	{
		this.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPopup(v, 0, 0);
			}
		});
	}
	
	public Context getActualContext()
	{
		// Prefers the context supplied by the context listener, falling back to the root context.
		if (mContextListener != null)
			return mContextListener.onGetActualContext();
		else
			return getRootContext();
	}

	private void showPopup(View view, int index, int top)
	{
		hideKeyboard(getRootContext(), view);

		ObjectsMultiPromptPopupWindow popupWindow = new ObjectsMultiPromptPopupWindow();
		
		popupWindow.setCaption(mCaption);
		popupWindow.setRefreshLayoutEnabled(false);
		popupWindow.setObjects(mSortings);

		popupWindow.setObjectsMultiPromptPopupWindowListener(new ObjectsMultiPromptPopupWindow.ObjectsMultiPromptPopupWindowListener()
		{
			@Override
			public void onReady(BZFlexibleListAdapter adapter)
			{
				// Chips are rebuilt from the adapter's objects, while the listener is given
				// mSortings.
				BZObjects sortings = adapter.getObjects();
				setChips((BZNamedObjects) sortings);

				if (mOnItemsChangedListener != null)
					mOnItemsChangedListener.onItemsChanged(SortingsSpinner.this, mSortings);
			}
		});
		
		popupWindow.setOnListItemClickListener(new BZFlexibleAdapter.BZFlexibleAdapterClickListener()
		{
			@Override
			public boolean onClick(View view, BZNamedObject object)
			{
				// Toggles the checked flag in place; chips are rebuilt only in onReady.
				object.setChecked(!object.getChecked());
				return true;
			}
			
			@Override
			public boolean onLongClick(View view, BZNamedObject object)
			{
				// Not handled here; the adapter below enables long-press and handle dragging.
				return false;
			}
		});
		
		popupWindow.setObjectsPopupWindowListener(new ObjectsPopupWindow.ObjectsPopupWindowListener()
		{
			@Override
			public void beforeAdapterInitialized(BZNamedObjects objects)
			{
			}

			@Override
			public void onAdapterInitialized(BZFlexibleListAdapter adapter, BZNamedObjects objects)
			{
				adapter.setHandleDragEnabled(true);
				adapter.setLongPressDragEnabled(true);
				adapter.setFlipViewCheckable(true);
				
				BZObject object = objects.getFirstChecked();
				if (object != null)
				{
					object.setChecked(true);
					
					final RecyclerView recycleView = adapter.getRecyclerView();
					
					final int selectedPosition = adapter.getGlobalPositionOf(object);
					// With sections for the dropdown query, a position above zero steps back one,
					// e.g. global position 5 scrolls to 4; position 0 stays 0.
					final int currentSelectedPosition = 
							(objects.isSectionsSupportedForFlexAdapter(BZNamedObjects.QUERY_DROPDOWN) && selectedPosition > 0) ? 
							selectedPosition - 1 : selectedPosition;
					
					final int itemsCount = adapter.getItemCount();
					// Runs 150 ms later on the RecyclerView's message queue rather than during
					// adapter setup.
					recycleView.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							// Clamped to the item count captured earlier, e.g. position 4 with 3
							// items gives 2.
							int normalizedCurrentSelectedPosition  = Math.min(Math.max(0, currentSelectedPosition), itemsCount - 1);

							// смещаем позицию так, чтобы выбранный объект был сверху, чтобы он был видиден независимо от размеров списка
							((BZSmoothScrollLinearLayoutManager) recycleView.getLayoutManager())
									.scrollToPositionWithOffset(normalizedCurrentSelectedPosition, 0);
						}
					}, 150);
				}
			}
		});

		popupWindow.showPopup(getRootContext(), view, index, top);
	}

	public void setViewName(String viewName)
	{
		mViewName = viewName;
	}
	
	
	public void setViewId(int viewId)
	{
		mViewId = viewId;
	}
	
	
	public void setOnItemsChangedListener(SortingOrderSpinnerOnItemsChangedListener onItemsChanged)
	{
		mOnItemsChangedListener = onItemsChanged;
	}
	
	
	public BZNamedObject getObject()
	{
		return mObject;
	}
	
	public void setContextListener(ContextListener listener)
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


	public void setCaption(CharSequence caption)
	{
		mCaption = caption;
	}

	public void setDatabaseHelper(DatabaseHelper databaseHelper)
	{
		mDatabaseHelper = databaseHelper;
	}

	public void setSortings(Sortings sortings)
	{
		// Replaces the shared list and rebuilds chips without notifying the listener.
		mSortings = sortings;
		setChips(sortings);
	}
}

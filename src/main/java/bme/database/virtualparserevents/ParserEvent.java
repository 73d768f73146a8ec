/*
 * Groups the items reported by the transaction parser for one step into a single list row, shown
 * as chips inside a ChipGroup. The static helpers accept a null event and then do nothing. So
 * parser code can report items whether or not events are being collected. The event counts as
 * empty only when it holds no items.
 */
package bme.database.virtualparserevents;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.ui.flexibleadapter.BZNamedViewHolder;

import com.google.android.material.chip.ChipGroup;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.List;

public class ParserEvent extends BaseParserEvent {
	/**
	 * Holder for the chip group that binding fills with one view per item.
	 */
	static class ViewHolder extends BZNamedViewHolder {
		public ChipGroup mChipGroup;
		public ViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter, true);
			mChipGroup = view.findViewById(R.id.item_chipGroup);
			mChipGroup.setChipSpacingHorizontalResource(R.dimen.chip_spacing_horisontal);
			mChipGroup.setChipSpacingVerticalResource(R.dimen.chip_spacing_vertical);
		}
	}
	/**
	 * Items in the order they were added; this is also the order of the chips.
	 */
	private ArrayList<ParserEventSimpleItem> mParserEventItems;
	/**
	 * An object whose matching item chip is shown selected. It is only used when the event has
	 * more than one item.
	 */
	private BZObject mSelectedObject;

	public ParserEvent() {
		super();
		setTableName("ParserEvents");
		mParserEventItems = new ArrayList<>();
	}
	public ParserEvent(String name) {
		super(name);
		setTableName("ParserEvents");
		mParserEventItems = new ArrayList<>();
	}

	public void setSelectedObject(BZObject selectedObject) {
		mSelectedObject = selectedObject;
	}

	@Override
	public boolean isEmpty() { return mParserEventItems.isEmpty(); }
	public void addItem(ParserEventSimpleItem item) {
		mParserEventItems.add(item);
	}

	public static void addErrorItem(ParserEvent parserEvent, String event) {
		if (parserEvent != null)
			parserEvent.addItem(new ParserEventErrorItem(event));
	}

	public static void setSelectedObject(ParserEvent parserEvent, BZObject selectedObject) {
		if (parserEvent != null)
			parserEvent.setSelectedObject(selectedObject);
	}

	public static void addItem(ParserEvent parserEvent, String trigger, BZNamedObject object) { //добавить счет или категорию
		if (parserEvent != null)
			parserEvent.addItem(new ParserEventObjectItem(trigger, object));
	}

	public static void addMoneyItem(ParserEvent parserEvent, String trigger, BZNamedObject object, double money) {
		// Unlike the object helper above, this one also drops the item when the trigger or the
		// object is null.
		if (parserEvent != null && trigger != null && object != null)
			parserEvent.addItem(new ParserEventMoneyItem(trigger, object, money));
	}

	public static void addItem(ParserEvent parserEvent, BZNamedObject srcObject, BZNamedObject targetObject) { //добавить счет или категорию
		// The source text is empty, because this item's chip text shows only the two objects.
		if (parserEvent != null && srcObject != null && targetObject != null)
			parserEvent.addItem(new ParserEventObject2ObjectItem("", srcObject, targetObject));
	}

	@Override
	public int getLayoutRes() {
		return R.layout.flex_item_simple;
	}

	@Override
	protected boolean isFlexArchived() {
		return true;
	}

	@Override
	public int getFlexLayoutResource() {
		return R.layout.flex_parser_event;
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
		// The content view is prepared before the holder is created, because the holder looks up
		// item_chipGroup inside that view.
		setupContentView(view, adapter);
		return new ViewHolder(view, adapter);
	}

	@Override
	public boolean isCheckable() {
		return false;
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
		super.bindViewHolder(adapter, holder, position, payloads);
		Context context = holder.itemView.getContext();
		ViewHolder viewHolder = (ViewHolder)holder;
		// Removes the chips from a recycled holder first; otherwise chips from an earlier binding
		// would stay next to the new ones.
		viewHolder.mChipGroup.removeAllViews();
		// With exactly one item, null is passed, so no chip is marked selected.
		BZObject selectedObject = mParserEventItems.size() > 1 ? mSelectedObject : null; //для одного event
		for (ParserEventSimpleItem item: mParserEventItems) {
			viewHolder.mChipGroup.addView(item.getView(context, selectedObject));
		}
	}
}

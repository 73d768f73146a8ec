/*
 * Represents one result of parsing a message as a list row: the text found in the message, what it
 * was mapped to (a target object or a plain target text), and any further objects linked to that
 * target. For the FlexibleAdapter list, createViewHolder builds a ViewHolder that looks up the
 * ParserEventView inside the row. bindViewHolder then passes this event to that view, which draws
 * it as chips.
 */
package bme.database.virtualobjects;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.ui.flexibleadapter.BZNamedViewHolder;
import bme.ui.parserview.ParserEventView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

public class ParserEvent extends BZCodedObject {
    private String mSource;
    private String mSearchPattern;
    private BZNamedObject mTargetObject;
    private String mTargetText;
    /**
     * Created in both constructors, so getConnectedObjects never returns null and ParserEventView
     * can loop over it without a check.
     */
    private BZNamedObjects mConnectedObjects;

    public ParserEvent() {
        super();
        setTableName("ParserEvents");
        mConnectedObjects = new BZNamedObjects();
    }

    public ParserEvent(String code) {
        super(code);
        setTableName("ParserEvents");
        mConnectedObjects = new BZNamedObjects();
    }

    public void setTargetObject(BZNamedObject targetObject) {
        mTargetObject = targetObject;
    }

    public void setSearchPattern(String searchPattern) {
        mSearchPattern = searchPattern;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public String getSource() {
        return mSource;
    }

    /**
     * Returns the same field as getTargetObject; ParserEventView reads the target through this
     * name.
     */
    public BZNamedObject getObject() {
        return mTargetObject;
    }

    public BZNamedObject getTargetObject() {
        return mTargetObject;
    }

    public void addConnectedObject(BZNamedObject newObject) {
        mConnectedObjects.add(newObject);
    }

    public BZNamedObjects getConnectedObjects() {
        return mConnectedObjects;
    }

    public void setTargetText(String targetText) {
        mTargetText = targetText;
    }

    public String getTargetText() {
        return mTargetText;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        setupContentView(view, adapter);
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The cast holds only for holders made by createViewHolder above; a holder of any other
        // type would throw ClassCastException here.
        super.bindViewHolder(adapter, holder, position, payloads);
        ((ViewHolder) holder).mParserEventView.setParserEvent(this);
    }

    @Override
    protected boolean isFlexArchived() {
        return true;
    }

    @Override
    public boolean isCheckable() {
        return false;
    }

    @Override
    public int getFlexLayoutResource() {
        return R.layout.flex_parser_event;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.flex_item_simple;
    }

    /*
     * ViewHolder class for Android FlexibleAdapter library
     */
    static class ViewHolder extends BZNamedViewHolder {
        public ParserEventView mParserEventView;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            // The row layout must contain R.id.item_parser_event_view, otherwise this field is
            // null and binding fails when setParserEvent is called on it.
            mParserEventView = (ParserEventView) view.findViewById(R.id.item_parser_event_view);
        }
    }
}

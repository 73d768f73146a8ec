/*
 * Chip that shows a tagged text item and can paint the item's prefix over its left edge after the
 * normal chip drawing. refreshText copies the item's text into the chip, and setPrefixVisible
 * controls whether onDraw paints the prefix.
 */
package bme.ui.chipgroup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import biz.velrilix.budgetlib.R;

import bme.ui.view.BZAppColors;
import bme.ui.view.TaggedTextItem;

public class TagChip extends BaseChip {

    /**
     * Reused by onDraw, so drawing does not allocate a new Rect on each frame.
     */
    private final Rect mTempRect = new Rect();

    private TaggedTextItem mTag;
    private Paint mPaint;
    private boolean mPrefixVisible;

    public TagChip(@NonNull Context context) {
        super(context);
        setChipIconSizeResource(R.dimen.chip_icon_size);
        instaniatePaint();
    }

    public TagChip(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, R.style.Widget_MaterialComponents_Chip_Action);
        setChipIconSizeResource(R.dimen.chip_icon_size);
        instaniatePaint();
    }

    public TagChip(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setChipIconSizeResource(R.dimen.chip_icon_size);
        instaniatePaint();
    }

    public void setTaggetTextIem(TaggedTextItem tag) {
        this.mTag = tag;
    }
        
    /**
     * The paint copies the chip's text size at construction time, so a later change of text size
     * does not reach the prefix.
     */
    private void instaniatePaint() {
        mPaint = new Paint();
        mPaint.setColor(BZAppColors.SECONDARY_TEXT_COLOR);
        mPaint.setTextSize(getTextSize());
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public TaggedTextItem getTaggetTextIem()
    {
        return mTag;
    }

    /**
     * Does nothing until a tag item has been set.
     */
    public void refreshText() {
        if (mTag != null) {
            setText(mTag.getText());
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The prefix is drawn only when enabled, a tag is set and the trimmed prefix is not empty;
        // it starts at x 0 with its baseline on the bottom of the drawing rect.
        if (mPrefixVisible && mTag != null) {
            String prefix = mTag.getPrefix().trim();
            if (!TextUtils.isEmpty(prefix)) {
                getDrawingRect(mTempRect);
                canvas.drawText(prefix, 0, mTempRect.bottom, mPaint);
            }
        }
    }

    public void setPrefixVisible(boolean visible) {
        this.mPrefixVisible = visible;
    }

}

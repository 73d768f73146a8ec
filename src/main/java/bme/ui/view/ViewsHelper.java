/*
 * Static helpers that fill, colour and show or hide Android views for list rows, summary cards and
 * floating action buttons. The button helpers attach scroll listeners that keep a hidden/visible
 * state in the button's tag and animate it in the style picked in the app preferences. The many
 * text helpers look up a child view by id, format a number with the given DecimalFormat and either
 * show it or hide it. The hide rule is one of three kinds: an exact zero test, the ZERO tolerance,
 * or a comparison with other values. Colours come either from the caller or from BZAppColors, and
 * a few helpers adapt to older platform levels.
 */
package bme.ui.view;

import android.animation.Animator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import bme.ui.preferences.BZAppPreferences;
import bme.utils.android.BZAssetManager;
import bme.utils.android.BZScreen;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.davidea.fastscroller.FastScroller;

import java.text.DecimalFormat;

/**
 * Holds only static methods and constants, so it keeps no state of its own; the only state it
 * touches is the tag and animation properties of the views passed in.
 */
public class ViewsHelper {

    /**
     * Values stored in the action button's tag; a null tag counts as visible, so a freshly
     * inflated button can be hidden on the first scroll.
     */
    private static final int STATE_ACTION_BUTTON_VISIBLE = 1;
    private static final int STATE_ACTION_BUTTON_HIDDEN  = 2;
    /**
     * Durations in milliseconds: the alpha fade uses 400, the slide 600 and the scale 200.
     */
    private static final int DURATION                    = 400;
    private static final int MOVE_DURATION               = 600;
    private static final int SCALE_DURATION              = 200;
    /**
     * Animation kinds that public callers pass to setVisibility; they match the preference strings
     * "1", "2" and "3" read in the private overload.
     */
    public static final  int ANIMATION_MOVE_DOWN         = 1;
    public static final  int ANIMATION_SCALE             = 2;
    public static final  int ANIMATION_ALPHA             = 3;

    private static final float ACTION_BUTTON_VISIBLE = 1f;
    private static final float ACTION_BUTTON_HIDDEN  = 0f;

    /**
     * Tolerance for the "near zero" checks. A value whose absolute size is at most 0.00001 is
     * treated as zero, so 0.000005 is hidden while 0.00002 is shown. It is public and not final,
     * so any caller that reassigns it changes every tolerant check below.
     */
    public static double ZERO = 0.00001d;

    /**
     * Replaces the button's tint with one solid colour for all states, so pressed and disabled
     * states show the same colour.
     */
    public static void setActionButtonColor(final FloatingActionButton actionButton) {
        actionButton.setBackgroundTintList(ColorStateList.valueOf(BZAppColors.ACTION_BUTTON_COLOR));
    }

    /**
     * Hides the button while the fast scroller is being dragged and shows it again when dragging
     * stops. Nothing is attached if either argument is null.
     */
    public static void setActionButtonHideBehaviour(final Context context, final FastScroller scroller, final View actionButton) {

        if (scroller != null && actionButton != null) {
            // Hide the action button while the fast scroller is being dragged
            scroller.addOnScrollStateChangeListener(new FastScroller.OnScrollStateChangeListener() {
                @Override
                public void onFastScrollerStateChange(boolean scrolling) {
                    // The tag check makes each transition happen once per drag. Repeated state
                    // callbacks with the same flag do not restart the animation. The tag must be
                    // null or an Integer, or the cast throws.
                    if (scrolling) {
                        // hide action button
                        if (actionButton.getTag() == null || (Integer) actionButton.getTag() == STATE_ACTION_BUTTON_VISIBLE) {
                            actionButton.setTag(STATE_ACTION_BUTTON_HIDDEN);
                            setVisibility(context, actionButton, false);
                        }
                    } else {
                        // show action button
                        if (actionButton.getTag() != null && (Integer) actionButton.getTag() == STATE_ACTION_BUTTON_HIDDEN) {
                            actionButton.setTag(STATE_ACTION_BUTTON_VISIBLE);
                            ViewsHelper.setVisibility(context, actionButton, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Hides the button on downward scrolling and shows it on upward scrolling. It does nothing
     * unless the view is a RecyclerView. It shares the tag states with the fast scroller overload,
     * so both can drive the same button without fighting.
     */
    public static void setActionButtonHideBehaviour(final Context context, View recyclerView, final View actionButton) {
        if (recyclerView != null && actionButton != null && RecyclerView.class.isAssignableFrom(recyclerView.getClass())) {
            ((RecyclerView) recyclerView).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Positive dy means the content moved up because the user scrolled down. A dy
                    // of zero, as in a layout pass with no movement, changes nothing.
                    if (dy > 0) {
                        if (actionButton.getTag() == null || (Integer) actionButton.getTag() == STATE_ACTION_BUTTON_VISIBLE) {
                            actionButton.setTag(STATE_ACTION_BUTTON_HIDDEN);
                            ViewsHelper.setVisibility(context, actionButton, false);
                        }
                    } else if (dy < 0) {
                        if (actionButton.getTag() != null && (Integer) actionButton.getTag() == STATE_ACTION_BUTTON_HIDDEN) {
                            actionButton.setTag(STATE_ACTION_BUTTON_VISIBLE);
                            ViewsHelper.setVisibility(context, actionButton, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Maps the preference string to an animation kind. Null or "1" gives the slide, "2" gives
     * scale and "3" gives alpha. Any other string also falls back to the slide, because type
     * starts as ANIMATION_MOVE_DOWN.
     */
    private static void setVisibility(Context context, final View view, boolean visible) {
        String value = BZAppPreferences.getActionButtonAnimation(context);
        int type = ViewsHelper.ANIMATION_MOVE_DOWN;
        if (value == null || value.equals("1")) {
            type = ANIMATION_MOVE_DOWN;
        } else if (value.equals("2")) {
            type = ANIMATION_SCALE;
        } else if (value.equals("3")) {
            type = ANIMATION_ALPHA;
        }
        setVisibility(view, type, visible);
    }

    /**
     * Builds a listener that applies the given visibility constant only when the animation ends.
     * The view then stays visible while it animates and changes state afterwards. The start,
     * cancel and repeat callbacks do nothing.
     */
    private static Animator.AnimatorListener makeListener(final View view, final int visibility) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                view.setVisibility(visibility);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        };
    }

    /**
     * Shows or hides a view with the chosen animation. Below API 14 it always uses a view
     * animation that fades alpha and ignores type. From 14 on it uses ViewPropertyAnimator, and an
     * unknown type does nothing at all.
     */
    public static void setVisibility(final View view, int type, boolean visible) {

        // The old path swaps from and to, so a hide fades from 1 to 0 and a show from 0 to 1 over
        // 400 ms.
        if (Build.VERSION.SDK_INT < 14) {
            float toValue = ACTION_BUTTON_VISIBLE;
            float fromValue = ACTION_BUTTON_HIDDEN;
            if (!visible) {
                toValue = ACTION_BUTTON_HIDDEN;
                fromValue = ACTION_BUTTON_VISIBLE;
            }
            view.startAnimation(getAlphaAnimation(view, fromValue, toValue, DURATION));
        } else {
            // The slide only moves the view and leaves it enabled. It relies on the view sitting
            // off-screen to keep it from being tapped.
            if (type == ANIMATION_MOVE_DOWN) {
                if (visible) {
                    setMoveAnimation(view, 1, MOVE_DURATION);
                } else {
                    setMoveAnimation(view, 0, MOVE_DURATION);
                }
            } else if (type == ANIMATION_SCALE) {
                // A view scaled to zero or faded out still exists in the layout. Disabling it when
                // hidden and enabling it when shown keeps its state in line with what the user
                // sees.
                if (visible) {
                    setScaleAnimation(view, 1, SCALE_DURATION);
                    view.setEnabled(true);
                } else {
                    setScaleAnimation(view, 0, SCALE_DURATION);
                    view.setEnabled(false);
                }
            } else if (type == ANIMATION_ALPHA) {
                if (visible) {
                    setAlphaAnimation(view, 1, DURATION);
                    view.setEnabled(true);
                } else {
                    setAlphaAnimation(view, 0, DURATION);
                    view.setEnabled(false);
                }
            }
        }
    }

    /**
     * Animates the view's y property. With fromY 0 (hide) the target is the view's layout top plus
     * the parent's bottom, which pushes it below the parent. For example, top 500 and parent
     * bottom 800 give y 1300. With any other fromY the target is the layout top itself, which
     * returns the view to its place. The parent must be a View, as the cast assumes.
     */
    private static void setMoveAnimation(View view, final int fromY, long duration) {
        int toY = 0;
        if (fromY == 0)
            toY = ((View) view.getParent()).getBottom();
        ViewPropertyAnimator animator = view.animate();
        animator.setDuration(duration);
        // getTop is the layout position and is not changed by animating y, so repeated hides never
        // add up offsets.
        animator.y(view.getTop() + toY);
        animator.start();
    }

    /**
     * Scales both axes to the whole number given. Callers pass only 0 or 1, so the view either
     * collapses to its pivot or returns to full size.
     */
    private static void setScaleAnimation(View view, int scale, long duration) {
        ViewPropertyAnimator animator = view.animate();
        animator.setDuration(duration);
        animator.scaleX(scale);
        animator.scaleY(scale);
        animator.start();
    }

    /**
     * Animates alpha to 0 or 1. The view stays in place, which is why the caller also toggles
     * enabled.
     */
    private static void setAlphaAnimation(View view, int alpha, long duration) {
        ViewPropertyAnimator animator = view.animate();
        animator.setDuration(duration);
        animator.alpha(alpha);
        animator.start();
    }

    /**
     * Posts a delayed reveal: 25 ms later the button becomes VISIBLE and fades in from 0 to 1 over
     * 50 ms. The post runs on the view's message queue, so the change happens on the UI thread
     * after the current layout work.
     */
    public static void setActionButtonAppearanceBehaviour(final FloatingActionButton actionButton) {

        actionButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                actionButton.setVisibility(View.VISIBLE);
                Animation fadeIn = getAlphaAnimation(actionButton, 0, 1, 50);
                actionButton.startAnimation(fadeIn);
            }
        }, 25);
    }

    /**
     * Renders the view into a new ARGB_8888 bitmap of its current size. The view must already be
     * measured and laid out, because Bitmap.createBitmap rejects a zero width or height.
     */
    public static Bitmap convertToBitmap(View view) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        view.draw(c);
        return b;
    }

    /**
     * The view argument is not read; only the alpha range and duration shape the animation.
     */
    private static Animation getAlphaAnimation(View view, float fromAlpha, float toAlpha, long duration) {
        Animation fadeIn = new AlphaAnimation(fromAlpha, toAlpha);
        fadeIn.setDuration(duration);
        // fillAfter keeps the final alpha once the animation ends. Without it the view would snap
        // back to its earlier look, so a hidden button would reappear.
        fadeIn.setFillAfter(true);
        return fadeIn;
    }

    /**
     * Below API 11 there is no setAlpha, so it runs a 50 ms view fade from 0 to the target that
     * stays applied. Newer versions set the alpha property at once.
     */
    public static void setViewAlpha(View view, float alpha) {
        if (Build.VERSION.SDK_INT < 11) {
            Animation fadeIn = new AlphaAnimation(0, alpha);
            fadeIn.setDuration(50);
            fadeIn.setFillAfter(true);
            view.startAnimation(fadeIn);
        } else {
            view.setAlpha(alpha);
        }
    }

    /**
     * Looks up an IconTextView by id and hides it for null or empty text. Otherwise it sets the
     * icon prefix in normal style and the text colour, then shows it. A missing view is skipped,
     * but a view of another type under that id makes the cast throw.
     */
    public static void setIconTextOrGone(View view,
                                         int textViewId,
                                         String iconInnerText,
                                         int iconColor,
                                         String text,
                                         int textColor) {
        IconTextView textView = (IconTextView) view.findViewById(textViewId);
        if (textView != null) {
            if (text == null || text.isEmpty()) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setIconText(iconInnerText, iconColor, Typeface.NORMAL, text);
                textView.setTextColor(textColor);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    public static void setGone(View view, int viewId) {
        View childView = view.findViewById(viewId);
        if (childView != null) {
            childView.setVisibility(View.GONE);
        }
    }

    public static void setInvisible(View view, int viewId) {
        View childView = view.findViewById(viewId);
        if (childView != null) {
            childView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same show-or-hide rule for a TextView the caller already holds. Null or empty text gives
     * GONE, so the view takes no space.
     */
    public static void setTextOrGone(TextView textView, String text, int textColor) {
        if (textView != null) {
            if (text == null || text.isEmpty()) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(text);
                textView.setTextColor(textColor);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * IconTextView form that passes -1 as the style argument instead of Typeface.NORMAL. It uses
     * the icon colour for the text too, so icon and text share one colour.
     */
    public static void setTextOrGone(IconTextView textView,
                                     String text,
                                     int iconColor,
                                     String iconInnerText) {
        if (textView != null) {
            if (text == null || text.isEmpty()) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setIconText(iconInnerText, iconColor, -1, text);
                textView.setTextColor(iconColor);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Id-based form of the plain text helper; the found view must be a TextView.
     */
    public static void setTextOrGone(View view, int textViewId, String text, int textColor) {
        TextView textView = (TextView) view.findViewById(textViewId);
        if (textView != null) {
            if (text == null || text.isEmpty()) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(text);
                textView.setTextColor(textColor);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Id-based form of the IconTextView helper with the style argument -1 and one colour for icon
     * and text.
     */
    public static void setTextOrGone(View view, int textViewId, String text, int iconColor, String iconInnerText) {
        IconTextView textView = (IconTextView) view.findViewById(textViewId);
        if (textView != null) {
            if (text == null || text.isEmpty()) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setIconText(iconInnerText, iconColor, -1, text);
                textView.setTextColor(iconColor);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows a formatted number coloured by sign, and hides it when it lies within ZERO of zero.
     * For example, -3.5 shows in negativeColor, 0.000005 is hidden, and 2 shows in positiveColor.
     */
    public static void setTextOrGone(final TextView textView, double value, DecimalFormat formatter, int negativeColor, int positiveColor) {
        if (textView != null) {
            if (Math.abs(value) > ZERO) {
                textView.setText(formatter.format(value));
                if (value < -ZERO) {
                    textView.setTextColor(negativeColor);
                } else {
                    textView.setTextColor(positiveColor);
                }
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Id-based form of the tolerant signed-number helper above, with the same hide and colour
     * rules.
     */
    public static void setTextOrGone(final View view, int textViewId, double value, DecimalFormat formatter, int negativeColor, int positiveColor) {
        TextView textView = (TextView) view.findViewById(textViewId);
        if (textView != null) {
            if (Math.abs(value) > ZERO) {
                textView.setText(formatter.format(value));
                if (value < -ZERO) {
                    textView.setTextColor(negativeColor);
                } else {
                    textView.setTextColor(positiveColor);
                }
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows value1 only when both value1 and value2 are exactly non-zero; value2 only gates
     * visibility and is never displayed. A textColor of 0 leaves the view's current colour
     * unchanged.
     */
    public static void setTextOrGone(final View view, int textViewId, double value1, double value2, DecimalFormat formatter, int textColor) {
        TextView textView = (TextView) view.findViewById(textViewId);
        if (textView != null) {
            if (value1 == 0 || value2 == 0) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(formatter.format(value1));
                if (textColor != 0) {
                    textView.setTextColor(textColor);
                }
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Visibility follows compareValue (hidden when it lies within ZERO of zero), while the text
     * and sign colour come from value. So value 0 with compareValue 5 still shows "0" in
     * positiveColor.
     */
    public static void setTextOrGoneOnZeroValue(final View view, int textViewId,
                                                double value, double compareValue,
                                                DecimalFormat formatter, int negativeColor, int positiveColor) {
        TextView textView = (TextView) view.findViewById(textViewId);
        if (textView != null) {
            if (Math.abs(compareValue) > ZERO) {
                textView.setText(formatter.format(value));
                if (value < -ZERO) {
                    textView.setTextColor(negativeColor);
                } else {
                    textView.setTextColor(positiveColor);
                }
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Exact-zero test: any non-zero value, however small, is shown. The suffix is appended after
     * formatting, so 12.5 with a "0.0" pattern and "%" gives "12.5%". A textColor of 0 keeps the
     * existing colour.
     */
    public static void setTextOrGone(final View view, int textViewId, double value, DecimalFormat formatter, int textColor, String suffix) {
        TextView textView = (TextView) view.findViewById(textViewId);
        if (textView != null) {
            if (value != 0) {
                textView.setText(formatter.format(value) + suffix);
                if (textColor != 0) {
                    textView.setTextColor(textColor);
                }
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same as the suffix form with no suffix; hides only on an exact 0.
     */
    public static void setTextOrGone(final View view, int textViewId, double value, DecimalFormat formatter, int textColor) {
        TextView textView = (TextView) view.findViewById(textViewId);
        if (textView != null) {
            if (value != 0) {
                textView.setText(formatter.format(value));
                if (textColor != 0) {
                    textView.setTextColor(textColor);
                }
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Delegates with alpha -1, which setText treats as "leave alpha alone".
     */
    public static boolean setTwoColumnsLayoutOrGone(final View parentView,
                                                int layoutViewResId,
                                                int titleViewId, double titleValue, int titleColor,
                                                int textViewId, double textValue, int textColor,
                                                DecimalFormat formatter) {

        return setTwoColumnsLayoutOrGone(
                parentView,
                layoutViewResId,
                titleViewId, titleValue, titleColor,
                textViewId, textValue, textColor,
                -1,
                formatter);
    }

    /**
     * Shows the row container and fills both columns unless both values are exactly zero. A single
     * non-zero value still shows the row, with the other column as a formatted zero. It returns
     * true only when the row was shown, and false when the container is missing or hidden, so
     * callers can tell whether anything was shown.
     */
    public static boolean setTwoColumnsLayoutOrGone(final View parentView,
                                                int layoutViewResId,
                                                int titleViewId, double titleValue, int titleColor,
                                                int textViewId, double textValue, int textColor,
                                                float alpha,
                                                DecimalFormat formatter) {
        boolean result = false;
        View layoutView = parentView.findViewById(layoutViewResId);
        if (layoutView != null) {
            if (titleValue == 0 && textValue == 0) {
                layoutView.setVisibility(View.GONE);
            } else {
                layoutView.setVisibility(View.VISIBLE);
                ViewsHelper.setText(parentView, titleViewId, titleValue, formatter, titleColor, alpha);
                ViewsHelper.setText(parentView, textViewId, textValue, formatter, textColor, alpha);
                result = true;

            }
        }
        return result;
    }

    /**
     * Blanks the text instead of hiding the view, so its layout space is kept and the columns stay
     * aligned. On zero the colour is left as it was. Zero here means exactly 0.
     */
    public static void setTextOrHide(final View view, int textViewId, double value, DecimalFormat formatter, int textColor) {
        TextView textView = (TextView) view.findViewById(textViewId);
        if (textView != null) {
            if (value != 0) {
                textView.setText(formatter.format(value));
                if (textColor != 0) {
                    textView.setTextColor(textColor);
                }
            } else {
                textView.setText("");
            }
        }

    }

    /**
     * Tolerant signed-colour form of setTextOrHide. Values within ZERO of zero become empty text,
     * and the view's visibility is never changed.
     */
    public static void setTextOrHide(final View view, int textViewId, double value, DecimalFormat formatter, int negativeColor, int positiveColor) {
        TextView textView = (TextView) view.findViewById(textViewId);
        if (textView != null) {
            if (Math.abs(value) > ZERO) {
                textView.setText(formatter.format(value));
                if (value < -ZERO) {
                    textView.setTextColor(negativeColor);
                } else {
                    textView.setTextColor(positiveColor);
                }
            } else {
                textView.setText("");
            }
        }
    }

    /**
     * Shorthand that passes alpha -1f, so no alpha is applied.
     */
    public static void setText(final View view, int textViewResId, double value, DecimalFormat formatter, int textColor) {
        setText(view, textViewResId, value, formatter, textColor, -1f);
    }

    /**
     * Always makes the view visible and shows the formatted value, even for zero. The alpha is
     * applied only when a non-zero colour is given and alpha is 0 or more, so passing colour 0
     * also skips alpha.
     */
    public static void setText(final View view, int textViewResId, double value, DecimalFormat formatter, int textColor, float alpha) {
        TextView textView = (TextView) view.findViewById(textViewResId);
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(formatter.format(value));
            if (textColor != 0) {
                textView.setTextColor(textColor);
                if (alpha >= 0) {
                    setViewAlpha(textView, alpha);
                }
            }
        }
    }

    /**
     * Always shows the value, zero included, and picks the colour by sign with the ZERO tolerance.
     * So -0.000001 is coloured as positive.
     */
    public static void setText(final View view,
                               int textViewResId, double value,
                               DecimalFormat formatter,
                               int negativeColor, int positiveColor) {
        TextView textView = (TextView) view.findViewById(textViewResId);
        if (textView != null) {
            textView.setText(formatter.format(value));
            textView.setVisibility(View.VISIBLE);
            if (value < -ZERO) {
                textView.setTextColor(negativeColor);
            } else {
                textView.setTextColor(positiveColor);
            }
        }
    }

    /**
     * View.setBackground exists only from API 16; older devices use the earlier
     * setBackgroundDrawable, which takes the same drawable.
     */
    public static void setBackgroundColor(final View view, int color) {
        // For 4.1 and above use platform method
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(new ColorDrawable(color));
        }
        // Older versions
        else {
            view.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /**
     * Hides the view when value equals compareValue exactly; otherwise it shows value coloured by
     * sign. Doubles are compared with !=, so 0.1+0.2 against 0.3 counts as different and is shown.
     */
    public static void setTextOrGoneIfEqual(final View container,
                                            int textViewResId,
                                            double value, double compareValue,
                                            DecimalFormat formatter,
                                            int negativeColor, int positiveColor) {
        TextView textView = (TextView) container.findViewById(textViewResId);
        if (textView != null) {
            if (value != compareValue) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(formatter.format(value));
                if (value < -ZERO) {
                    textView.setTextColor(negativeColor);
                } else {
                    textView.setTextColor(positiveColor);
                }
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A maximum of zero or less hides the bar. A negative progress value is added to the maximum
     * before the ratio decides the tint: below 0.3 low, below 0.7 middle, otherwise high. For
     * example, max 100 and progress -20 give 80, a ratio of 0.8 and the high colour.
     */
    public static void setProgressBarForAvailableBalance(final View container, int progressBarResId, double maxValue, double progressValue) {
        ProgressBar progressBar = (ProgressBar) container.findViewById(progressBarResId);
        if (progressBar != null) {
            if (maxValue <= 0) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                // The bar takes whole numbers, so the maximum and progress are cut off, not
                // rounded: 99.9 becomes 99.
                progressBar.setMax((int) maxValue);
                if (progressValue < 0)
                    progressValue = maxValue + progressValue;
                else
                    progressValue = maxValue;

                progressBar.setProgress((int) progressValue);

                double limit1 = progressValue / maxValue;
                if (limit1 < 0.3) {
                    progressBar.getProgressDrawable().setColorFilter(BZAppColors.BALANCE_INDICATOR_LOW_COLOR, PorterDuff.Mode.SRC_IN);
                } else if (limit1 < 0.7) {
                    progressBar.getProgressDrawable().setColorFilter(BZAppColors.BALANCE_INDICATOR_MIDDLE_COLOR, PorterDuff.Mode.SRC_IN);
                } else {
                    progressBar.getProgressDrawable().setColorFilter(BZAppColors.BALANCE_INDICATOR_HIGH_COLOR, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Hidden only when the maximum is exactly zero. A negative maximum flips the sign of both
     * numbers, so max -200 and progress -50 show as 50 out of 200. The tint is applied to the
     * progress drawable with SRC_IN so only its filled pixels take the colour.
     */
    public static void setProgressBarOrGoneIfZero(final View container, int progressBarResId, double maxValue, double progressValue, int color) {
        ProgressBar progressBar = (ProgressBar) container.findViewById(progressBarResId);
        if (progressBar != null) {
            if (maxValue == 0) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                if (maxValue > 0) {
                    progressBar.setMax((int) maxValue);
                    progressBar.setProgress((int) progressValue);
                } else {
                    progressBar.setMax(-(int) maxValue);
                    progressBar.setProgress(-(int) progressValue);
                }
                progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Shorthand that passes -1 for both label ids, so no label is set.
     */
    public static void setTextOrGoneLayoutIfEqual(final View container,
                                                  int layoutViewId,
                                                  int textViewResId,
                                                  double value, double compareValue,
                                                  DecimalFormat formatter,
                                                  int negativeColor, int positiveColor) {
        setTextOrGoneLayoutIfEqual(container,
                layoutViewId, -1, -1,
                textViewResId, value, compareValue,
                formatter,
                negativeColor, positiveColor);
    }

    /**
     * Shows or hides a whole container instead of just the text. It acts only when both the
     * container and the text view are found. When value differs exactly from compareValue, the
     * container shows and the value is coloured by sign. The label is filled from a string
     * resource only when both label arguments are positive, so -1 skips it.
     */
    public static void setTextOrGoneLayoutIfEqual(final View container,
                                                  int layoutViewId,
                                                  int label1Id, int label1ResId,
                                                  int textViewResId,
                                                  double value, double compareValue,
                                                  DecimalFormat formatter,
                                                  int negativeColor, int positiveColor) {
        View layoutView = container.findViewById(layoutViewId);
        TextView textView = (TextView) container.findViewById(textViewResId);
        if (textView != null && layoutView!= null) {
            if (value != compareValue) {
                layoutView.setVisibility(View.VISIBLE);
                textView.setText(formatter.format(value));
                if (value < -ZERO) {
                    textView.setTextColor(negativeColor);
                } else {
                    textView.setTextColor(positiveColor);
                }
                if (label1Id > 0 && label1ResId > 0) {
                    TextView tv1 = (TextView) container.findViewById(label1Id);
                    if (tv1 != null) {
                        tv1.setText(label1ResId);
                    }
                }
            } else {
                layoutView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the container with the signed, coloured value when compare is true and hides it
     * otherwise. Nothing happens unless both views exist.
     */
    public static void setTextOrGoneLayoutIfFalse(final View container,
                                                  int layoutViewId,
                                                  int textViewResId,
                                                  double value, boolean compare,
                                                  DecimalFormat formatter,
                                                  int negativeColor, int positiveColor) {
        View layoutView = container.findViewById(layoutViewId);
        TextView textView = (TextView) container.findViewById(textViewResId);
        if (textView != null && layoutView != null) {
            if (compare) {
                layoutView.setVisibility(View.VISIBLE);
                textView.setText(formatter.format(value));
                if (value < -ZERO) {
                    textView.setTextColor(negativeColor);
                } else {
                    textView.setTextColor(positiveColor);
                }
            } else {
                layoutView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the view only when both compare values are exactly zero. One non-zero compare value is
     * enough to show value, coloured by sign.
     */
    public static void setTextOrGoneIfAllZeros(final View container,
                                               int textViewResId,
                                               double value, double compareValue1, double compareValue2,
                                               DecimalFormat formatter,
                                               int negativeColor, int positiveColor) {
        TextView textView = (TextView) container.findViewById(textViewResId);
        if (textView != null) {
            if (compareValue1 == 0 && compareValue2 == 0) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(formatter.format(value));
                if (value < -ZERO) {
                    textView.setTextColor(negativeColor);
                } else {
                    textView.setTextColor(positiveColor);
                }
            }
        }
    }


    /**
     * Stricter partner of the method above: either compare value being exactly zero hides the
     * view, so both must be non-zero for value to show.
     */
    public static void setTextOrGoneIfAnyZeros(final View container,
                                               int textViewResId,
                                               double value, double compareValue1, double compareValue2,
                                               DecimalFormat formatter,
                                               int negativeColor, int positiveColor) {
        TextView textView = (TextView) container.findViewById(textViewResId);
        if (textView != null) {
            if (compareValue1 == 0 || compareValue2 == 0) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(formatter.format(value));
                if (value < -ZERO) {
                    textView.setTextColor(negativeColor);
                } else {
                    textView.setTextColor(positiveColor);
                }
            }
        }
    }

    /**
     * Sets any visibility constant on a child found by id and ignores a missing id.
     */
    public static void setViewVisibility(View container, int viewResId, int visibility) {

        View view = container.findViewById(viewResId);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Appends " prompt " and then the non-zero values, joined by " & " when both are present. With
     * values 5 and 0 it adds " prompt 5"; with 5 and 3 it adds " prompt 5 & 3"; with both zero it
     * adds nothing. The tests are exact comparisons with 0.
     */
    public static void putPairIfNonZero(Context context, StringBuilder infoMessage,
                                        int promptResId,
                                        double value1, double value2,
                                        DecimalFormat formatter) {
        if (value1 != 0 || value2 != 0) {
            infoMessage.append(" ");
            infoMessage.append(context.getString(promptResId));
            infoMessage.append(" ");
            if (value1 != 0) {
                infoMessage.append(formatter.format(value1));
            }
            if (value1 != 0 && value2 != 0) {
                infoMessage.append(" & ");
            }
            if (value2 != 0) {
                infoMessage.append(formatter.format(value2));
            }
        }
    }

    /**
     * Adds the view to the parent, either directly or wrapped in a new CardView with a 4 dp corner
     * radius and full width. The card gets a 1 dp bottom margin and a top margin of 6 dp or 1 dp
     * depending on marginTop. When tabSeparatorVisible is false the card is still added but set to
     * GONE, so it can be shown later without rebuilding.
     */
    public static void addCardView(Context context, ViewGroup parentView, View view,
                                   boolean isCardViewVisible,
                                   boolean marginTop, boolean tabSeparatorVisible) {
        LinearLayout.LayoutParams llparams;
        if (isCardViewVisible) {
            int def_radius = 4;
            int def_elevation = 1;
            int radius = BZScreen.dp2Px(context, def_radius);

            CardView card = new CardView(context);

            // Before API 21 the card elevation has to be set explicitly
            if (Build.VERSION.SDK_INT < 21) {
                int elevation = BZScreen.dp2Px(context, def_elevation);
                card.setPreventCornerOverlap(false);
                card.setMaxCardElevation(elevation);
            }

            card.setRadius(radius);

            llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            card.setLayoutParams(llparams);

            // LinearLayout.LayoutParams extends MarginLayoutParams, so this cast succeeds, and
            // editing the margins in place changes the params the card holds.
            ViewGroup.MarginLayoutParams marginLayoutParams =
                    (ViewGroup.MarginLayoutParams) card.getLayoutParams();

            int bottomMarginDp = 1;
            int bottomMarginPx = BZScreen.dp2Px(context, bottomMarginDp);
            if (marginTop) {
                int topMarginDp = 6;
                int topMarginPx = BZScreen.dp2Px(context, topMarginDp);
                marginLayoutParams.setMargins(
                        0, topMarginPx,
                        0, bottomMarginPx);
            } else {
                marginLayoutParams.setMargins(
                        0, bottomMarginPx,
                        0, bottomMarginPx);
            }
            // The margins were changed after setLayoutParams, so a layout request makes the new
            // values take effect.
            card.requestLayout();
            card.addView(view);
            if (!tabSeparatorVisible) {
                card.setVisibility(View.GONE);
            }
            parentView.addView(card);

        } else {
            parentView.addView(view);
        }

    }

    /**
     * Uses colour 0, which the full form replaces with the secondary text colour.
     */
    public static Spannable getIconSpannable(Context context, String iconInnerText) {
        return getIconSpannable(context, iconInnerText, 0);
    }

    /**
     * Applies the bundled icon font and a colour to the first character only (span 0 to 1), so the
     * string must not be empty or setSpan throws. Any later characters keep the default font and
     * colour. The typeface is requested from BZAssetManager on each call.
     */
    public static Spannable getIconSpannable(Context context, String iconInnerText, int color) {
        Typeface fontAwesomeTypeface = BZAssetManager.createTypeface(
                context,
                "fonts/fontawesome-webfont.ttf");

        if (color == 0) {
            color = BZAppColors.SECONDARY_TEXT_COLOR;
        }
        Spannable iconFont = new SpannableString(iconInnerText);
        iconFont.setSpan(new BZTypefaceSpan(fontAwesomeTypeface),
                0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        iconFont.setSpan(new ForegroundColorSpan(color),
                0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return iconFont;
    }
}

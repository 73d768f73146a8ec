// Stand-in for android-lockpattern's LockPatternActivity: only what this app calls.
package haibison.android.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A pattern is entered by tapping cells of a 3x3 grid in order (each cell once) and pressing OK.
 * ACTION_CREATE_PATTERN asks twice and returns RESULT_OK with EXTRA_PATTERN when both entries
 * match. ACTION_COMPARE_PATTERN checks against EXTRA_PATTERN: RESULT_OK on a match, RESULT_FAILED
 * after MAX_RETRIES wrong entries. Back gives RESULT_CANCELED. A pattern travels as the hex SHA-1
 * of its cell sequence, so only the hash is ever stored.
 */
public class LockPatternActivity extends Activity {
    public static final String ACTION_CREATE_PATTERN = LockPatternActivity.class.getName() + ".CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = LockPatternActivity.class.getName() + ".COMPARE_PATTERN";
    /** ResultReceiver that also gets the result code and the EXTRA_PATTERN bundle. */
    public static final String EXTRA_RESULT_RECEIVER = LockPatternActivity.class.getName() + ".RESULT_RECEIVER";
    /** Style resource id applied before the screen is built. */
    public static final String EXTRA_THEME = LockPatternActivity.class.getName() + ".THEME";
    /** char[]: the pattern to compare with, or the created one in the result. */
    public static final String EXTRA_PATTERN = LockPatternActivity.class.getName() + ".PATTERN";

    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;

    /**
     * Fixed here; the library reads the minimum dot count and the retry limit from its settings,
     * defaulting to 4 and 5.
     */
    private static final int MIN_CELLS = 4;
    private static final int MAX_RETRIES = 5;

    private final List<Integer> mSequence = new ArrayList<>();
    private final Button[] mCells = new Button[9];
    private TextView mMessage;
    private char[] mFirstPattern;
    private int mRetries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        int pad = dp(16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);

        mMessage = new TextView(this);
        mMessage.setGravity(Gravity.CENTER);
        mMessage.setTextSize(18);
        mMessage.setPadding(0, 0, 0, pad);
        root.addView(mMessage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(3);
        for (int i = 0; i < 9; i++) {
            final int cell = i;
            Button button = new Button(this);
            button.setOnClickListener(v -> onCellTapped(cell));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = dp(72);
            params.height = dp(72);
            params.setMargins(dp(6), dp(6), dp(6), dp(6));
            grid.addView(button, params);
            mCells[i] = button;
        }
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER_HORIZONTAL);
        buttons.setPadding(0, pad, 0, 0);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finishWithResult(RESULT_CANCELED, null));
        buttons.addView(cancel);
        Button clear = new Button(this);
        clear.setText("\u232B");
        clear.setOnClickListener(v -> clearSequence());
        buttons.addView(clear);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> onOkPressed());
        buttons.addView(ok);
        root.addView(buttons);

        setContentView(root);
        clearSequence();
        mMessage.setText(ACTION_CREATE_PATTERN.equals(getIntent().getAction())
                ? "Draw an unlock pattern" : "Draw your unlock pattern");
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A tap adds only that cell; the library's pattern view is swiped and also joins cells the
     * line passes through.
     */
    private void onCellTapped(int cell) {
        if (!mSequence.contains(cell)) {
            mSequence.add(cell);
            mCells[cell].setText(String.valueOf(mSequence.size()));
        }
    }

    private void clearSequence() {
        mSequence.clear();
        for (Button button : mCells) {
            button.setText("\u00B7");
        }
    }

    private void onOkPressed() {
        if (mSequence.size() < MIN_CELLS) {
            mMessage.setText("Connect at least " + MIN_CELLS + " dots");
            clearSequence();
            return;
        }
        char[] pattern = encode(mSequence);
        clearSequence();
        if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
            char[] expected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
            if (Arrays.equals(pattern, expected)) {
                finishWithResult(RESULT_OK, null);
            } else if (++mRetries >= MAX_RETRIES) {
                // No retry count is returned; the library's compare result carries it in
                // EXTRA_RETRY_COUNT.
                finishWithResult(RESULT_FAILED, null);
            } else {
                mMessage.setText("Wrong pattern, try again");
            }
        } else if (mFirstPattern == null) {
            mFirstPattern = pattern;
            mMessage.setText("Draw the pattern again to confirm");
        } else if (Arrays.equals(mFirstPattern, pattern)) {
            finishWithResult(RESULT_OK, pattern);
        } else {
            mFirstPattern = null;
            mMessage.setText("Patterns differ. Draw an unlock pattern");
        }
    }

    private void finishWithResult(int resultCode, char[] pattern) {
        Intent data = new Intent();
        if (pattern != null) {
            data.putExtra(EXTRA_PATTERN, pattern);
        }
        setResult(resultCode, data);
        ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (receiver != null) {
            Bundle bundle = new Bundle();
            if (pattern != null) {
                bundle.putCharArray(EXTRA_PATTERN, pattern);
            }
            receiver.send(resultCode, bundle);
        }
        finish();
    }

    /**
     * Hex SHA-1 of the cell sequence ("0".."8", in tap order).
     */
    static char[] encode(List<Integer> sequence) {
        StringBuilder cells = new StringBuilder();
        for (int cell : sequence) {
            cells.append(cell);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(cells.toString().getBytes(StandardCharsets.US_ASCII));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().toCharArray();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

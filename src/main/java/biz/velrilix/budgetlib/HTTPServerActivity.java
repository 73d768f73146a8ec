/*
 * Shows a help screen with the addresses at which the app's HTTP server can be reached, and a menu
 * button that stops that server. The addresses come from the application's port and the device IP
 * addresses, formatted into an HTML string resource. The string is parsed with ListTagHandler,
 * which turns list tags into indent, bullet and numbering spans. revertSpanned then copies those
 * spans into a new Spannable before the text is shown. The retained-object hooks of LockedActivity
 * are turned off here.
 */
package biz.velrilix.budgetlib;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bme.activity.activities.LockedActivity;
import bme.ui.menu.MenuHelp;
import bme.utils.android.BZStringResource;
import bme.utils.io.BZNetwork;

import java.util.Stack;

import org.xml.sax.XMLReader;

/**
 * Класс экрана для сведений о настройках доступа к HTTP серверу
 *
 */
public class HTTPServerActivity extends LockedActivity {
    /**
     * Set in onCreate and later passed to the application when the server is stopped.
     */
    Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.httpserver);
        // Must run after setContentView, because the toolbar is looked up in the inflated layout;
        // setUpView likewise needs the layout's text view.
        setupContentView();

        mContext = this;
        setUpView();
    }

    protected void setupContentView() {
        Toolbar toolbar = findViewById(R.id.top_action_bar);
        setSupportActionBar(toolbar);
    }

    /**
     * Returning false means the retain hooks below have nothing to save or restore for this
     * screen.
     */
    @Override
    protected boolean isRetaingSupported() {
        return false;
    }

    @Override
    protected Object createRetainObject() {
        // Пока не используется
            return null;
    }

    @Override
    protected void restoreRetainObject(Object data) {
        // Пока не используется
    }

    @Override
    protected Class<?> getRetainObjectClass() {
        // Пока не используется
        return null;
    }

    @Override
    protected void beforeSaveInstance() {
        // Пока не используется
    }
    
    /**
     * Функция восстановления структуры текста с HTML тэгами
     * 
     * @param text Объект Spanned текста для восстановления структуры
     * @return Объект Spannable с восстановленной структурой
     */
    private Spannable revertSpanned(Spanned text) {
        // Rebuilds the text as a fresh Spannable over the same characters. It reapplies every span
        // with its original start, end and flags, walking the array from last to first, so spans
        // are re-added in the reverse of the order getSpans returned them. If there are no spans,
        // the result is the plain text.
        Object[] spans = text.getSpans(0, text.length(), Object.class);
        Spannable spannableText = Spannable.Factory.getInstance().newSpannable(text.toString());

        if (spans != null && spans.length > 0) {
            for (int i = spans.length - 1; i >= 0; i--) {
                Object span = spans[i];
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                int flags = text.getSpanFlags(span);
                spannableText.setSpan(span, start, end, flags);
            }
        }
        return spannableText;
    }

    /**
     * Функция отображения адресов HTTP серверов в текстовом поле
     */
    private void setUpView() {
        // The port is read from BZApplication and passed to BZNetwork.getIPAddresses together with
        // true. The result fills the format argument of the about string, and any resource
        // references inside the text are replaced before the HTML is parsed.
        int port = ((BZApplication) getApplication()).getHTTPServerPort();

        TextView textView = findViewById(R.id.textViewHttpserverAbout);
        textView.setLinksClickable(true);

        String text = String.format(getString(R.string.activity_http_server_about), BZNetwork.getIPAddresses(true, port));
        text = BZStringResource.replaceResourceStrings(this, text);

        textView.setText(revertSpanned(Html.fromHtml(text, null, new ListTagHandler())));
    }

    /**
     * Внутренний класс описания для правильного вывода списков в TextView
     */
    class ListTagHandler implements Html.TagHandler {
        /**
         * lists holds the tag names of the currently open ul/ol elements, innermost on top, so its
         * size is the nesting depth. olNextIndex holds one counter per open ol, with the top being
         * the number for the next item of the innermost ordered list.
         */
        Stack<String> lists = new Stack<>();
        Stack<Integer> olNextIndex = new Stack<>();
        private final BulletSpan bullet = new BulletSpan(indent);

        // Параметры Span-отступов
        private static final int indent = 10;
        /**
         * indent is 10 and listItemIndent is 20. Each level of nesting adds 20 to the leading
         * margin.
         */
        private static final int listItemIndent = indent * 2;

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // Only ul, ol and li are handled; any other tag reaching this handler is ignored. An
            // li outside any open list makes lists.peek throw EmptyStackException.
            if (tag.equalsIgnoreCase("ul")) {
                if (opening) {
                    lists.push(tag);
                } else {
                    lists.pop();
                }
            } else if (tag.equalsIgnoreCase("ol")) {
                if (opening) {
                    lists.push(tag);
                    olNextIndex.push(1).toString();
                } else {
                    lists.pop();
                    olNextIndex.pop().toString();
                }
            } else if (tag.equalsIgnoreCase("li")) {
                if (opening) {
                    // Each item starts on its own line, so a newline is added unless the text is
                    // empty or already ends with one.
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }
                    String parentList = lists.peek();
                    if (parentList.equalsIgnoreCase("ol")) {
                        // A zero-length Ol or Ul mark records where the item starts. For ol, the
                        // current counter is written as a prefix and then replaced by itself plus
                        // one, so items read "1. ", "2. " and so on. A nested ol pushes its own
                        // counter starting at 1, and that counter is popped when the nested list
                        // closes.
                        start(output, new Ol());
                        output.append(olNextIndex.peek().toString() + ". ");
                        olNextIndex.push(olNextIndex.pop() + 1);
                    } else if (parentList.equalsIgnoreCase("ul")) {
                        start(output, new Ul());
                    }
                } else {
                    if (lists.peek().equalsIgnoreCase("ul")) {
                        if (output.charAt(output.length() - 1) != '\n') {
                            output.append("\n");
                        }
                        int indentDelta;
                        // The bullet gap depends on depth. At depth 1 it is 10 with a leading
                        // margin of 0. At depth 2 it is 10 minus the leading margin of a
                        // BulletSpan(10), with a margin of 20. At depth 3 it is a further 20
                        // lower, with a margin of 40. The margin is always (depth − 1) × 20.
                        if (lists.size() > 1) {
                            indentDelta = indent - bullet.getLeadingMargin(true);
                            if (lists.size() > 2) {
                                // Отступ последующих вложенных списков
                                indentDelta -= (lists.size() - 2) * listItemIndent;
                            }
                        } else {
                            // Отступ основного списка
                            indentDelta = indent;
                        }
                        end(output, Ul.class, new LeadingMarginSpan.Standard((lists.size() - 1) * listItemIndent), new BulletSpan(indentDelta));
                    } else if (lists.peek().equalsIgnoreCase("ol")) {
                        if (output.charAt(output.length() - 1) != '\n') {
                            output.append("\n");
                        }
                        // Отступы вложенных списков
                        int indentDelta = (lists.size() - 1) * listItemIndent;
                        // For ordered lists, only a leading margin is set. Depth 1 gives 0 and
                        // depth 2 gives 20. At depth 3 it is 40 − 20 = 20, and at depth 4 it is 60
                        // − 40 = 20, so every nested level from depth 2 onward gets 20.
                        if (lists.size() > 2) {
                            indentDelta -= (lists.size() - 2) * listItemIndent;
                        }
                        end(output, Ol.class, new LeadingMarginSpan.Standard(indentDelta));
                    }
                }
            }
        }

        /**
         * SPAN_MARK_MARK keeps a zero-length mark at the point where it was placed when text is
         * appended after it, so end can later read the item's start position.
         */
        private void start(Editable text, Object mark) {
            int len = text.length();
            text.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
        }

        /**
         * Finds the most recent mark of the given kind, removes it, and applies every replacement
         * span from the mark's start to the current end of the text. An empty item, where the
         * start equals the end, gets no spans.
         */
        private void end(Editable text, Class<?> kind, Object... replaces) {
            int len = text.length();
            Object obj = getLast(text, kind);
            int where = text.getSpanStart(obj);
            text.removeSpan(obj);

            if (where != len) {
                for (Object replace : replaces) {
                    text.setSpan(replace, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        /**
         * Returns null when no span of that kind exists.
         */
        private Object getLast(Spanned text, Class<?> kind) {
            /*
             * This knows that the last returned object from getSpans()
             * will be the most recently added.
             */
            Object[] objs = text.getSpans(0, text.length(), kind);
            if (objs.length == 0) {
                return null;
            } else {
                return objs[objs.length - 1];
            }
        }

        /**
         * Внутренний класс Ordered List
         */
        private class Ol {
        }

        /**
         * Внутренний класс Unordered List
         */
        private class Ul {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Кнопка отключения сервера
        menu.add(Menu.NONE,
                R.string.menu_http_server_off, Menu.NONE,
                R.string.menu_http_server_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Добавляем справку
        MenuHelp.onCreateOptionsMenu(this, menu, 80, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item's id is the string resource id used when it was added in
        // onCreateOptionsMenu. Any other item goes to the help menu and then to the superclass.
        if (item.getItemId() == R.string.menu_http_server_off) {
            stopHTTPServer();
        } else if (!MenuHelp.onOptionsItemSelected(this, -1, item)) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Функция отключения HTTP сервера и закрытия активити
     */
    public void stopHTTPServer() {
        ((BZApplication)getApplication()).stopHTTPServer(mContext);
        // The server is stopped through the application with the context saved in onCreate, and
        // only then is the screen closed.
        finish();
    }
}

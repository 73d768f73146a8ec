/*
 * Subclass of SearchableObjectsPopupWindow whose only change is that
 * isKeyboardVisibleOnStartWindow returns false.
 */
package bme.ui.objectview;

public class ObjectsSimplePromptPopupWindow extends  SearchableObjectsPopupWindow {

    @Override
    protected boolean isKeyboardVisibleOnStartWindow() {
        return false;
    }
}

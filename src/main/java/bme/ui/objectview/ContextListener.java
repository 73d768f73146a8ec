/*
 * Callback that supplies the context an object chip spinner uses instead of its own root context.
 */
package bme.ui.objectview;

import android.content.Context;

public interface ContextListener
{
    Context onGetActualContext();
}

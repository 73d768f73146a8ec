/*
 * Contract for a view whose search mode is toggled by one call.
 */
package bme.activity.viewsbase;

public interface ISearchableView {
    public void switchSearchMode();
}

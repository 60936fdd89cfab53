/*
 * Stand-in for the kankan wheel widget library: supplies a wheel's item count and item views.
 */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

    int getItemsCount();

    /**
     * Called only with an index in range; cachedView is a view this adapter returned earlier, or
     * null.
     */
    View getItem(int index, View cachedView, ViewGroup parent);
}

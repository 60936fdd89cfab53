/*
 * Stand-in for the kankan wheel widget library: wheel adapter over an array whose item text is
 * each element's toString(). Subclasses build the item views.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;

public abstract class ArrayWheelAdapter<T> implements WheelViewAdapter {

    protected final Context context;
    protected final LayoutInflater inflater;
    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public CharSequence getItemText(int index) {
        if (index < 0 || index >= items.length) {
            return null;
        }
        return items[index].toString();
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }
}

/*
 * Stand-in for the kankan wheel widget library: listener told when a touch drag of a wheel starts
 * and when it ends.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}

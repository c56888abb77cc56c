/*
 * Stand-in for the kankan.wheel widget (android-wheel), which no registry serves: see README.
 */
package kankan.wheel.widget;

/** Hears when a drag of the wheel begins and ends. */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}

/*
 * Stand-in for the kankan.wheel widget (android-wheel), which no registry serves: see README.
 */
package kankan.wheel.widget;

/** Hears a tap on one of the shown items. */
public interface OnWheelClickedListener {
    void onItemClicked(WheelView wheel, int itemIndex);
}

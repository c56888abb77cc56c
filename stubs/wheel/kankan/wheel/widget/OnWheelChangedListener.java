/*
 * Stand-in for the kankan.wheel widget (android-wheel), which no registry serves: see README.
 */
package kankan.wheel.widget;

/** Hears of every change of a wheel's current item. */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}

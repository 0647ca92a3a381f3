/*
 * Stand-in for MPAndroidChart's Legend (not served by any registry): settings only, not drawn.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}

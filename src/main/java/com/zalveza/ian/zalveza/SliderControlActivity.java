/*
 * An activity with no behaviour beyond the platform Activity.
 */
package com.zalveza.ian.zalveza;

import android.app.Activity;

public class SliderControlActivity extends Activity {
}

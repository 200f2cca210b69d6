package com.obravan.compat;

import android.app.Activity;

/**
 * The SDK's own base activity.
 */
public class FragmentActivity extends Activity {
}

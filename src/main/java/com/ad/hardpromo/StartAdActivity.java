/*
 * Declares an Activity subclass with no members of its own.
 */
package com.ad.hardpromo;

import android.app.Activity;

public class StartAdActivity extends Activity {
}

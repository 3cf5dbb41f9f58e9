package com.meizu.atlas.sample;

import android.app.Activity;

public class MainActivity extends Activity {
}

package com.dravitec.qitupp.qitu.app;

import android.app.Application;

/**
 * The application (the manifest's android:name). Screens hand it to HomeScrollView.
 */
public class qitu extends Application {
}

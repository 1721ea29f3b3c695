package jp.co.brirovia.android.nextviewer.core;

import android.os.Bundle;

import app.request.ViewerIds;
import app.request.ViewerLayouts;

/** How to read in the viewer, from its menu; a tap anywhere closes it. */
public class Tutorial extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewerLayouts.tutorial);
        findViewById(ViewerIds.tutorialRoot).setOnClickListener(v -> finish());
    }
}

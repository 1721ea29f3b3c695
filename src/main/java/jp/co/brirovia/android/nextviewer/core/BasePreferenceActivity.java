/*
 * Forwards the lifecycle of a PreferenceActivity to an ActivityListener carried in the launching
 * intent under "param_nextviewer_listener". Each callback first runs the framework method and
 * then, if the extra is present, calls the matching listener method. onCreate is the exception,
 * notifying both before and after super.onCreate. onStart also registers the activity with
 * ActivityTracker whether or not a listener exists.
 */
package jp.co.brirovia.android.nextviewer.core;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import app.config.ActivityTracker;

/**
 * ライフサイクルイベントをリスナーに通知するPreferenceActivityベース
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // The listener is looked up again on every callback rather than kept in a field, so a
        // missing extra just skips the notification.
        ActivityListener l = (ActivityListener) getIntent().getSerializableExtra("param_nextviewer_listener");
        if (l != null) {
            // Packs the request code, result code and data into one event for the listener.
            ActivityListener.ActivityResultEvent event = new ActivityListener.ActivityResultEvent(requestCode, resultCode, result);
            l.onActivityResult(this, event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityListener l = (ActivityListener) getIntent().getSerializableExtra("param_nextviewer_listener");
        if (l != null) {
            // Runs before super.onCreate, so the listener can act before the framework creates the
            // activity. onActivityCreated follows once creation is done.
            l.onActivityPreCreate(this, savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        if (l != null) {
            l.onActivityCreated(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityListener l = (ActivityListener) getIntent().getSerializableExtra("param_nextviewer_listener");
        if (l != null) {
            l.onActivityDestroyed(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityListener l = (ActivityListener) getIntent().getSerializableExtra("param_nextviewer_listener");
        if (l != null) {
            l.onActivityPaused(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ActivityListener l = (ActivityListener) getIntent().getSerializableExtra("param_nextviewer_listener");
        if (l != null) {
            l.onActivityRestarted(this);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ActivityListener l = (ActivityListener) getIntent().getSerializableExtra("param_nextviewer_listener");
        if (l != null) {
            l.onActivitySaveInstanceState(this, savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityListener l = (ActivityListener) getIntent().getSerializableExtra("param_nextviewer_listener");
        if (l != null) {
            l.onActivityResumed(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActivityListener l = (ActivityListener) getIntent().getSerializableExtra("param_nextviewer_listener");
        if (l != null) {
            l.onActivitySaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityListener l = (ActivityListener) getIntent().getSerializableExtra("param_nextviewer_listener");
        if (l != null) {
            l.onActivityStarted(this);
        }
        // Runs after the listener has seen onActivityStarted.
        ActivityTracker.track(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityListener l = (ActivityListener) getIntent().getSerializableExtra("param_nextviewer_listener");
        if (l != null) {
            l.onActivityStopped(this);
        }
    }
}

package jp.co.brirovia.android.nextviewer.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.config.ActivityTracker;

/**
 * Base of the viewer's activities: tells the ActivityListener of the intent (extra
 * "param_nextviewer_listener") of each step of the activity's life, as BasePreferenceActivity
 * does, and sets up the action bar as the subclass asked before onCreate.
 */
public class BaseActivity extends AppCompatActivity {
    private boolean homeAsUpEnabled;
    private boolean toolbarEnabled;

    private ActivityListener listener() {
        return (ActivityListener) getIntent().getSerializableExtra("param_nextviewer_listener");
    }

    /** A window feature, e.g. 9 (FEATURE_ACTION_BAR_OVERLAY); call it before onCreate. */
    public void requestWindowFeatureCompat(int featureId) {
        supportRequestWindowFeature(featureId);
    }

    /** Shows the up arrow on the action bar; call it before onCreate. */
    public void setHomeAsUpEnabled(boolean enabled) {
        homeAsUpEnabled = enabled;
    }

    /** Shows the action bar from the start; call it before onCreate. */
    public void setToolbarEnabled(boolean enabled) {
        toolbarEnabled = enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(homeAsUpEnabled);
            if (toolbarEnabled) actionBar.show();
        }
        ActivityListener l = listener();
        if (l != null) {
            l.onActivityCreated(this, savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityListener l = listener();
        if (l != null) {
            l.onActivityStarted(this);
        }
        ActivityTracker.track(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityListener l = listener();
        if (l != null) {
            l.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityListener l = listener();
        if (l != null) {
            l.onActivityPaused(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityListener l = listener();
        if (l != null) {
            l.onActivityStopped(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityListener l = listener();
        if (l != null) {
            l.onActivityDestroyed(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActivityListener l = listener();
        if (l != null) {
            l.onActivitySaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityListener l = listener();
        if (l != null) {
            l.onActivityResult(this, new ActivityListener.ActivityResultEvent(requestCode, resultCode, data));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActivityListener l = listener();
        if (l != null) {
            l.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }
}

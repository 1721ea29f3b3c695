/*
 * Shows the data setting screen under a toolbar titled with the data-setting string and returns
 * RESULT_OK to its caller. It also exposes a ConfigEventListener to collaborators through
 * ConfigProvider.
 */
package jp.co.brirovia.android.nextviewer.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.request.ResString;
import app.request.ViewerLayouts;

public class DataSettingActivity extends BaseActivity implements ConfigEventListener.ConfigProvider {

    @Override
    public void onCreate(Bundle bundle) {
        // A listener passed in the intent replaces the default and is told at once that
        // "config_setting" was selected.
        if (this.getIntent().getSerializableExtra("param_config_event_listener") != null) {
            this.configListener = (ConfigEventListener) this.getIntent().getSerializableExtra("param_config_event_listener");
            this.configListener.onSettingSelected(this, "config_setting");
        }
        setHomeAsUpEnabled(true);
        setToolbarEnabled(true);
        super.onCreate(bundle);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(ResString.data_setting);
        }
        this.setContentView(ViewerLayouts.data_setting);
        // Set up front so any way of closing, including the home button, reports RESULT_OK with an
        // empty Intent.
        this.setResult(RESULT_OK, new Intent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Initialized at construction, before onCreate, so it stays the default unless the intent
     * supplies a listener.
     */
    ConfigEventListener configListener = ConfigEventListener.Companion.createDefault();

    @Override
    public ConfigEventListener getConfigEventListener() {
        return this.configListener;
    }
}

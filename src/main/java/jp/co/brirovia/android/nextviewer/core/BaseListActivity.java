/*
 * Adds list-screen behaviour on top of BaseActivity. The layout must contain a ListView, which
 * onSupportContentChanged finds, wires to onListItemClick and focuses through a posted Runnable.
 * setListAdapter loads the list layout lazily through ensureContentView before binding the
 * adapter, and onDestroy cancels the pending focus callback. Start and finish transitions are
 * turned off.
 */
package jp.co.brirovia.android.nextviewer.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import app.request.ViewerIds;
import app.request.ViewerLayouts;

/**
 * 独自リストビュー基準
 * ListActivity相当の機能を提供する基底クラス
 */
public abstract class BaseListActivity extends BaseActivity {
    protected ListView listView;

    private Handler handler = new Handler();
    private boolean contentInitialized = false;
    protected ListAdapter listAdapter;

    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            listView.focusableViewAvailable(listView);
        }
    };

    /**
     * ListViewのセットアップを最初に行う
     */
    private void ensureContentView() {
        if (listView != null) {
            return;
        }
        // setListAdapter reads listView right after this call. It relies on setContentView leading
        // to onSupportContentChanged, which assigns the field.
        setContentView(ViewerLayouts.list_content);
    }

    /**
     * Provide the cursor for the list view.
     */
    public void setListAdapter(ListAdapter adapter) {
        synchronized (this) {
            ensureContentView();
            listAdapter = adapter;
            listView.setAdapter(adapter);
        }
    }

    /**
     * 終了時にアニメ無し
     */
    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations right after finish suppresses the closing transition.
        overridePendingTransition(0, 0);
    }

    /**
     * アクティビティ破棄時のフォーカス削除
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(focusRunnable);
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle state) {
        // Creates the list first so that super can restore saved view state into it.
        ensureContentView();
        super.onRestoreInstanceState(state);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onListItemClick((ListView) parent, v, position, id);
        }
    };

    /**
     * This method will be called when an item in the list is selected.
     * Subclasses should override.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * 表示されたとき、色々セットしたりする
     */
    @Override
    public void onSupportContentChanged() {
        super.onSupportContentChanged();

//        ListViewがコンテンツにない時に例外投げる
        listView = findViewById(ViewerIds.list);
        if (listView == null) {
            throw new RuntimeException(
                    "Your content must have a ListView whose id attribute is "
                            + "'android.R.id.list'");
        }

        listView.setOnItemClickListener(itemClickListener);
        // On a later content change, the new ListView gets the adapter kept from the earlier one.
        if (contentInitialized) {
            setListAdapter(listAdapter);
        }

        // Focus is requested on a later pass of the handler's loop, and onDestroy removes the
        // callback if it is still pending.
        handler.post(focusRunnable);
        contentInitialized = true;
    }

    /**
     * 起動時にアニメーションしない
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(0, 0);
    }

}

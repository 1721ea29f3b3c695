/*
 * Hosts the full-screen end screen. onCreate hides the status bar, then loads a user parameter and
 * the current and previous scene numbers. The user parameter survives recreation through the
 * saved-state bundle, and two helpers set a result and close the screen.
 */
package jp.co.brirovia.android.nextviewer.core;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.Serializable;

/**
 * 終了画面のアクティビティです。
 */
public class End extends BaseActivity {

	/**
	 * シーン番号(現在選択されているシーン番号)
	 */
	protected int currentSceneNo;
	/**
	 * 前回のシーン番号
	 */
	protected int lastSceneNo;

	/**
	 * ユーザパラメータ
	 */
	public Serializable userParameter;

	/**
	 * アクティビティが生成された時に呼び出されます。<br>
	 * 各種データの初期化を行います。<br>
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// フルスクリーン表示
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// From API 30 the status bars are hidden through the insets controller, while older
			// versions use the full-screen window flag.
			final WindowInsetsController insetsController = getWindow().getDecorView().getWindowInsetsController();
			insetsController.hide(WindowInsets.Type.statusBars());
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onCreate(savedInstanceState);

		// Saved state takes precedence over the intent, so the value stored in onSaveInstanceState
		// comes back after recreation. The scene numbers are always reread from the intent and
		// default to 0.
		if (savedInstanceState != null) {
			this.userParameter = savedInstanceState.getSerializable("key_endParam");
		} else {
			this.userParameter = this.getIntent().getSerializableExtra("param_user_parameter");
		}
		this.currentSceneNo = this.getIntent().getIntExtra("param_current_scene_no", 0);
		this.lastSceneNo = this.getIntent().getIntExtra("param_last_scene_no", 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("key_endParam", this.userParameter);
	}

	/**
	 * 結果を設定してこの画面を閉じます。
	 */
	public void finishWithResult(int resultCode, Intent data) {
		// The result is set before finish so that the caller receives it.
		setResult(resultCode, data);
		finish();
	}

	/**
	 * 結果コードだけを設定してこの画面を閉じます。
	 */
	public void finishWithCode(int resultCode) {
		setResult(resultCode);
		finish();
	}

}

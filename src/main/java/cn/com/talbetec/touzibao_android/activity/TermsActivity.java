/*
 * Picks which terms the inherited screen shows from the term_type extra, and does so before the
 * superclass onCreate runs.
 */
package cn.com.talbetec.touzibao_android.activity;

import android.os.Bundle;

import cn.com.talbetec.touzibao.activitys.SettingTermsActivity;

/**
 * 条款：term_type 0 为会员隐私保护条款，其它为服务条款
 */
public class TermsActivity extends SettingTermsActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A missing extra reads as 0.
		show(getIntent().getIntExtra("term_type", 0) == 0 ? TERM.SIGNUP_TERM : TERM.SERVICE_TERM);
		super.onCreate(savedInstanceState);
	}
}

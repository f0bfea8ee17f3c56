/*
 * A SettingTermsActivity that calls show with SERVICE_TERM from its constructor.
 */
package cn.com.talbetec.touzibao.activitys;

public class SettingServiceTermActivity extends SettingTermsActivity{
	public SettingServiceTermActivity(){
		show(SettingTermsActivity.TERM.SERVICE_TERM);
	}
}

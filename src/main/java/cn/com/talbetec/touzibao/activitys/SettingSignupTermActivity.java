/*
 * Terms screen preset to SIGNUP_TERM when constructed, before onCreate reads it.
 */
package cn.com.talbetec.touzibao.activitys;

public class SettingSignupTermActivity extends SettingTermsActivity{

	public SettingSignupTermActivity() {
		super();
		super.show(TERM.SIGNUP_TERM);
	}
	
}

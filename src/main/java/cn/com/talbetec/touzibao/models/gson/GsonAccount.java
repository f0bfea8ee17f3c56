/*
 * Gson target for the account info response: the user's profile, the subscription account with
 * validity, plan, expiry and alert data, a trade number and an access token.
 */
package cn.com.talbetec.touzibao.models.gson;

/**
 * Gson Entity of get account info
 */
public class GsonAccount {
    /**
     * Gson matches JSON keys to these field names exactly, so renaming a field stops it from being
     * filled.
     */
    public User_Info user_info;
    public TouZiBao_Account touzibao_account;
    public String trade_num;
    public String access_token;


    public class User_Info{
        public String user_id;
        public String nickname;
        public String email;
    }

    public class TouZiBao_Account{
        public boolean is_valid;
        public int plan_type;
        public long expiry_at;
        public long last_payment_at;
        public String last_activated_from;
        public Alert alert;

        public class Alert{
            public long today;
            public int count_down_days_alert;
        }
    }
}

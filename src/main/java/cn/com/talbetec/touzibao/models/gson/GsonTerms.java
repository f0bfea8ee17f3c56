/*
 * Gson target holding the signup and service terms as strings.
 */
package cn.com.talbetec.touzibao.models.gson;

public class GsonTerms {
    public String signup_term;
    public String service_term;
}

/*
 * One titled content section, held in the sections array of GsonTouZiBao.
 */
package cn.com.talbetec.touzibao.models.gson;

public class GsonSection {
    public int id;
    public String title;
    public String content;
    public int pos;
}

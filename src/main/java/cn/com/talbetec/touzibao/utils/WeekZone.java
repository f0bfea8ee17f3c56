/*
 * Week buckets, each carrying its Chinese display label in zone.
 */
package cn.com.talbetec.touzibao.utils;

public enum WeekZone {
 
    THIS_WEEK("本周"), LAST_WEEK("上周"), MUCH_EARLIER("更早"), OTHER("其他");
     
    public String zone; 
    WeekZone(String zone) {
        this.zone = zone;
    }
}

package cn.com.talbetec.touzibao_android.activity;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Permission string used by JPush; it must match the one declared in the app manifest.
         */
        public static final String JPUSH_MESSAGE="cn.com.talbetec.touzibao_android.activity.permission.JPUSH_MESSAGE";
    }
}

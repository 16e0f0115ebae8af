package cn.jpush.android.api;

/**
 * Stand-in for the push SDK, which no registry here serves: just the key under which the push
 * service's custom-message broadcast carries its JSON extra. The push service itself is not
 * rebuilt; a run or test sends the broadcast it would send.
 */
public class JPushInterface {
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
}

/*
 * Builds the plain query strings for tracking events and transfers from the caller's values plus
 * the identifiers in AdIdStore. It wraps each string in a RequestTask and queues it on
 * TaskExecutor. It also holds shared static state: the request host, the logging switch and the
 * last order number. Tracker reads that order number to skip sending the same order twice in a
 * row.
 */
package com.app.tracking;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class TrackingUtil {
    public static String host = "";
    public static boolean logEnabled = true;

    public static String lastId = "";

    public static void sendEvent(Context ctx, TaskExecutor executor,
                                 String appsTime, String appeTime, String buytime,
                                 String pcode, String price, String referrer,
                                 String notiopentime, String rkey, String ordernum,
                                 String var, String category, String addr, String google_adId) {
        // Stamps the send time separately from the caller-supplied time fields.
        String now_time = currentTime();
        // Values are appended as given, so a null becomes the text "null". Encryption in
        // RequestTask covers the whole string.
        String message = "shop_id=" + AdIdStore.getShopId();
        message += ("&adId=" + AdIdStore.getAdId());
        message +=  ("&common_uuid=" +AdIdStore.getCommonUuid());
        message += ("&unique=" + AdIdStore.getUniqueId());
        message += "&os=ANDROID";
        message += "&appstime=" + appsTime;
        message += "&appetime=" + appeTime;
        message += "&pcode=" + pcode;
        message += "&price=" + price;
        message += "&buytime=" + buytime;
        message += "&referrer=" + referrer;
        message += "&notiopentime=" + notiopentime;
        message += "&rkey=" + rkey;
        message += "&now_time=" + now_time;
        message += "&ordernum=" + ordernum;
        message += "&var=" + var;

        // Package and category are added only for a non-empty category; the same empty check
        // applies to addr and google_adId below.
        if (category != null && !category.equals("")) {
            message += ("&package=" + ctx.getPackageName());
            message += ("&category=" + category);
        }

        if(addr != null && !addr.equals("")){
        	message += ("&addr="+addr);
        }

        if(google_adId != null && !google_adId.equals("")) {
        	message += ("&google_adId="+google_adId);
        }

        RequestTask task = new RequestTask(message);
        try {
            // If init has not run, the TrackingException is printed and the event is dropped.
            executor.execute(task);
        } catch (TrackingException e) {
            e.printStackTrace();
        }
    }

    public static void sendTransfer(TaskExecutor executor, String trans_url, String rkey, String google_adId) {
        String message = "shop_id=" + AdIdStore.getShopId();
        message += ("&adId=" + AdIdStore.getAdId());
        message += ("&unique=" + AdIdStore.getUniqueId());
        message += "&os=ANDROID";
        // The URL is Base64-encoded with line breaks removed, so its own '&' or '=' cannot split
        // the query.
        message += "&trans_url=" + Base64.encodeToString(trans_url.getBytes(), Base64.DEFAULT).replace("\n", "");
        message += "&rkey=" + rkey;

        if(google_adId != null && !google_adId.equals("")) {
        	message += ("&google_adId="+google_adId);
        }

        RequestTask task = new RequestTask(message);
        try {
            executor.execute(task);
        } catch (TrackingException e) {
            e.printStackTrace();
        }

    }

    public static String currentTime() {
        // SimpleDateFormat is not thread-safe, so a new instance per call keeps concurrent callers
        // apart. It gives 24-hour text in the device's default time zone.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
        return timeFormat.format(new Date());
    }

    public static void log(String message) {
        if (logEnabled) {
            // Written at warning level under one fixed tag, and only while logEnabled is true.
            Log.w("PowerAppTracking", message);
        }
    }

    public static String getLastId() {
        return lastId;
    }

    public static void setLastId(String lastId) {
        TrackingUtil.lastId = lastId;
    }
}

/*
 * Provides current-date strings and one shared stopwatch kept in a single static field.
 */
package com.raldavan.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间工具
 */
public class DateTimeUtil {
    /**
     * Set when the class loads, so getSpanTime called before any setCurrentTime measures from
     * first use of the class. All callers share this one mark.
     */
    private static long mCurrentTime = System.currentTimeMillis();

    /** 记下当前时间，供 getSpanTime 计时 */
    public static void setCurrentTime() {
        mCurrentTime = System.currentTimeMillis();
    }

    /** 距上次 setCurrentTime 的毫秒数 */
    public static long getSpanTime() {
        return System.currentTimeMillis() - mCurrentTime;
    }

    /** 当前年份，如 "2015" */
    public static String getYear() {
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    }

    /** 当前时间 yyyy-MM-dd HH:mm:ss */
    public static String getStringDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }
}

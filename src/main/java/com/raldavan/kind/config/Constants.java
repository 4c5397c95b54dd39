package com.raldavan.kind.config;

/**
 * 常量
 */
public class Constants {
    /** 本地使用日志导出文件，启动时写入后上传（路径由 BaseApplication 按应用存储目录设置） */
    public static String LOG_SAVE_PATH;

    /** init 服务器地址（不带结尾的 "/"），可用系统属性 kind.initserver 指定 */
    public static String getInitServer() {
        return System.getProperty("kind.initserver", "http://localhost:8084");
    }
}

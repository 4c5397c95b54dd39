/*
 * Application subclass whose onCreate sets process-wide static state that other code reads. It
 * stores the application context and storage paths in AppHelper, initialises PreferenceUtils and
 * sets the log file path in Constants. It then configures the shared ImageLoader singleton. These
 * fields hold their values only once onCreate has run, so components that read them depend on that
 * order.
 */
package com.raldavan.base;

import android.app.Application;
import android.os.Environment;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.Constants;
import com.raldavan.util.PreferenceUtils;

import java.io.File;

/**
 * 应用基类：保存全局 Context，初始化 PreferenceUtils，设置存储路径，初始化 ImageLoader
 */
public class BaseApplication extends Application {
    public static boolean DEBUG = false;

    @Override
    public void onCreate() {
        super.onCreate();
        AppHelper.appContext = getApplicationContext();
        PreferenceUtils.init(this);
        AppHelper.SDCardPath = Environment.getExternalStorageDirectory().getPath();
        AppHelper.DownLoadCacheCardPath = getFilesDir().getPath();
        // getExternalFilesDir returns null when external storage is unavailable, so the log file
        // falls back to internal app storage.
        File logDir = getExternalFilesDir(null);
        if (logDir == null) {
            logDir = getFilesDir();
        }
        Constants.LOG_SAVE_PATH = new File(logDir, "raldavan_log.txt").getPath();
        initImageLoader();
    }

    private void initImageLoader() {
        File cacheDir = StorageUtils.getOwnCacheDirectory(this, "/magookcache");
        // The loader uses three threads and keeps one decoded size per image in memory. It has an
        // unbounded disk cache in the app's own cache directory, and memory and disk caching are
        // on by default for every display.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true).cacheOnDisk(true).build())
                .build();
        // 同一进程内重新创建 Application 时（如测试），换用新的配置
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(config);
    }
}

/*
 * Loads and caches magazine page, cover and logo images, and downloads whole issues page by page
 * on background threads. Every image is looked up in the Universal Image Loader memory cache, then
 * as a file under getStorageDirectory(), and only then fetched from the network; covers and logos
 * fetched that way are written back to disk. downloadImage starts one DownLoaderRunnable per issue
 * id, recorded in mapTasks and mapTasksStatus, and suspend, resume and exitThread reach the worker
 * through those maps. The worker saves each page as <storage>/<issueid>/<index+2>.mg and posts
 * progress to mHandler, which stores it through RaldavanDPDownloadUtil and forwards it to the
 * single registered IDownloadCallback. The instance is a lazily created singleton, and mHandler
 * belongs to whichever thread first calls getInstance.
 */
package com.raldavan.business;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.db.RaldavanDPDownloadUtil;
import com.raldavan.kind.model.ClassContextItemModel;
import com.raldavan.kind.model.DownloadItemModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.Debug;
import com.raldavan.util.PreferenceUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;

/**
 * @ClassName: RaldavanDownLoadManager
 * @Description: 对于下载的管理类
 */
public class RaldavanDownLoadManager
{

    private static final String TAG = RaldavanDownLoadManager.class.getName();

    /**
     * Suffix for every saved page, cover and logo file, whatever the bytes are: pages and covers
     * are written as JPEG, logos as PNG.
     */
    public static String IMAGE_TYPE = ".mg";

    /**
     * Filled by the first getInstance call and never cleared.
     */
    private static RaldavanDownLoadManager mInstance = null;

    /**
     * 缓存map
     */
    private Map<Integer, DownLoaderRunnable> mapTasks = null;
    /**
     * mapTasks holds the worker for each issue id; mapTasksStatus holds 0 (running) or 1
     * (suspended) for the same ids. downloadImage adds both entries and only exitThread removes
     * them, so a finished worker stays registered until exitThread is called.
     */
    private Map<Integer, Integer> mapTasksStatus = null;// 记录单个任务的状态

    // 文件存储
    public static final String SAVEPATH = "/raldavanImage";
    /**
     * Cover and logo files sit in these subfolders of the storage directory, while page files go
     * in a folder named after the issue id.
     */
    public static final String COVERPATH = "/magookcover";
    public static final String LOGOPATH = "/magooklogo";

    // 图片显示参数控制
    private static DisplayImageOptions options;

    // 下载用的变量
    private IRaldavanBusinessInterface.IDownloadCallback mIDownloadCallback = null;// 通知接口
    /**
     * Message code the worker uses to post progress to mHandler; it is the only code handleMessage
     * acts on.
     */
    private static final int HANDLER_DOWNLOAD = 1;

    /**
     * Each construction rebuilds the static options, which are shared by every load in this class,
     * the worker thread included: disk caching on, memory caching off, RGB_565, no scaling and a
     * 100 ms fade-in.
     */
    public RaldavanDownLoadManager()
    {
        options = new DisplayImageOptions.Builder().cacheInMemory(false)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.NONE)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .resetViewBeforeLoading(true)
            .displayer(new FadeInBitmapDisplayer(100))
            .resetViewBeforeLoading(true)
            .build();

        if (mapTasks == null)
        {
            mapTasks = new HashMap<Integer, DownLoaderRunnable>();
        }

        if (mapTasksStatus == null)
        {
            mapTasksStatus = new HashMap<Integer, Integer>();
        }
    }

    /**
     * The first call builds the instance, and with it mHandler, a Handler bound to the calling
     * thread's Looper. Progress callbacks therefore run on that first caller's thread, and that
     * thread needs a Looper.
     */
    public static RaldavanDownLoadManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new RaldavanDownLoadManager();
        }
        return mInstance;
    }

    /**
     * 这个方法是下载整期杂志关键的地方
     * 
     * @param list
     * @param ccim
     */
    public void downloadImage(List<String> list, ClassContextItemModel ccim)
    {
        // A null list starts nothing and registers nothing. A repeated issue id replaces the
        // earlier map entries and resets the status to 0.
        Debug.print(TAG + " loadListDrawable 开始下载");
        if (list != null)
        { // 创建任务就是进行断点异步下载
          // 断点下载的机制，就在实现Runnable的类里面
            DownLoaderRunnable runnable = new DownLoaderRunnable(list, ccim);
            // The entry is stored before the thread starts, so isDownloading returns true at once
            // and suspend or exitThread can reach the worker even before it runs.
            mapTasks.put(ccim.issueid, runnable);
            Thread thread = new Thread(runnable);
            thread.start();
            mapTasksStatus.put(ccim.issueid, 0);
        }
    }

    /**
     * 判断是否在下载过程中
     * 
     * @param issueid
     * @return
     */
    public boolean isDownloading(int issueid)
    {
        // Stays true from downloadImage until exitThread, even after the worker's loop has ended.
        DownLoaderRunnable runnable = mapTasks.get(issueid);
        if (runnable != null)
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * 是否已经悬停 是否暂停
     * 
     * @param issueid
     * @return
     */
    public boolean isSuspend(int issueid)
    {
        // Unknown ids count as not suspended, and only status 1 counts as suspended.
        Integer status = mapTasksStatus.get(issueid);
        if (status == null)
        {
            return false;
        }
        if (status == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * An id with no worker is ignored, and no status entry is created for it.
     */
    public void resume(int issueid)
    {
        DownLoaderRunnable runnable = mapTasks.get(issueid);
        if (runnable != null)
        {
            runnable.resume();
            mapTasksStatus.put(issueid, 0);
        }

    }

    /**
     * This only sets the worker's pause flag. The worker stops at its next check, before the next
     * page, so a page already being fetched still completes.
     */
    public void suspend(int issueid)
    {
        DownLoaderRunnable runnable = mapTasks.get(issueid);
        if (runnable != null)
        {
            runnable.suspend();
            mapTasksStatus.put(issueid, 1);
        }

    }

    /**
     * 退出下载线程
     * 
     * @param issueid
     */
    public void exitThread(int issueid)
    {
        // exit() also wakes a suspended worker, which then leaves its loop before the next page.
        // Both map entries are removed even when no worker exists, which clears a stale status.
        DownLoaderRunnable runnable = mapTasks.get(issueid);
        if (runnable != null)
        {
            runnable.exit();
        }

        // Once the entry is gone, progress messages the worker has already posted no longer reach
        // the database in handleMessage, but they still reach the callback.
        mapTasks.remove(issueid);
        mapTasksStatus.remove(issueid);
    }

    /**
     * 加载封面图像
     * 
     * @param url
     * @param issueid
     * @param imageview
     */
    public void loadCoverBitmap(final String url, final int issueid, final ImageView imageview)
    {

        // The placeholder goes up first, so the view never keeps its previous image while the
        // lookup runs.
        imageview.setImageResource(R.drawable.temp);
        // This lookup checks the memory cache, then the file, on the calling thread, so a file
        // decode blocks that thread.
        Bitmap bitmap = loadCoverBitmap(url, issueid);
        if (bitmap != null)
        {
            imageview.setImageBitmap(bitmap);
        }
        else
        {
            // A cache and disk miss falls back to an asynchronous network load. Each listener
            // writes straight to the captured imageview.
            ImageLoader.getInstance().loadImage(url, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                    super.onLoadingStarted(imageUri, view);
                    imageview.setImageResource(R.drawable.temp);
                    Debug.print(TAG + ",[onLoadingStarted],开始下载");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    super.onLoadingFailed(imageUri, view, failReason);
                    Debug.print(TAG + ",[onLoadingStarted],下载fail");
                    imageview.setImageResource(R.drawable.temp);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage)
                {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    Debug.print(TAG + ",[封面onLoadingComplete],下载完成");
                    imageview.setImageBitmap(loadedImage);
                    try
                    {
                        // Saves the cover as magookcover/<issueid>.mg so the next call finds it on
                        // disk. A failed write is only logged because the view already shows the
                        // image.
                        writeCover2SDCard(loadedImage, issueid);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {
                    super.onLoadingCancelled(imageUri, view);
                    Debug.print(TAG + ",[onLoadingComplete],下载取消");
                    // displayImage binds the URL to the view without these options or a listener,
                    // so a cover shown through this path is not saved to disk.
                    ImageLoader.getInstance().displayImage(imageUri, imageview);// 设置下载图片
                }
            });
        }

    }

    /**
     * 加载封面的图像
     * 
     * @param imageUrl
     * @return
     */
    public Bitmap loadCoverBitmap(String imageUrl, int issueid)
    {
        Bitmap bitmap = null;
        // 内存缓存获取Bitmap对象
        bitmap = ImageLoader.getInstance()
            .getMemoryCache()
            .get(imageUrl);
        if (null == bitmap)
        {
            // sd路径
            String savepath = getStorageDirectory();
            String filepath = savepath + COVERPATH + "/" + issueid + IMAGE_TYPE;
            bitmap = ImageLoader.getInstance()
                .loadImageSync("file://" + filepath, options);
        }
        return bitmap;
    }

    /**
     * 展示图标
     * 
     * @param url
     * @param orgid
     * @param imageview
     */
    public void loadLogoBitmap(final String url, final String orgid, final ImageView imageview)
    {

        // Unlike the cover, no placeholder is set before the lookup; bg_read appears only once a
        // network load starts.
        Bitmap bitmap = loadLogoBitmap(url, orgid);
        if (bitmap != null)
        {
            imageview.setImageBitmap(bitmap);
        }
        else
        {
            ImageLoader.getInstance().loadImage(url, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                    super.onLoadingStarted(imageUri, view);
                    imageview.setImageResource(R.drawable.bg_read);
                    Debug.print(TAG + ",[onLoadingStarted],开始下载");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    super.onLoadingFailed(imageUri, view, failReason);
                    imageview.setImageResource(R.drawable.bg_read);
                    Debug.print(TAG + ",[onLoadingStarted],下载fail");
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage)
                {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    Debug.print(TAG + ",[封面onLoadingComplete],下载完成");
                    imageview.setImageBitmap(loadedImage);
                    try
                    {
                        // Saved as PNG under magooklogo/<orgid>.mg, the path loadLogoBitmap and
                        // deleteOrgLogo look up.
                        writeLogo2SDCard(loadedImage, orgid);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {
                    super.onLoadingCancelled(imageUri, view);
                    Debug.print(TAG + ",[onLoadingComplete],下载取消");
                    // On cancel the cache and file lookup runs again; if it still finds nothing,
                    // the view keeps the bg_read set when loading started.
                    Bitmap bitmap = loadLogoBitmap(url, orgid);
                    if (bitmap != null)
                    {
                        imageview.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    /**
     * 将Logo展示
     * 
     * @param imageUrl
     * @return
     */
    public Bitmap loadLogoBitmap(String imageUrl, String orgid)
    {
        Bitmap bitmap = null;
        bitmap = ImageLoader.getInstance()
            .getMemoryCache()
            .get(imageUrl);
        if (null == bitmap)
        {
            // sd路径
            String savepath = getStorageDirectory();
            // For example, orgid "a1" gives <storage>/magooklogo/a1.mg.
            String filepath = savepath + LOGOPATH + "/" + orgid + IMAGE_TYPE;
            bitmap = ImageLoader.getInstance()
                .loadImageSync("file://" + filepath, options);
        }
        return bitmap;
    }

    /**
     * 加载非library型图片
     * 
     * @param url
     *            加载图片
     * @param smallurl
     *            加载小图
     * @param issueid
     *            期的id
     * @param position
     *            页数
     * @param imageview
     *            显示的图像
     */
    public void loadBitmapLandscape(final String url, final String smallurl, final int issueid, final int position, final ImageView imageview)
    {

        // Only page files written by the issue download can satisfy this lookup, because nothing
        // on this path writes pages to disk.
        Bitmap bitmap = loadBitmapLandscape(url, issueid, position);
        if (bitmap != null)
        {
            imageview.setImageBitmap(bitmap);
        }
        else
        {
            // This is a two-stage load: the small preview at smallurl comes first, and the full
            // image at url is requested only after the preview finishes. If the preview fails or
            // is cancelled, the full image is never requested and bg_read stays.
            ImageLoader.getInstance().loadImage(smallurl, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                    super.onLoadingStarted(imageUri, view);
                    imageview.setImageResource(R.drawable.bg_read);
                    Debug.print(TAG + ",[onLoadingStarted],开始下载");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    super.onLoadingFailed(imageUri, view, failReason);
                    imageview.setImageResource(R.drawable.bg_read);
                    Debug.print(TAG + ",[onLoadingStarted],下载fail");
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage)
                {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    Debug.print(TAG + ",[onLoadingComplete],下载完成");
                    // The full-size load starts from inside the preview's completion callback, so
                    // the preview is always visible before the full image replaces it.
                    imageview.setImageBitmap(loadedImage);
                    // 小图加载完成后再加载大图
                    ImageLoader.getInstance().loadImage(url, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view)
                        {
                            super.onLoadingStarted(imageUri, view);
                            Debug.print(TAG + ",[onLoadingStarted],开始下载");
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                        {
                            super.onLoadingFailed(imageUri, view, failReason);
                            Debug.print(TAG + ",[onLoadingStarted],下载fail");
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                        {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            Debug.print(TAG + ",[onLoadingComplete],下载完成");
                            // The full image replaces the preview; if it fails or is cancelled,
                            // the preview stays on screen.
                            imageview.setImageBitmap(loadedImage);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view)
                        {
                            super.onLoadingCancelled(imageUri, view);
                            Debug.print(TAG + ",[onLoadingComplete],下载取消");
                        }
                    });
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {
                    super.onLoadingCancelled(imageUri, view);
                    imageview.setImageResource(R.drawable.bg_read);
                    Debug.print(TAG + ",[onLoadingComplete],下载取消");
                }
            });
        }

    }

    public Bitmap loadBitmapLandscape(String imageUrl, int issueid, int position)
    {
        Bitmap bitmap = null;
        bitmap = ImageLoader.getInstance()
            .getMemoryCache()
            .get(imageUrl);
        if (null == bitmap)
        {
            // sd路径
            String savepath = getStorageDirectory();
            // position + 2 matches the worker's index + 2 file names. For example, issue 57,
            // position 0 gives <storage>/57/2.mg.
            String filepath = savepath + "/" + issueid + "/" + (position + 2) + IMAGE_TYPE;
            // A missing page file returns null straight away, skipping the image loader.
            if (new File(filepath).exists())
            {
                // 若该文件存在
                BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                // A bounds-only decode reads outWidth and outHeight without allocating pixels.
                bitmapFactoryOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filepath, bitmapFactoryOptions);
                int imageoriginw = bitmapFactoryOptions.outWidth; // 图像的宽
                int imageoriginh = bitmapFactoryOptions.outHeight; // 图像的高

                float screenWidth = AppHelper.getmScreenWidth();
                float screenHeight = AppHelper.getmScreenHeight();

                int yRatio = (int) Math.ceil(bitmapFactoryOptions.outHeight / screenHeight); // 高度比
                int xRatio = (int) Math.ceil(bitmapFactoryOptions.outWidth / screenWidth); // 宽度比

                if ((yRatio > 1) || (xRatio > 1))
                {
                    if (yRatio > xRatio)
                    {
                        bitmapFactoryOptions.inSampleSize = yRatio;
                    }
                    else
                    {
                        bitmapFactoryOptions.inSampleSize = xRatio;
                    }
                }
                bitmapFactoryOptions.inJustDecodeBounds = false;
                bitmap = ImageLoader.getInstance()
                    .loadImageSync("file://" + filepath, options);
            }
        }
        return bitmap;
    }

    /**
     * 采用 新的方式 不估计内存的情况
     * 
     * @param url
     * @param smallurl
     * @param position
     * @param issueid
     * @param imageview
     */
    public void loadBitmap(final String url, final String smallurl, final int issueid, final int position, final PhotoView imageview)
    {

        // Same flow as loadBitmapLandscape, but it drives PhotoView state, and the synchronous
        // lookup below has no file-existence check.
        Bitmap bitmap = loadBitmap(url, issueid, position);
        if (bitmap != null)
        {
            imageview.setImageBitmap(bitmap);
        }
        else
        {
            ImageLoader.getInstance().loadImage(smallurl, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                    super.onLoadingStarted(imageUri, view);
                    // setScaleable(true) goes with the placeholder, here and on failure or cancel.
                    // setScaleable(false) follows only a shown preview, and the full image leaves
                    // it unchanged.
                    imageview.setScaleable(true);// 不支持缩放
                    imageview.setImageResource(R.drawable.bg_read);
                    Debug.print(TAG + ",[onLoadingStarted],开始下载");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    super.onLoadingFailed(imageUri, view, failReason);
                    imageview.setScaleable(true);// 不支持缩放
                    imageview.setImageResource(R.drawable.bg_read);
                    Debug.print(TAG + ",[onLoadingStarted],下载fail");
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage)
                {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    Debug.print(TAG + ",[onLoadingComplete],下载完成");
                    // setResetDrawFlag is set to false before the preview bitmap and to true
                    // before the full image, each time before the setImageBitmap call it goes
                    // with.
                    imageview.setResetDrawFlag(false);
                    imageview.setImageBitmap(loadedImage);
                    imageview.setScaleable(false);// 支持缩放
                    // 小图加载完成后再加载大图
                    ImageLoader.getInstance().loadImage(url, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view)
                        {
                            super.onLoadingStarted(imageUri, view);
                            Debug.print(TAG + ",[onLoadingStarted],开始下载");
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                        {
                            super.onLoadingFailed(imageUri, view, failReason);
                            Debug.print(TAG + ",[onLoadingStarted],下载fail");
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                        {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            Debug.print(TAG + ",[onLoadingComplete],下载完成");
                            // Set before the full-resolution bitmap is applied; a failed or
                            // cancelled full load leaves the flag false and the preview in place.
                            imageview.setResetDrawFlag(true);
                            imageview.setImageBitmap(loadedImage);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view)
                        {
                            super.onLoadingCancelled(imageUri, view);
                            Debug.print(TAG + ",[onLoadingComplete],下载取消");
                        }
                    });
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {
                    super.onLoadingCancelled(imageUri, view);
                    imageview.setScaleable(true);// 不支持缩放
                    imageview.setImageResource(R.drawable.bg_read);

                    Debug.print(TAG + ",[onLoadingComplete],下载取消");
                }
            });
        }

    }

    public Bitmap loadBitmap(String imageUrl, int issueid, int position)
    {
        Bitmap bitmap = null;
        bitmap = ImageLoader.getInstance()
            .getMemoryCache()
            .get(imageUrl);
        if (null == bitmap)
        {
            // sd路径
            String savepath = getStorageDirectory();
            // This builds the same <storage>/<issueid>/<position+2>.mg path as the landscape
            // lookup, but without checking that the file exists first.
            String filepath = savepath + "/" + issueid + "/" + (position + 2) + IMAGE_TYPE;

            bitmap = ImageLoader.getInstance()
                .loadImageSync("file://" + filepath, options);

        }

        return bitmap;
    }

    public static String getStorageDirectory()
    {
        // For example, with storage mounted the result is AppHelper.SDCardPath + "/raldavanImage";
        // otherwise it is AppHelper.DownLoadCacheCardPath + "/raldavanImage". A change in mount
        // state moves every read and write path at once.
        return Environment.getExternalStorageState()
            .equals(android.os.Environment.MEDIA_MOUNTED) ? AppHelper.SDCardPath + SAVEPATH : AppHelper.DownLoadCacheCardPath + SAVEPATH;
    }

    /**
     * 根据URL,获取网络图片
     * 
     * @param url
     * @return
     */
    public Bitmap getBitMapFromUrl(String url)
    {
        Bitmap bitmap = null;
        try
        {
            // A plain HttpURLConnection decode. Any exception (bad URL, I/O or decode) is printed
            // and null is returned.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            InputStream is = conn.getInputStream();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 判断文件是否存在
     * 
     * @param issueid
     * @param position
     * @return
     */
    private boolean isFileExist(int issueid, int position)
    {
        // Creating the issue folder here means the writePic2SDCard call that follows in the worker
        // always has its folder.
        String savepath = getStorageDirectory();
        String filename = savepath + "/" + issueid;
        File issueDir = new File(filename);
        if (!issueDir.exists())
        {
            // 如果文件夹不存在，则创建该文件夹
            issueDir.mkdirs(); // 创建文件夹
        }

        // Only existence is tested, so a page file left by an earlier run makes the worker skip
        // that page.
        return new File(filename + "/" + position + IMAGE_TYPE).exists();

    }

    /**
     * 写入文件
     * 
     * @param bitmap
     * @param issueid
     * @param position
     * @throws Exception
     */
    public void writePic2SDCard(Bitmap bitmap, int issueid, int position) throws Exception
    {
        Debug.print("开始保存数据了 issueid=" + issueid);
        // sd路径
        String savepath = getStorageDirectory();
        // 首先在该路径下创建期号为单位的文件夹，实现下载缓存的分期
        String filename = savepath + "/" + issueid;
        File issueDir = new File(filename);
        if (!issueDir.exists())
        {
            // 如果文件夹不存在，则创建该文件夹
            issueDir.mkdirs(); // 创建文件夹
        }

        // 创建页数文件
        File pageFile = new File(filename + "/" + position + IMAGE_TYPE);

        // An existing page is never overwritten.
        if (!pageFile.exists())
        {
            OutputStream out = new FileOutputStream(pageFile);
            try
            {
                byte[] imagebyte = bitmap2byte(bitmap, Bitmap.CompressFormat.JPEG);
                out.write(imagebyte);
                out.close();
            }
            catch (Exception e)
            {
                // On any failure, including the NullPointerException from writing a null array
                // that bitmap2byte returns on error, the partial file is deleted before
                // rethrowing. The worker's existence check therefore retries that page on a later
                // run.
                out.close();
                pageFile.delete();
                throw e;
            }

        }
    }

    /**
     * 写入封面到系统中
     * 
     * @param bitmap
     * @param issueid
     * @throws Exception
     */
    public void writeCover2SDCard(Bitmap bitmap, int issueid) throws Exception
    {
        Debug.print("开始保存数据了 issueid=" + issueid);
        // sd路径
        String savepath = getStorageDirectory();
        String filename = savepath;
        Debug.print("开始保存数据了 filename=" + filename);
        File saveDir = new File(filename);
        if (!saveDir.exists())
        {
            // 如果文件夹不存在，则创建该文件夹
            saveDir.mkdirs(); // 创建文件夹
        }

        // The base folder and then the cover subfolder are created, each only if it is absent.
        filename = savepath + COVERPATH;
        File coverDir = new File(filename);
        if (!coverDir.exists())
        {
            // 如果文件夹不存在，则创建该文件夹
            coverDir.mkdirs(); // 创建文件夹
        }

        // 创建封面文件
        File coverFile = new File(filename + "/" + issueid + IMAGE_TYPE);
        Debug.print("开始保存数据了 filenametype=" + filename + "/" + issueid + IMAGE_TYPE);
        // An existing cover for the issue is kept, even if a different image was downloaded.
        if (!coverFile.exists())
        {
            OutputStream out = new FileOutputStream(coverFile);
            try
            {
                byte[] imagebyte = bitmap2byte(bitmap, Bitmap.CompressFormat.JPEG);
                out.write(imagebyte);
                out.close();
            }
            catch (Exception e)
            {
                out.close();
                coverFile.delete();
                throw e;
            }

        }
    }

    /**
     * 写入图片到系统中
     * 
     * @param bitmap
     * @param orgid
     * @throws Exception
     */
    public void writeLogo2SDCard(Bitmap bitmap, String orgid) throws Exception
    {
        Debug.print("开始保存数据了 orgid=" + orgid);
        // sd路径
        String savepath = getStorageDirectory();
        String filename = savepath;
        Debug.print("开始保存数据了 filename=" + filename);
        File saveDir = new File(filename);
        if (!saveDir.exists())
        {
            // 如果文件夹不存在，则创建该文件夹
            saveDir.mkdirs(); // 创建文件夹
        }

        // Same folder steps as for covers, using the logo subfolder.
        filename = savepath + LOGOPATH;
        File logoDir = new File(filename);
        if (!logoDir.exists())
        {
            // 如果文件夹不存在，则创建该文件夹
            logoDir.mkdirs(); // 创建文件夹
        }

        // 创建logo文件
        File logoFile = new File(filename + "/" + orgid + IMAGE_TYPE);
        Debug.print("开始保存数据了 filenametype=" + filename + "/" + orgid + IMAGE_TYPE);
        // An existing logo for this orgid is kept as it is.
        if (!logoFile.exists())
        {
            OutputStream out = new FileOutputStream(logoFile);
            try
            {
                // Logos are compressed as PNG, while pages and covers use JPEG.
                byte[] imagebyte = bitmap2byte(bitmap, Bitmap.CompressFormat.PNG);
                out.write(imagebyte);
                out.close();
            }
            catch (Exception e)
            {
                out.close();
                logoFile.delete();
                throw e;
            }

        }
    }

    /**
     * 将图像转换为二进制
     * 
     * @param bitmap
     * @param cf
     * @return
     */
    @SuppressLint("NewApi")
    public static byte[] bitmap2byte(Bitmap bitmap, Bitmap.CompressFormat cf)
    {
        byte[] bytes = null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100, the highest compression quality setting.
            bitmap.compress(cf, 100, baos);

            bytes = baos.toByteArray();

            baos.flush();
            baos.close();
        }
        catch (Exception e)
        {

            e.printStackTrace();
            // Returns null on failure; the write methods then fail on out.write and delete their
            // file.
            bytes = null;
        }
        return bytes;
    }

    /**
     * 删除本地存在的logo
     * 
     * @return
     */
    public boolean deleteOrgLogo()
    {
        String savepath = getStorageDirectory();
        // The org id comes from the preference key "orgid", so this deletes the file
        // loadLogoBitmap reads when it is given that same id.
        String filepath = savepath + LOGOPATH + "/" + PreferenceUtils.getString("orgid", "") + IMAGE_TYPE;
        File orgFile = new File(filepath);
        // Returns false when the file is missing or is a directory; otherwise it returns
        // File.delete's result.
        if (orgFile.exists() && orgFile.isFile())
        {
            return orgFile.delete();// 是否删除成功
        }
        else
        {
            return false;
        }
    }

    // /////////////*************************************************/////
    // *******************下载**********************************/////
    // ////////////******************************************************/////

    /**
     * 设定下载的回调接口
     * 
     * @param iDownloadCallback
     */
    public void setIDownloadCallback(IRaldavanBusinessInterface.IDownloadCallback iDownloadCallback)
    {
        // Only one callback is held, so a new registration replaces the previous one.
        mIDownloadCallback = iDownloadCallback;
    }

    /**
     * 页面销毁时调用：回调仍是该页面时清除
     * 
     * @param iDownloadCallback
     */
    public void removeIDownloadCallback(IRaldavanBusinessInterface.IDownloadCallback iDownloadCallback)
    {
        // Reference comparison means a page being destroyed cannot clear a callback that a newer
        // page has already registered.
        if (mIDownloadCallback == iDownloadCallback)
        {
            mIDownloadCallback = null;
        }
    }

    /**
     * 图片下载任务处理
     * 
     */
    private class DownLoaderRunnable implements Runnable
    {

        /**
         * Page URLs in reading order; index i is saved as page file i + 2.
         */
        private List<String> mList = new ArrayList<String>();
        private boolean mExit = false;
        /**
         * mPauseLock guards mPauseFlag and mExit and is the monitor the worker waits on.
         */
        private Object mPauseLock = new Object();
        private boolean mPauseFlag = false;
        private ClassContextItemModel mccim;

        /**
         * 初始化；
         * 
         * @param list
         * @param ccim
         */
        public DownLoaderRunnable(List<String> list, ClassContextItemModel ccim)
        {
            this.mList = list;
            this.mccim = ccim;
            mExit = false;

        }

        /**
         * 悬停
         */
        public void suspend()
        {
            // No notify is needed here, because the worker waits only while this flag is set.
            synchronized (mPauseLock)
            {
                mPauseFlag = true;
            }
            return;
        }

        /**
         * 恢复
         */
        public void resume()
        {
            synchronized (mPauseLock)
            {
                mPauseFlag = false;
                // Clearing the flag and notifying under the same lock wakes a worker blocked in
                // pauseThread.
                mPauseLock.notifyAll();
            }
            return;
        }

        /**
         * 退出
         */
        public void exit()
        {
            synchronized (mPauseLock)
            {
                mExit = true;
                // Notifying here lets exit end a suspended worker, which would otherwise keep
                // waiting for resume.
                mPauseLock.notifyAll();
            }
            return;
        }

        /**
         * 线程等待
         */
        private void pauseThread()
        {
            synchronized (mPauseLock)
            {
                // The worker waits once. After any wakeup it returns, and run then checks mExit
                // before fetching.
                if (mPauseFlag)
                {
                    try
                    {
                        mPauseLock.wait();
                    }
                    catch (Exception e)
                    {

                        // An interrupted wait is only logged, and the worker goes on to the next
                        // page.
                        Log.v("thread", "fails");
                    }
                }
            }
        }

        @Override
        public void run()
        {
            // Each pass pauses if requested, checks for exit, skips pages already on disk, then
            // fetches, saves and reports progress.
            for (int i = 0; i < mList.size(); i++)
            {
                Debug.print("开始下载数据了 i=" + i);

                pauseThread();
                if (mExit)
                {
                    break;
                }

                // Pages already on disk produce no progress message, so an issue whose pages are
                // all on disk sends none at all.
                if (!isFileExist(mccim.issueid, i + 2)) // 直接判断文件存在，
                {

                    // Blocks this worker thread until the image arrives, using the shared options,
                    // so the loader's disk cache fills as well.
                    Bitmap bitmap = ImageLoader.getInstance()
                        .loadImageSync(mList.get(i), options);
                    // A null bitmap leaves no file, but progress is still reported for that index,
                    // so 100 can be reached with pages missing.
                    if (bitmap != null)
                    {
                        try
                        {
                            writePic2SDCard(bitmap, mccim.issueid, i + 2);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Progress is posted only while FusionField.gMapDownloadIssue holds an entry
                    // for this issue id.
                    if (FusionField.gMapDownloadIssue.get(mccim.issueid) != null)
                    {
                        Message msg = mHandler.obtainMessage(HANDLER_DOWNLOAD);
                        // For example, with 8 URLs, i = 2 gives 3 / 8 * 100 = 37.5, truncated to
                        // 37; the last index always gives 100.
                        msg.arg1 = (int) (((double) (i + 1) / mList.size()) * 100);
                        msg.arg2 = 0;
                        msg.obj = mccim;
                        mHandler.sendMessage(msg);
                    }
                }

            }// end for

        }
    }

    /**
     * 回调结果数据给activity
     * 
     */
    private Handler mHandler = new Handler() {
        // Runs on the Looper of the thread that constructed the singleton.
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case HANDLER_DOWNLOAD:
                    int progress = msg.arg1;
                    // The worker always sends 0 here.
                    int status = msg.arg2;
                    ClassContextItemModel ccim = (ClassContextItemModel) msg.obj;
                    if (ccim != null)
                    {
                        // 更新数据库
                        DownloadItemModel item = new DownloadItemModel();
                        item.item = ccim;
                        item.progress = progress;

                        // Progress is stored only while the issue is still registered in mapTasks,
                        // so messages arriving after exitThread skip the database but still reach
                        // the callback below.
                        DownLoaderRunnable runnable = mapTasks.get(ccim.issueid);
                        if (runnable != null)
                        {
                            RaldavanDPDownloadUtil.getInstance()
                                .DBInsertDownloadContext(item);
                        }

                        Debug.print("收到更新数据");

                        if (mIDownloadCallback != null)
                        {
                            mIDownloadCallback.onDownloadCallback(status, progress, ccim.issueid);
                        }
                    }
                    else
                    {
                        // A message without a model returns early and skips super.handleMessage.
                        return;
                    }

                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };
}

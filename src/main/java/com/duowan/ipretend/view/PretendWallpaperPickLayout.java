/*
 * Shows a picker with a row of category tabs and a row of wallpaper thumbnails, and reports taps
 * and long presses on thumbnails to an OnLayoutTouchListener. setWallpaperResource stores the
 * categories and selects the first one. Picking a category rebuilds wallpaperResource with a
 * placeholder at index 0 followed by that set's items, and both adapters render from these shared
 * fields. Download state is tracked through FileDownloader: each thumbnail's progress view is
 * tagged with its url, so getTargetItem can find the visible row for a download callback. Cached
 * files live in the wallpaper cache dir, named by the MD5 of the item url.
 */
package com.duowan.ipretend.view;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.JZ.ResourceItem;
import com.duowan.JZ.ResourceSet;
import com.duowan.ipretend.AppCacheUtil;
import com.duowan.ipretend.R;
import com.duowan.ipretend.downloader.FileDownloader;
import com.duowan.ipretend.downloader.FileDownloadingListener;
import com.duowan.pretendbaselibrary.util.MD5;
import com.duowan.pretendbaselibrary.util.TypedValueUtil;
import com.duowan.pretendbaselibrary.view.HorizontalListView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;

public class PretendWallpaperPickLayout extends LinearLayout implements AdapterView.OnItemClickListener {
    public static final int WALLPAPER_TYPE_IMG = 0;
    public static final int WALLPAPER_TYPE_VIDEO = 1;     //视频类型

    public interface OnLayoutTouchListener {
        void onItemClick(ResourceItem resourceItem, int position, String resFilePath);
        void onItemLongTouch(ResourceItem resourceItem, int position, String resFilePath);
        void onItemReleaseLongTouch(int position);
    }

    private View btnCloseLayout;
    private HorizontalListView wallpaperHlv;
    private HorizontalListView typeHlv;
    private PretendWallpaperAdapter wallpaperAdapter;
    private PretendTypeAdapter typeAdapter;
    private OnLayoutTouchListener touchListener;
    /**
     * Category sets passed to setWallpaperResource; null until then, which leaves the type adapter
     * empty and hasLoadData false.
     */
    private ArrayList<ResourceSet> typeResource;
    //壁纸列表
    private ArrayList<ResourceItem> wallpaperResource = new ArrayList<ResourceItem>();

    private Handler mHandler;
    private LongClickGuideView mLongClickGuideView;

    private boolean mFinishLongClickGuide = false;    //是否完成了长按引导
    private boolean mIsFirst = true;                  //是否第一次加载
    /**
     * Index into typeResource of the highlighted tab; it starts at 0 to match the automatic
     * selection made in setWallpaperResource.
     */
    private int mCurrSelectedType = 0;
    /**
     * mCurrSelected only has meaning together with mCurrSelectedSet: a row shows its selected mark
     * only while the shown set is the same object that was shown when setCurrSelected ran, so
     * switching category hides the mark without losing it.
     */
    private int mCurrSelected = 0;
    private ResourceSet mCurrSelectedSet;      //选中的资源set(根据资源集合加载资源列表)
    private ResourceSet mCurrShowResSet;      //正在显示的资源set(根据资源集合加载资源列表)

    /**
     * Inflates the picker into this view and gives both horizontal lists this class as click
     * listener, so onItemClick tells them apart by its adapterView argument. mHandler is created
     * on the constructing thread and runs the long-press timers.
     */
    public PretendWallpaperPickLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_pretend_wallpaper_pick, this);
        btnCloseLayout = findViewById(R.id.btn_wallpaper_hlv_handle);
        mLongClickGuideView = (LongClickGuideView) findViewById(R.id.long_click_guide);
        wallpaperHlv = (HorizontalListView) findViewById(R.id.wallpaper_horizontal_lv);
        typeHlv = (HorizontalListView) findViewById(R.id.wallpaper_type_select_ts);
        wallpaperAdapter = new PretendWallpaperAdapter();
        wallpaperHlv.setAdapter(wallpaperAdapter);
        typeAdapter = new PretendTypeAdapter();
        typeHlv.setAdapter(typeAdapter);

        mHandler = new Handler();
        typeHlv.setOnItemClickListener(this);
        wallpaperHlv.setOnItemClickListener(this);
    }

    /**
     * Handles clicks from both lists. The view and id arguments are ignored, which lets
     * setWallpaperResource call this directly with a null view.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView == typeHlv) {
            // Category switching is allowed once for the initial load, and after that only once
            // the long-press guide has been marked finished; until then, taps on tabs do nothing.
            if(mIsFirst || mFinishLongClickGuide) {
                // i must be a valid index into typeResource; a null or empty list leaves
                // everything unchanged.
                if (typeResource != null && typeResource.size() > 0) {
                    mIsFirst = false;
                    mCurrShowResSet = typeResource.get(i);
                    wallpaperResource.clear();
                    // With i = 2, for example, the list becomes [placeholder, items of set 2...],
                    // so item k of the set sits at position k + 1.
                    wallpaperResource.add(new ResourceItem());            //增加一个管理按钮占位
                    if(mCurrShowResSet.vItem != null) {
                        wallpaperResource.addAll(mCurrShowResSet.vItem);
                    }
                    mCurrSelectedType = i;
                    typeAdapter.notifyDataSetChanged();
                    wallpaperAdapter.notifyDataSetChanged();
                    // Delayed by 500 ms so the scroll call runs after the list has laid out the
                    // new items.
                    wallpaperHlv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wallpaperHlv.scrollToRightNow(0);
                        }
                    }, 500);
                }
            }
        } else if (adapterView == wallpaperHlv) {
            if (touchListener != null) {
                // Position 0 is the placeholder row, so it is reported with a null item and a null
                // path.
                if(i == 0) {
                    touchListener.onItemClick(null, i, null);
                    return;
                }
                ResourceItem resourceItem = wallpaperResource.get(i);
                // The path is null when the cache dir is unavailable, and the file at it may not
                // exist yet.
                String filePath = getItemFilePath(resourceItem);
                touchListener.onItemClick(resourceItem, i, filePath);
            }
        }
    }

    /**
     * 判断是否资源已经加载完
     */
    public boolean hasLoadData() {
       // True only after setWallpaperResource has received a non-empty list.
       return typeResource != null && typeResource.size() > 0;
    }

    /**
     * Once true, onItemClick lets the user switch categories.
     */
    public void setFinishLongClickGuide(boolean isFinishLongClickGuide) {
        this.mFinishLongClickGuide = isFinishLongClickGuide;
    }

    public void setTouchListener(OnLayoutTouchListener listener) {
        this.touchListener = listener;
    }

    /**
     * The listener goes straight to the handle view and is not kept here.
     */
    public void setOnLayoutCloseListener(OnClickListener listener){
        this.btnCloseLayout.setOnClickListener(listener);
    }

    /**
     * Replaces the category list and selects category 0 by calling onItemClick, whose last
     * argument is unused here. Because a successful load clears mIsFirst, later calls only rebuild
     * the wallpaper list if the long-press guide is finished; a null or empty list only refreshes
     * the tabs.
     */
    public void setWallpaperResource(ArrayList<ResourceSet> resources) {
        typeResource = resources;
        typeAdapter.notifyDataSetChanged();
        onItemClick(typeHlv, null, 0, typeHlv.getId());
    }

    /**
     * Scans only the rows currently attached to the list, matching url against each row's
     * progress-view tag set in getView. It returns null for an item scrolled off screen, so the
     * download callbacks below skip it.
     */
    private View getTargetItem(String url) {
        View targetView;
        int childCount = wallpaperHlv.getChildCount();
        for (int i = 0; i < childCount; i++) {
            targetView = wallpaperHlv.getChildAt(i);
            View progV = targetView.findViewById(R.id.resource_download_prog);
            if (url.equals(progV.getTag())) return targetView;
        }
        return null;
    }

    /**
     * A finished item needs neither the progress view nor the download badge.
     */
    public void wallpaperResDownloadComplete(String url) {
        View targetItem = getTargetItem(url);
        if(targetItem != null) {
            View progV = targetItem.findViewById(R.id.resource_download_prog);
            View downloadTag = targetItem.findViewById(R.id.download_tag);
            progV.setVisibility(INVISIBLE);
            downloadTag.setVisibility(INVISIBLE);
        }
    }

    /**
     * Swaps the download badge for the progress view when a download begins.
     */
    public void wallpaperResStartDownload(String url) {
        View targetItem = getTargetItem(url);
        if(targetItem != null) {
            View progV = targetItem.findViewById(R.id.resource_download_prog);
            View downloadTag = targetItem.findViewById(R.id.download_tag);
            downloadTag.setVisibility(INVISIBLE);
            progV.setVisibility(VISIBLE);
        }
    }

    /**
     * After a failure the badge is shown again and the progress view hidden.
     */
    public void wallpaperResDownloadFailed(String url) {
        View targetItem = getTargetItem(url);
        if(targetItem != null) {
            View progV = targetItem.findViewById(R.id.resource_download_prog);
            View downloadTag = targetItem.findViewById(R.id.download_tag);
            downloadTag.setVisibility(VISIBLE);
            progV.setVisibility(INVISIBLE);
        }
    }

    /**
     * Only a visible row's progress view is moved; setWallpaperItemDownloadProg also refreshes the
     * whole adapter.
     */
    public void wallpaperResDownloadProgress(String url, int progress) {
        View targetItem = getTargetItem(url);
        if(targetItem != null) {
            View progV = targetItem.findViewById(R.id.resource_download_prog);
            setWallpaperItemDownloadProg(progV, progress);
        }
    }

    /**
     * 根据资源索引下载资源
     */
    public void downloadWallpaperResource(final int index) {
        // index counts the placeholder at 0, so item k of the shown set is at k + 1.
        ResourceItem resourceItem = wallpaperResource.get(index);
        String filePath = getItemFilePath(resourceItem);
        // The start, failure and progress callbacks update whichever row shows the url at that
        // moment, looked up again through getTargetItem.
        FileDownloader.getInstance().downloadFile(resourceItem.sUrl, filePath, new FileDownloadingListener() {
            @Override
            public void onLoadingStarted(String url) {
                wallpaperResStartDownload(url);
            }

            @Override
            public void onLoadingFailed(String url, String failReason) {
                wallpaperResDownloadFailed(url);
            }

            @Override
            public void onLoadingComplete(String url, String loadFilePath) {
            }

            @Override
            public void onLoadingProgressUpdate(String url, int progress) {
                wallpaperResDownloadProgress(url, progress);
            }
        });

    }

    /**
     * Builds <wallpaper dir>/<MD5 of sUrl>, the same name getView checks for existence, so the two
     * must change together. Returns null when the cache dir is unavailable.
     */
    private String getItemFilePath(ResourceItem resourceItem) {
        File parentDir = AppCacheUtil.getInstance().getWallpaperResourceDir();
        String filePath = null;
        if (parentDir != null) {
            String resKey = MD5.md5(resourceItem.sUrl);
            filePath = parentDir.getAbsolutePath() + File.separator + resKey;
        }
        return filePath;
    }

    /**
     * Pushes the progress view down by a top margin equal to progress percent of 60 dp, e.g.
     * progress 50 at density 3.0 gives 180 * 50 / 100 = 90 px. Multiplying before dividing keeps
     * the integer result exact.
     */
    private void setWallpaperItemDownloadProg(View progV, int progress) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) progV.getLayoutParams();
        lp.topMargin = TypedValueUtil.dpToPx(60, getResources().getDisplayMetrics()) * progress / 100;
        progV.setLayoutParams(lp);
        wallpaperAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the selected row together with the set currently shown, so the mark appears only
     * while that same set is on screen.
     */
    public void setCurrSelected(int index) {
        mCurrSelected = index;
        mCurrSelectedSet = mCurrShowResSet;
        wallpaperAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the guide and stops its animation.
     */
    public void hideLongClickGuideView() {
        mLongClickGuideView.setVisibility(GONE);
        mLongClickGuideView.stopAnimate();
    }

    public void showLongClickGuideView() {
        mLongClickGuideView.setVisibility(VISIBLE);
        mLongClickGuideView.startAnimate();
    }

    /**
     * 已下载则隐藏下载标志, 正在下载则重新挂接下载回调
     */
    public void checkHadDownload(int index) {
        // Acts only when the item's row is visible. A file already in the cache clears the badge
        // and progress view; a download still running is requested again through
        // downloadWallpaperResource, so a new listener updates this row.
        ResourceItem currSelected = wallpaperResource.get(index);
        View selected = getTargetItem(currSelected.sUrl);
        if(selected != null) {
            String filePath = getItemFilePath(currSelected);
            boolean exists = filePath != null && new File(filePath).exists();
            if(exists) {
                View progV = selected.findViewById(R.id.resource_download_prog);
                View downloadTag = selected.findViewById(R.id.download_tag);
                progV.setVisibility(INVISIBLE);
                downloadTag.setVisibility(INVISIBLE);
            } else {
                if (FileDownloader.getInstance().isLoading(currSelected.sUrl)) {
                    downloadWallpaperResource(index);
                }
            }
        }
    }

    /**
     * Renders wallpaperResource. Position 0 always shows the add-custom-wallpaper icon with no url
     * tag and no touch handling.
     */
    class PretendWallpaperAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return wallpaperResource == null ? 0 : wallpaperResource.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the ResourceItem; onItemClick reads
            // wallpaperResource directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.pretend_wallpaper_item, null);
                holder = new ViewHolder();
                holder.downloadTag = convertView.findViewById(R.id.download_tag);
                holder.selectedTag = convertView.findViewById(R.id.selected_tag);
                holder.wallpaperSrc = (SimpleDraweeView) convertView.findViewById(R.id.wallpaper_src);
                holder.loadProg = convertView.findViewById(R.id.resource_download_prog);
                holder.wallpaperType = convertView.findViewById(R.id.wallpaper_type);
                convertView.setTag(holder);
            }
            else holder = (ViewHolder) convertView.getTag();

            // Recycled views keep state from earlier rows, so every mark and the listeners are
            // reset before binding. The empty tag keeps the placeholder row from matching any url
            // in getTargetItem.
            holder.wallpaperSrc.setOnLongClickListener(null);
            holder.wallpaperSrc.setOnTouchListener(null);
            holder.loadProg.setTag("");
            holder.wallpaperType.setVisibility(GONE);
            holder.selectedTag.setVisibility(GONE);
            holder.downloadTag.setVisibility(GONE);
            holder.loadProg.setVisibility(GONE);
            //如果是第一个就显示为一个管理按钮
            if(position == 0) {
                holder.wallpaperSrc.setImageResource(R.mipmap.icon_add_custom_wallpaper);
            } else {
                final ResourceItem wallpaperItem = wallpaperResource.get(position);
                // getTargetItem matches download callbacks against this tag.
                holder.loadProg.setTag(wallpaperItem.sUrl);
                holder.wallpaperSrc.setImageURI(Uri.parse(wallpaperItem.sTinyUrl));
                if(wallpaperItem.iType == WALLPAPER_TYPE_VIDEO) {
                    holder.wallpaperType.setVisibility(VISIBLE);
                }
                // Comparing set identity keeps the mark from appearing at the same position in
                // another category.
                if(mCurrSelected == position && mCurrSelectedSet == mCurrShowResSet) {
                    holder.selectedTag.setVisibility(VISIBLE);
                } else {
                    holder.selectedTag.setVisibility(GONE);
                }

                // Custom long press: ACTION_DOWN schedules onItemLongTouch after 1000 ms, and
                // returning true consumes every event on the thumbnail.
                holder.wallpaperSrc.setOnTouchListener(new OnTouchListener() {
                    private Runnable longTouchRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (touchListener != null) {
                                touchListener.onItemLongTouch(wallpaperItem, position, getItemFilePath(wallpaperItem));
                            }
                        }
                    };
                    int touchX;                //按下的触点
                    int minInterval;
                    boolean hasRemove = false;     //是否取消长按, 避免重复取消

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mHandler.postDelayed(longTouchRunnable, 1000);

                            touchX = (int) event.getRawX();
                            // Horizontal drift allowed before the press counts as a drag: three
                            // quarters of the thumbnail's measured width, e.g. 120 px for a 160 px
                            // thumbnail.
                            minInterval = holder.wallpaperSrc.getMeasuredWidth() * 3 / 4;
                            hasRemove = false;
                        }
                        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            //不在按下的地方获取像素大于指定距离
                            if(!hasRemove && Math.abs(((int) event.getRawX()) - touchX) > minInterval) {
                                // hasRemove lets this branch run once per press; it cancels the
                                // pending long touch, performs a long click on the thumbnail and
                                // reports the release.
                                hasRemove = true;
                                mHandler.removeCallbacks(longTouchRunnable);
                                holder.wallpaperSrc.performLongClick();
                                touchListener.onItemReleaseLongTouch(position);
                            }
                        }
                        else {
                            // Any other action, such as up or cancel, removes the pending long
                            // touch and reports the release, even when the long touch has already
                            // fired.
                            mHandler.removeCallbacks(longTouchRunnable);
                            touchListener.onItemReleaseLongTouch(position);
                        }
                        return true;
                    }
                });

                    // The badge shows whether the cached file already exists; when the dir is
                    // null, the badge stays hidden from the reset above.
                    File wallpaperDir = AppCacheUtil.getInstance().getWallpaperResourceDir();
                    //防止sdcard不能读写
                    if (wallpaperDir != null) {
                        String resUrl = wallpaperItem.sUrl;
                        String filePath = MD5.md5(resUrl);
                        File targetFile = new File(wallpaperDir, filePath);
                        if (targetFile.exists()) holder.downloadTag.setVisibility(GONE);
                        else holder.downloadTag.setVisibility(VISIBLE);
                    }
                // A download still running overrides the badge and shows the progress view at
                // FileDownloader's current value.
                if(FileDownloader.getInstance().isLoading(wallpaperItem.sUrl)) {
                    holder.downloadTag.setVisibility(GONE);
                    int currProg = FileDownloader.getInstance().getCurrProg(wallpaperItem.sUrl);
                    holder.loadProg.setVisibility(VISIBLE);
                    setWallpaperItemDownloadProg(holder.loadProg, currProg);
                } else {
                    holder.loadProg.setVisibility(GONE);
                }
            }
            return convertView;
        }

        class ViewHolder {
            View loadProg;
            View downloadTag;
            View selectedTag;
            View wallpaperType;
            SimpleDraweeView wallpaperSrc;
        }
    }

    /**
     * Renders category names: the tab at mCurrSelectedType gets the select mark and opaque white
     * text, and every other tab gets dimmer translucent text.
     */
    class PretendTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return typeResource == null ? 0 : typeResource.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.pretend_type_item, null);
                holder = new ViewHolder();
                holder.selectedTag = convertView.findViewById(R.id.type_select_tag);
                holder.typeName = (TextView) convertView.findViewById(R.id.type_name);
                convertView.setTag(holder);
            }
            else holder = (ViewHolder) convertView.getTag();
            holder.selectedTag.setVisibility(GONE);
            ResourceSet typeItem = typeResource.get(position);
            if(mCurrSelectedType == position) {
                holder.selectedTag.setVisibility(VISIBLE);
                holder.typeName.setTextColor(0xffffffff);
            } else {
                holder.selectedTag.setVisibility(GONE);
                holder.typeName.setTextColor(0x4dffffff);
            }
            holder.typeName.setText(typeItem.sResName);
            return convertView;
        }

        class ViewHolder {
            TextView typeName;
            View selectedTag;
        }
    }
}

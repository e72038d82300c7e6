package com.zalsaza.gpufilter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageBackgroundBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBgMovieBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/** Filters by name, and the adjuster of their strength. */
public class GPUImageFilterTools {
    public static final String FILTER_BACKGROUND_BLEND = "background_blend";
    public static final String FILTER_MOVIE_BLEND = "movie_blend";

    /** The blend filters by name; any other name gives the plain filter. */
    public GPUImageFilter createFilterForName(Context context, String filterName) {
        if (FILTER_BACKGROUND_BLEND.equals(filterName)) {
            return new GPUImageBackgroundBlendFilter();
        }
        if (FILTER_MOVIE_BLEND.equals(filterName)) {
            return new GPUImageBgMovieBlendFilter();
        }
        return new GPUImageFilter();
    }

    /** Sets a blend filter's mix weight from 0..100; the plain filter has nothing to adjust. */
    public static class FilterAdjuster {
        private final GPUImageFilter mFilter;

        public FilterAdjuster(GPUImageFilter filter) {
            mFilter = filter;
        }

        public void adjust(int percentage) {
            if (mFilter instanceof GPUImageBackgroundBlendFilter) {
                ((GPUImageBackgroundBlendFilter) mFilter).setMixWeight(percentage / 100f);
            } else if (mFilter instanceof GPUImageBgMovieBlendFilter) {
                ((GPUImageBgMovieBlendFilter) mFilter).setMixWeight(percentage / 100f);
            }
        }
    }
}

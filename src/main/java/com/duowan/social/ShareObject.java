/*
 * Holds serializable share parameters: a share type that defaults to Normal, plus video URLs
 * (standard, HD and H5), a duration and a description.
 */
package com.duowan.social;

import java.io.Serializable;

public class ShareObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public static enum ShareType {
        Normal, Video
    }

    public ShareType shareType = ShareType.Normal;

    public String shareVideoUrl;

    public String shareVideoHDUrl;
    
    public int shareVideoDuration;
    
    public String shareVideoH5Url;

    public String shareVideoDesc;
}

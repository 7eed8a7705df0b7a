/*
 * Holds one gallery entry: either any object, through the one-argument constructor, or a path in
 * url with an id and a status flag. Unset fields keep the defaults shown.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.audioimage;

public class ImageOutputMediaModel {
    public String url=null;
    public String imgId="0";
    public Object obj;
    public boolean status=false;
    public ImageOutputMediaModel(Object mPath){
        obj = mPath;
    }

    public ImageOutputMediaModel(String mPath, String id, boolean status){
    	this.url = mPath;
    	this.status = status;
    	this.imgId = id;
    }

    public Object getObj() {
        return obj;
    }
}

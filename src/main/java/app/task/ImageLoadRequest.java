/*
 * Pairs an image key or URL with the ImageView that ImageLoadTask should fill once the image is
 * loaded.
 */
package app.task;

import android.widget.ImageView;

/**
 * 只作为Task的content展示
 */

public class ImageLoadRequest {

    public String url;
    public ImageView imageView;

    public ImageLoadRequest(String url, ImageView imageView){
        this.url = url;
        this.imageView = imageView;
    }

}

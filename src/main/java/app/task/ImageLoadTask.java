/*
 * Fills an ImageView from a ResourceLoader key on an AsyncTask worker thread. The drawable or
 * bitmap it builds is passed to ThreadUtils.runOnUiThread, because an ImageView may only be
 * changed on the UI thread. doInBackground itself returns a constant and reports no status.
 */
package app.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.InputStream;

import app.database.ResourceLoader;
import app.jsbridge.ThreadUtils;

public class ImageLoadTask extends AsyncTask<ImageLoadRequest, String, String> {

    @Override
    public String doInBackground(final ImageLoadRequest... params) {
        // Only params[0] is used. SVG keys are streamed to androidsvg; any other key is decoded
        // as a bitmap.
        if(params[0].url.endsWith(".svg")){
            String key = params[0].url;
            InputStream stream = ResourceLoader.getInstance().openPlainStream(key);
            try {
                // The SVG is rendered once into a Picture and wrapped as a drawable. A parse
                // failure is only logged and leaves the ImageView unchanged.
                final PictureDrawable drawable = new PictureDrawable(SVG.getFromInputStream(stream).renderToPicture());
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        params[0].imageView.setImageDrawable(drawable);
                    }
                });
            } catch (SVGParseException e) {
                e.printStackTrace();
            }
        }else{
            byte[] bytes = ResourceLoader.getInstance().readPlain(params[0].url);
            // Empty data skips decoding, so the view keeps whatever image it already shows.
            if(bytes.length > 0){
                final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        params[0].imageView.setImageBitmap(bitmap);
                    }
                });
            }

        }

        // Constant return value; it says nothing about whether an image was set.
        return "ok";
    }
}

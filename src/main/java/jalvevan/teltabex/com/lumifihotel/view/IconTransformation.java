package jalvevan.teltabex.com.lumifihotel.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Fits a remote mood icon inside its tile, keeping its proportions, in place of the fit Glide
 * applies when no transformation is given.
 */
public class IconTransformation extends BitmapTransformation {

    public IconTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.fitCenter(toTransform, pool, outWidth, outHeight);
    }

    @Override
    public String getId() {
        return "jalvevan.teltabex.com.lumifihotel.view.IconTransformation";
    }
}

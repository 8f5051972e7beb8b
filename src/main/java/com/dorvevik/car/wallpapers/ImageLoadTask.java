/*
 * Decodes a photo from the assets on a worker thread and stores it in the shared ReadingState
 * cache, then on the main thread shows it in the ImageView only if the view's tag still equals the
 * path. ReadingState.loadDrawable starts this task only on a cache miss, and PhotoViewerFragment
 * tags the view before that, so a view rebound to another photo is not given a stale one.
 */
package com.dorvevik.car.wallpapers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a photo from the assets off the main thread, caches it in ReadingState and shows it in
 * the ImageView, unless the view has since been tagged with another path.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

    private final ImageView imageView;
    private final String assetPath;
    private final ReadingState readingState;

    public ImageLoadTask(ImageView imageView, String assetPath) {
        this.imageView = imageView;
        this.assetPath = assetPath;
        this.readingState = ReadingState.getInstance(imageView.getContext());
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try {
            InputStream input = readingState.getContext().getAssets().open(assetPath);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                // decodeStream gives null for data it cannot decode; nothing is cached then, and
                // onPostExecute skips the null.
                if (bitmap == null) {
                    return null;
                }
                BitmapDrawable drawable = new BitmapDrawable(
                        readingState.getContext().getResources(), bitmap);
                // The photo is cached before the tag check, so it is ready for the next request
                // even when its view has since moved on.
                readingState.put(assetPath, drawable);
                return drawable;
            } finally {
                // The finally block closes the stream on every exit, the null return included.
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        // The fragment sets the tag to null when it hits the cache, so a late task for that view
        // draws nothing.
        if (drawable != null && assetPath.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
        }
    }
}

/*
 * Create the task with the target ImageView and Resources, then execute it with one drawable id.
 * The decoding runs on a worker thread and the bitmap is set on the UI thread.
 */
package it.galremex.santorosario.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes a drawable off the UI thread and sets it on the view, if the view is still there.
 */
public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    /**
     * A weak reference keeps a pending decode from holding on to a view whose screen has gone.
     * onPostExecute then finds null and does nothing.
     */
    private final WeakReference<ImageView> imageViewReference;
    private final Resources resources;

    public BitmapWorkerTask(ImageView imageView, Resources resources) {
        this.imageViewReference = new WeakReference<ImageView>(imageView);
        this.resources = resources;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        // Only params[0], the drawable resource id, is read. decodeResource returns null when the
        // resource cannot be decoded, and onPostExecute skips a null bitmap.
        return BitmapFactory.decodeResource(resources, params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageViewReference.get();
        if (imageView != null && bitmap != null)
            imageView.setImageBitmap(bitmap);
    }
}

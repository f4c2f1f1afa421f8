/*
 * Puts a downloaded recipe bitmap into the owning RecipesFragment's imageCache under the target's
 * key, off the UI thread, and skips keys already cached.
 */
package app.ui.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;

class ImageCacheTask extends AsyncTask<Bitmap, String, Void> {
    final RecipeImageTarget target;

    ImageCacheTask(RecipeImageTarget target) {
        this.target = target;
    }

    @Override
    protected Void doInBackground(Bitmap... params) {
        if(!target.fragment.imageCache.contains(target.key))
            target.fragment.imageCache.put(target.key, params[0]);

        return null;
    }
}

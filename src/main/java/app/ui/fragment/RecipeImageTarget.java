package app.ui.fragment;

import android.graphics.Bitmap;

import x1.g_2;

/**
 * Receives one loaded bitmap for a recipe and keeps the cache key it belongs under.
 */
class RecipeImageTarget extends g_2<Bitmap> {
    final RecipesFragment fragment;
    final String key;

    RecipeImageTarget(RecipesFragment fragment, String key) {
        super();
        this.fragment = fragment;
        this.key = key;
    }

    @Override
    public void f(Bitmap bitmap, y1.b_2<? super Bitmap> t) {
        // Storing happens in ImageCacheTask, off the UI thread.
        new ImageCacheTask(this).execute(bitmap);
    }
}

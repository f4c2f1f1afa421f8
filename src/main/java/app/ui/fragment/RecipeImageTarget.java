/*
 * Glide target that receives a loaded recipe bitmap and passes it, together with the recipe's
 * image key and the owning fragment, to ImageCacheTask for caching.
 */
package app.ui.fragment;

import android.graphics.Bitmap;

import com.bumptech.glide.request.target.SimpleTarget;

class RecipeImageTarget extends SimpleTarget<Bitmap> {
    final RecipesFragment fragment;
    final String key;

    RecipeImageTarget(RecipesFragment fragment, String key) {
        super();
        this.fragment = fragment;
        this.key = key;
    }

    @Override
    public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> t) {
        new ImageCacheTask(this).execute(bitmap);
    }
}

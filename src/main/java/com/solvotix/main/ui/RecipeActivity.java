/*
 * Shows one recipe taken from the launching intent's "recipe" extra: its title and timing fields
 * as text, its HTML body in a WebView with added CSS, and its header image. The image comes from
 * the shared BitmapCache when present; otherwise Glide loads it from recipe.imageUrl and a
 * SaveImageTask stores the bitmap in the cache on a background thread, so a later opening of the
 * same recipe skips the download. The three share methods each build a link for a social service
 * from the recipe's URL, title or image URL.
 */
package com.solvotix.main.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import util.FontUtil;
import com.bumptech.glide.Glide;

import com.bumptech.glide.load.engine.GlideException;

import model.Recipe;

import app.data.BitmapCache;
import app.data.DataManager;
import app.data.GrillUtils;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.DataSource;

import java.util.List;

public class RecipeActivity extends AppCompatActivity {

    Recipe recipe;
    Context context;
    BitmapCache cache;
    ConstraintLayout contentLayout;
    ImageView recipeImage;
    Button titleButton;
    WebView contentWebView;
    TextView titleView, prepTextView, idleTextView, cookTextView, pelletsTextView, servesTextView;
    /**
     * These two values are passed to loadDataWithBaseURL as the content type and text encoding of
     * the recipe body.
     */
    String contentMimeType = "text/html";
    String contentEncoding = "utf-8";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.activity_recipe);

        FontUtil.applyFont(this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.ttf");

        Window window = this.getWindow();
        window.getDecorView().setBackgroundColor(getResources().getColor(R.color.white));

        Intent intent = getIntent();
        // Every field shown below is read from this deserialized recipe.
        recipe = (Recipe)intent.getSerializableExtra("recipe");
        cache = DataManager.getInstance().getImageCache(context);
        contentLayout = findViewById(R.id.recipeContentLayout);
        recipeImage = findViewById(R.id.recipeImageView);
        titleButton = findViewById(R.id.recipeTitleButton);
        contentWebView = findViewById(R.id.recipeContentWebview);

        titleView = findViewById(R.id.titleTextView);

        prepTextView = findViewById(R.id.prepContentTextView);
        idleTextView = findViewById(R.id.idleContentTextView);
        cookTextView = findViewById(R.id.cookContentTextView);
        pelletsTextView = findViewById(R.id.pelletsContentTextView);
        servesTextView = findViewById(R.id.servesContentTextView);

        titleView.setText(recipe.title);

        prepTextView.setText(recipe.prepTime);
        idleTextView.setText(recipe.idleTime);
        cookTextView.setText(recipe.cookTime);
        pelletsTextView.setText(recipe.pellets);
        servesTextView.setText(recipe.serves);

        // SRC_ATOP draws the colour over the image's own pixels only, so transparent areas stay
        // clear and the image is shaded behind the title.
        recipeImage.setColorFilter(getResources().getColor(R.color.transparent_black), PorterDuff.Mode.SRC_ATOP);

        // The title button's background is tinted with the filter GrillUtils.getColorFilter
        // returns for the recipe's category.
        titleButton.getBackground().setColorFilter(GrillUtils.getColorFilter(this, recipe.category));

        // SINGLE_COLUMN asks the WebView to fit the content to the screen width.
        contentWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // consume all touches on the web view
        contentWebView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so the WebView's own touch handling never
                // runs: it does not scroll, zoom or follow links.
                return true;
            }
        });

        // Links span the full width, and images shrink to the view width while keeping their
        // aspect ratio.
        String styling = "<style type=\"text/css\">\n" +
                "a {\n" +
                "\twidth: 100%;\n" +
                "}\n" +
                "\n" +
                "img {\n" +
                "\tmax-width: 100%;\n" +
                "\theight: auto;\n" +
                "}\n" +
                "</style>";
        contentWebView.loadDataWithBaseURL( null,
                styling + recipe.content + "</div>",
                contentMimeType,
                contentEncoding,
                null);

        if (cache.contains(recipe.imageKey)) {
            recipeImage.setImageBitmap(cache.get(recipe.imageKey));
            // After the cached bitmap is set, the web view is redrawn and the layout re-measured
            // so the content sits correctly below the image.
            contentWebView.clearView();
            contentLayout.requestLayout();
        } else {
            // A final local copy of the key for use inside the listener.
            final String imageKey = recipe.imageKey;
            Glide.with(context)
                    .asBitmap()
                    .load(recipe.imageUrl)
                    .centerCrop()
                    .placeholder(R.drawable.gmg_reload_icon)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                         Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false lets Glide carry on with its normal failure handling
                            // for the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model,
                                         Target<Bitmap> target, DataSource dataSource,
                                         boolean isFirstResource) {
                            // Checked again inside the task, because AsyncTask.execute runs tasks
                            // one at a time and one queued earlier for the same key may already
                            // have stored it.
                            if (!cache.contains(imageKey)) {
                                new SaveImageTask(cache, imageKey).execute(resource);
                            }
                            contentWebView.clearView();
                            contentLayout.requestLayout();

                            // Returning false lets Glide still put the bitmap into recipeImage.
                            return false;
                        }
                    })
                    .into(recipeImage);
        }
    }

    public void navigateBack(View view) {
        finish();
    }

    public void shareFacebook(View view) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, recipe.url);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
        boolean matched = false;
        for (final ResolveInfo app : activityList) {
            // Package names are lowercased and compared by prefix, and the first match becomes the
            // intent's only target.
            if ((app.activityInfo.packageName).toLowerCase().startsWith("com.facebook.katana")) {
                sharingIntent.setPackage(app.activityInfo.packageName);
                matched = true;
                break;
            }
        }
        if (!matched) {
            // With no Facebook app found, the recipe URL is encoded into the web sharer's query
            // string and opened as a link instead.
            String fbUrl = "https://www.facebook.com/sharer/sharer.php?u=" + GrillUtils.urlEncode(recipe.url);
            sharingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbUrl));
        }
        startActivity(sharingIntent);
    }

    public void sharePinterest(View view) {
        // Each of the three values is URL-encoded so its own '&' or '=' characters cannot break
        // the query string.
        String pinterestUrl = String.format("https://www.pinterest.com/pin/create/button/?url=%s&media=%s&description=%s",
                GrillUtils.urlEncode(recipe.url), GrillUtils.urlEncode(recipe.imageUrl), GrillUtils.urlEncode(recipe.title));

        Intent pinterestIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pinterestUrl));
        // The intent and the "com.pinterest" prefix go to GrillUtils.setPreferredPackage before
        // the link is opened.
        GrillUtils.setPreferredPackage(context, pinterestIntent, "com.pinterest");
        context.startActivity(pinterestIntent);
    }

    public void shareTwitter(View view) {
        // Opened as a plain VIEW link, so whichever app handles the URL receives it.
        String twitterUrl = "https://www.twitter.com/intent/tweet?url=" + GrillUtils.urlEncode(recipe.url) + "&text=" + GrillUtils.urlEncode(recipe.title);
        Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
        twitterIntent.setData(Uri.parse(twitterUrl));
        startActivity(twitterIntent);
    }

    /**
     * Static, so the task holds no reference to the activity and may finish after it closes.
     */
    private static class SaveImageTask extends AsyncTask<Bitmap, Void, Void> {
        BitmapCache recipeCache;
        String cacheKey;

        public SaveImageTask(BitmapCache cache, String cacheKey) {
            this.recipeCache = cache;
            this.cacheKey = cacheKey;
        }

        @Override
        protected Void doInBackground(Bitmap... bitmaps) {
            // Stores only the first bitmap passed, and only when no earlier task has cached that
            // key.
            if (!recipeCache.contains(cacheKey)) {
                recipeCache.put(cacheKey, bitmaps[0]);
            }

            return null;
        }
    }
}

/*
 * Runs MainActivity's Recipes tab and RecipeActivity against a FeedStandIn server, which is
 * started on port 8081 before each test and stopped afterwards, with Glide torn down too. The feed
 * and picture downloads finish on other threads, so tests poll with waitUntil. waitUntil advances
 * the main looper 20 ms per round and sleeps between checks, for up to 20 seconds. openCategory
 * taps a grid cell until its list fills; openRecipe clicks a row and builds the RecipeActivity
 * from the intent that click recorded. Pictures are checked by comparing their centre pixel with
 * an expected colour.
 */
package com.solvotix.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import app.data.DataManager;
import model.Recipe;
import recipes.FeedStandIn;

/**
 * The Recipes tab against the feed stand-in (stubs/recipes/site: Poultry 2 recipes, Seafood 1,
 * Pork 1; no Beef). Grid cells and tab-bar icons are in MeatResources order.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipesTest extends AppTestCase {

    /**
     * These are child indexes in both the category grid and the tab bar, which share one order;
     * indexes 3 to 5 belong to categories these tests do not use.
     */
    static final int BEEF = 0, POULTRY = 1, SEAFOOD = 2, PORK = 6;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Some tests stop or replace the server; null means it has already been stopped, which
     * stopFeed checks.
     */
    FeedStandIn feed;

    @Before
    public void startFeed() throws Exception {
        feed = new FeedStandIn(8081, new File("stubs/recipes/site"));
    }

    @After
    public void stopFeed() {
        if (feed != null) feed.stop();
        // Glide.tearDown clears Glide's shared state, so pictures loaded in one test do not carry
        // into the next.
        Glide.tearDown();
    }

    /** Runs the main looper with its clock moved on 20 ms. */
    static void idleFor20ms() {
        // Advancing the paused looper's clock lets delayed tasks posted within that window run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void waitUntil(Callable<Boolean> done) throws Exception {
        // The deadline uses the wall clock, because the looper clock is simulated and would not
        // limit real network waits.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            // The test fails with "timed out" instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idleFor20ms();
            // The real sleep gives background download threads time to run between looper steps.
            Thread.sleep(10);
        }
    }

    /** MainActivity moved to the Recipes tab by its tab button. */
    static ActivityController<MainActivity> recipesTab() {
        ActivityController<MainActivity> main = startMain();
        main.get().findViewById(R.id.recipesTab).performClick();
        idleFor20ms();
        return main;
    }

    /** Taps grid cell `cell` (again, while the feed is still loading) until its list shows `recipes` rows. */
    static ListView openCategory(MainActivity main, final int cell, final int recipes) throws Exception {
        final ViewGroup grid = main.findViewById(R.id.categoryGridView);
        final ListView list = main.findViewById(R.id.recipeListView);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The cell is tapped again on every round, because a tap made before the feed
                // arrives does not leave the expected rows; it is re-tapped until the list fills.
                grid.getChildAt(cell).performClick();
                idleFor20ms();
                // The adapter holds a header row before the recipes, hence recipes + 1; Poultry
                // with 2 recipes needs a count of 3.
                return list.getAdapter().getCount() == recipes + 1;
            }
        });
        return list;
    }

    /** The recipe screen as the list's row opens it. */
    static RecipeActivity openRecipe(MainActivity main, ListView list, int row) {
        list.getChildAt(row).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(RecipeActivity.class, intent).setup().get();
    }

    /** The centre pixel is the placeholder picture's shape colour (JPEG in the cache: near enough). */
    static boolean hasColour(Drawable drawable, int colour) {
        // Any other drawable type, or none, counts as a mismatch, so callers simply keep polling.
        if (!(drawable instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Each channel may differ by at most 11 to allow for JPEG loss: an expected red of 200
        // accepts 189 to 211.
        return Math.abs(Color.red(pixel) - Color.red(colour)) < 12
                && Math.abs(Color.green(pixel) - Color.green(colour)) < 12
                && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 12;
    }

    @Test
    public void recipesTabShowsTheDownloadedFeed() throws Exception {
        ListView list = openCategory(recipesTab().get(), POULTRY, 2);
        // Row 0 is the category header, and the recipes follow in feed order.
        assertEquals("Poultry", text(list.getChildAt(0), R.id.recipeHeaderTextView));
        assertEquals("Smoked Whole Chicken", text(list.getChildAt(1), R.id.recipeRowTitleTextView));
        assertEquals("Turkey Breast & Herbs", text(list.getChildAt(2), R.id.recipeRowTitleTextView));
    }

    @Test
    public void browseGridListAndBack() throws Exception {
        MainActivity main = recipesTab().get();
        View grid = main.findViewById(R.id.categoryGridView);
        ListView list = openCategory(main, SEAFOOD, 1);
        // Opening a category hides the grid while its list shows.
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals("Cedar Plank Salmon", text(list.getChildAt(1), R.id.recipeRowTitleTextView));

        // Clicking the header row goes back to the grid.
        list.getChildAt(0).performClick();
        idleFor20ms();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        ViewGroup tabBar = main.findViewById(R.id.categoryHorizontalLayout);
        // A tab-bar icon opens a category list directly from the grid.
        tabBar.getChildAt(PORK).performClick();
        idleFor20ms();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Pulled Pork Shoulder", text(list.getChildAt(1), R.id.recipeRowTitleTextView));
        // Back from a list returns to the grid.
        main.onBackPressed();
        idleFor20ms();
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    @Test
    public void recipeScreenShowsTheRecipe() throws Exception {
        MainActivity main = recipesTab().get();
        final RecipeActivity screen = openRecipe(main, openCategory(main, SEAFOOD, 1), 1);
        View shown = screen.getWindow().getDecorView();
        assertEquals("Cedar Plank Salmon", text(shown, R.id.titleTextView));
        // The five fields are joined with slashes, so one assertion covers prep, idle, cook,
        // pellets and serves.
        assertEquals("10 min / 30 min / 25 min / Alder / 2", text(shown, R.id.prepContentTextView) + " / " + text(shown, R.id.idleContentTextView)
                + " / " + text(shown, R.id.cookContentTextView) + " / " + text(shown, R.id.pelletsContentTextView) + " / " + text(shown, R.id.servesContentTextView));
        WebView web = screen.findViewById(R.id.recipeContentWebview);
        // The recipe body reaches the WebView through loadDataWithBaseURL, which the shadow
        // records.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("cook at 350 F until it flakes"));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return hasColour(((ImageView) screen.findViewById(R.id.recipeImageView)).getDrawable(), 0xfff07060);
            }
        });
    }

    @Test
    public void withAPictureCacheThatCannotOpenThePicturesStillShow() throws Exception {
        // A plain file named recipepictures in the cache directory blocks a folder of that name;
        // the picture must still load and show.
        assertTrue(new File(app.getCacheDir(), "recipepictures").createNewFile()); // a file where the cache's folder goes
        MainActivity main = recipesTab().get();
        final RecipeActivity screen = openRecipe(main, openCategory(main, SEAFOOD, 1), 1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return hasColour(((ImageView) screen.findViewById(R.id.recipeImageView)).getDrawable(), 0xfff07060);
            }
        });
    }

    @Test
    public void picturesAreCachedUnderTheKeyTheRecipeScreenReads() throws Exception {
        MainActivity main = recipesTab().get();
        ListView list = openCategory(main, PORK, 1);
        // Item 1 is the first recipe, after the header.
        final Recipe pork = (Recipe) list.getAdapter().getItem(1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The cache is polled under the recipe's own imageKey, the key RecipeActivity
                // reads.
                return DataManager.getInstance().getImageCache(main).contains(pork.imageKey);
            }
        });
        // The cached bitmap is wrapped in a drawable so the same centre-pixel check applies.
        assertTrue(hasColour(new BitmapDrawable(null, DataManager.getInstance().getImageCache(main).get(pork.imageKey)), 0xffa01830));
        // straight from the cache: no wait for a download
        RecipeActivity screen = openRecipe(main, list, 1);
        // No waitUntil here: the picture must already show when the screen is set up.
        assertTrue(hasColour(((ImageView) screen.findViewById(R.id.recipeImageView)).getDrawable(), 0xffa01830));
    }

    @Test
    public void shareButtonsOpenFacebookPinterestAndTwitter() throws Exception {
        MainActivity main = recipesTab().get();
        RecipeActivity screen = openRecipe(main, openCategory(main, POULTRY, 2), 2);
        ViewGroup buttons = screen.findViewById(R.id.recipeShareLayout);
        View facebook = buttons.getChildAt(0), pinterest = buttons.getChildAt(1), twitter = buttons.getChildAt(2);
        String page = "http://127.0.0.1:8081/pages/turkey.html";

        // The page URL, percent-encoded as a query value.
        String encodedPage = "http%3A%2F%2F127.0.0.1%3A8081%2Fpages%2Fturkey.html";
        facebook.performClick();
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + encodedPage, shadowOf(screen).getNextStartedActivity().getDataString());
        pinterest.performClick();
        // The pin link also carries the picture URL and the title, with the space as + and the &
        // as %26, as form encoding writes them.
        String pin = "https://www.pinterest.com/pin/create/button/?url=" + encodedPage
                + "&media=http%3A%2F%2F127.0.0.1%3A8081%2Fimages%2Fturkey.png&description=Turkey+Breast+%26+Herbs";
        assertEquals(pin, shadowOf(screen).getNextStartedActivity().getDataString());
        twitter.performClick();
        assertEquals("https://www.twitter.com/intent/tweet?url=" + encodedPage + "&text=Turkey+Breast+%26+Herbs",
                shadowOf(screen).getNextStartedActivity().getDataString());

        // with the apps installed, Facebook gets the page as shared text and Pinterest the pin
        for (String app : new String[]{"com.facebook.katana", "com.pinterest"}) {
            // Each ResolveInfo is registered for the exact intent its app should receive, so
            // resolving that intent finds the app.
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".Share";
            shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
                    app.endsWith("katana") ? new Intent(Intent.ACTION_SEND).setType("text/plain")
                            : new Intent(Intent.ACTION_VIEW, Uri.parse(pin)), info);
        }
        facebook.performClick();
        // With the app present, the page goes as unencoded text in an ACTION_SEND addressed to
        // that package.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.facebook.katana", send.getPackage());
        assertEquals(page, send.getStringExtra(Intent.EXTRA_TEXT));
        pinterest.performClick();
        assertEquals("com.pinterest", shadowOf(screen).getNextStartedActivity().getPackage());
    }

    @Test
    public void aCategoryMissingFromTheFeedOpensEmptyAndTheOthersKeepTheirRecipes() throws Exception {
        MainActivity main = recipesTab().get();
        ListView list = openCategory(main, PORK, 1);
        ViewGroup tabBar = main.findViewById(R.id.categoryHorizontalLayout);
        tabBar.getChildAt(BEEF).performClick();
        idleFor20ms();
        // Beef has no recipes in the feed, so the list holds only its header row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Beef", text(list.getChildAt(0), R.id.recipeHeaderTextView));
        tabBar.getChildAt(SEAFOOD).performClick();
        idleFor20ms();
        // An empty category leaves the others intact: Seafood still lists its recipe.
        assertEquals("Cedar Plank Salmon", text(list.getChildAt(1), R.id.recipeRowTitleTextView));
    }

    @Test
    public void withoutNetworkTheCachedFeedShowsUntilAFetchSucceeds() throws Exception {
        // The running server is stopped first, since only one server can hold port 8081.
        feed.stop();
        File older = tmp.newFolder();
        // A smaller feed with two Seafood recipes, served once so the app keeps a copy of it.
        Files.write(new File(older, "recipes.json").toPath(),
                "{\"recipes\":{\"Seafood\":[{\"title\":\"Smoked Trout\"},{\"title\":\"Grilled Shrimp\"}]}}".getBytes("UTF-8"));
        feed = new FeedStandIn(8081, older);
        openCategory(recipesTab().get(), SEAFOOD, 2);
        feed.stop();
        // Setting feed to null stops stopFeed from stopping this server a second time.
        feed = null;

        // Opened with no server running, so only the kept feed can fill the list.
        ActivityController<MainActivity> offline = recipesTab();
        MainActivity main = offline.get();
        ((ViewGroup) main.findViewById(R.id.categoryGridView)).getChildAt(SEAFOOD).performClick();
        idleFor20ms();
        ListView list = main.findViewById(R.id.recipeListView);
        assertEquals("Smoked Trout", text(list.getChildAt(1), R.id.recipeRowTitleTextView));

        feed = new FeedStandIn(8081, new File("stubs/recipes/site"));
        offline.pause().resume();
        // Resuming gives the app a chance to fetch again; openCategory then polls until the
        // one-recipe feed replaces the kept two-recipe one.
        openCategory(main, SEAFOOD, 1);
        assertEquals("Cedar Plank Salmon", text(list.getChildAt(1), R.id.recipeRowTitleTextView));
    }
}

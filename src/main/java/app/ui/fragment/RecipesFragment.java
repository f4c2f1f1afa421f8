/*
 * Shows the meat categories as a grid and, once one is chosen, that category's recipes as a list,
 * with a horizontal bar of icon buttons that highlights the choice. On each resume the recipe map
 * is first read from a serialized cache file, then RecipesFetchTask downloads the feed off the UI
 * thread, writes it back to the cache and replaces categories. When the task ends, images not yet
 * in imageCache are requested through Glide. A category's index is its position in
 * MeatResources.names, which also sizes categoryButtons and is each button's tag. selectedCategory
 * holds that index or NO_SELECTION, and selectCategory and clearSelection switch between grid and
 * list.
 */
package app.ui.fragment;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.solvotix.main.ui.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.CategoryGridAdapter;
import adapter.CategoryGridAdapter.CategoryListener;
import adapter.RecipeListAdapter;
import adapter.RecipeListAdapter.RecipeListener;
import app.data.BitmapCache;
import app.data.DataManager;
import app.data.GrillUtils;
import app.data.MeatResources;
import model.Recipe;
import model.RecipeCategory;

public class RecipesFragment extends Fragment implements
        CategoryListener,
        RecipeListener {

    ConstraintLayout parentLayout;
    HorizontalScrollView categoryTabBar;
    LinearLayout categoryHorizontalLayout;
    CategoryGridAdapter categoryAdapter;
    GridView categoryGridView;
    ListView recipeListView;
    RecipeListAdapter recipeAdapter;
    BitmapCache imageCache;
    /**
     * Volatile because the fetch task assigns it on a background thread while the UI thread reads
     * it; it is replaced whole and never changed in place.
     */
    volatile ArrayList<RecipeCategory> categories = new ArrayList<>();

    /**
     * An index into MeatResources.names and categoryButtons, or NO_SELECTION (-1) while the grid
     * is shown.
     */
    int selectedCategory = NO_SELECTION;

    public static final int NO_SELECTION = -1;

    private View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the button's index, set in onCreateView; with category 2 selected,
            // tapping button 2 clears the selection and tapping button 3 selects 3.
            int category = (int) v.getTag();

            if(category == selectedCategory) {
                clearSelection();
            } else {
                selectCategory(category);
            }
        }
    };
    /**
     * One button per category name; the slots are filled in onCreateView.
     */
    ImageButton[] categoryButtons = new ImageButton[MeatResources.names.length];

    private JSONObject loadCachedRecipes() {
        // Uses the same path expression as saveRecipeCache, so both methods read and write one
        // file.
        try (FileInputStream file = new FileInputStream(new File(
                    new File(getActivity().getCacheDir(), "") + "cacheFile.srl"));
             ObjectInputStream is = new ObjectInputStream(file)) {

            // The file holds a single serialized String of JSON, the form saveRecipeCache writes.
            return new JSONObject((String) is.readObject());
        } catch (IOException | ClassNotFoundException e) {
            // No readable cache; fall through
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when the file is missing or unreadable or its text is not JSON;
        // populateCategories ignores null.
        return null;
    }

    public static RecipesFragment newInstance(){
        RecipesFragment fragment = new RecipesFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    private void populateCategories(JSONObject categoryMap) {
        if(categoryMap == null) return;

        // Built aside and then swapped in whole, since the fetch task calls this off the UI thread.
        ArrayList<RecipeCategory> loaded = new ArrayList<>();

        // Only keys listed in names are taken, and missing or non-array entries are skipped, so an
        // entry's index is its position in names and not in loaded; a feed with only names[0] and
        // names[2] gives two entries with indices 0 and 2.
        for (int i = 0; i < MeatResources.names.length; i++) {
            JSONArray recipeArray = categoryMap.optJSONArray(MeatResources.names[i]);

            if (recipeArray != null) {
                loaded.add(new RecipeCategory(MeatResources.names[i], i, recipeArray));
            }
        }
        // A single reference write publishes the finished list through the volatile field.
        categories = loaded;
    }

    /**
     * Requests images only for recipes whose imageKey is not yet in imageCache. Each result
     * arrives through RecipeImageTarget.
     */
    private void loadRecipeImages() {
        // Walks whatever list the last populateCategories call installed, whether from the cache
        // or the feed.
        for(int i = 0; i < categories.size(); i++) {
            ArrayList<Recipe> recipes = categories.get(i).recipes;

            for (int j = 0; j < recipes.size(); j++) {
                // The imageKey decides whether to fetch; the same key later stores the bitmap
                // through RecipeImageTarget and ImageCacheTask.
                if (!imageCache.contains(recipes.get(j).imageKey))
                    com.bumptech.glide.Glide.with(getContext())
                        .asBitmap()
                        .load(recipes.get(j).imageUrl)
                        .into(new RecipeImageTarget(this,
                                recipes.get(j).imageKey));
            }
        }
    }

    /**
     * Stores the category map as a serialized String, the form loadCachedRecipes expects. Nothing
     * is written when getActivity() is null.
     */
    private void saveRecipeCache(JSONObject recipes) {
        try {
            // Skipped while detached; the fetch task calls this from a background thread that may
            // outlive the fragment's attachment.
            if(getActivity() != null) {
                try (FileOutputStream file = new FileOutputStream(new File(getActivity().getCacheDir(), "") + "cacheFile.srl");
                     ObjectOutput out = new ObjectOutputStream(file)) {
                    // Writes the JSON as text inside a serialized String object, which
                    // loadCachedRecipes casts back.
                    out.writeObject(recipes.toString());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cached data goes in first, so categories have recipes before the network answers.
        populateCategories(loadCachedRecipes());

        // A new fetch starts on every resume; its URL comes from a string resource.
        new RecipesFetchTask().execute(getString(R.string.recipe_feed_url));
    }

    public void handleBack() {
        // A visible grid means no category is selected, so back sends the whole task to the
        // background instead of finishing; otherwise back returns to the grid.
        if (categoryGridView.getVisibility() == View.VISIBLE) {
            getActivity().moveTaskToBack(true);
        } else {
            clearSelection();
        }
    }

    @Override
    public void selectCategory(int position) {
        RecipeCategory category;
        // An empty fallback built from the name and position, used when the loaded data has no
        // category with this index.
        category = new RecipeCategory(MeatResources.names[position], position);
        // categories holds only the feed's categories: the one whose index is position is used.
        for (RecipeCategory loaded : categories) if (loaded.index == position) category = loaded;

        recipeAdapter.setCategory(category, position);

        // The fade animates the visibility swap done at the end of this method; the transition API
        // needs KitKat or later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            TransitionManager.beginDelayedTransition(parentLayout, new Fade());

        // Clears the old highlight before the index changes; the guard skips NO_SELECTION, which
        // would be an invalid array index.
        if (selectedCategory >= 0)
            categoryButtons[selectedCategory].getDrawable().clearColorFilter();

        selectedCategory = position;

        // Scroll to the selected button
        categoryTabBar.smoothScrollTo(categoryButtons[position].getLeft(), 0);

        // Tints the selected icon with a per-category filter that clearColorFilter later removes.
        categoryButtons[position].getDrawable().setColorFilter(
                GrillUtils.getColorFilter(getContext(), position));

        recipeListView.setVisibility(View.VISIBLE);
        categoryGridView.setVisibility(View.GONE);
    }

    @Override
    public void clearSelection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            TransitionManager.beginDelayedTransition(parentLayout, new Fade());

        // Same guard as in selectCategory, so calling this with nothing selected only swaps the
        // views.
        if (selectedCategory >= 0)
            categoryButtons[selectedCategory].getDrawable().clearColorFilter();

        selectedCategory = NO_SELECTION;

        recipeListView.setVisibility(View.GONE);
        categoryGridView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained once here, before onResume starts the fetch whose completion reads imageCache.
        imageCache = DataManager.getInstance().getImageCache(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.fragment_recipes, container, false);

        parentLayout = v.findViewById(R.id.parentLayout);
        categoryTabBar = v.findViewById(R.id.categoryTabBar);
        categoryHorizontalLayout = v.findViewById(R.id.categoryHorizontalLayout);
        // Builds one icon button per category; the tag i is what categoryClickListener reads back.
        for (int i = 0; i <MeatResources.names.length; i++) {
            categoryButtons[i] = new ImageButton(v.getContext());
            categoryButtons[i].setImageDrawable(getContext().getResources().getDrawable(MeatResources.icons[i]));

            categoryButtons[i].setTag(i);
            categoryButtons[i].setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            categoryButtons[i].setOnClickListener(categoryClickListener);

            categoryHorizontalLayout.addView(categoryButtons[i]);
            categoryHorizontalLayout.setGravity(Gravity.CENTER);
        }
        // Passing this as the CategoryListener routes taps on grid items into selectCategory.
        categoryAdapter = new CategoryGridAdapter(getContext(), MeatResources.names, this);
        categoryGridView = v.findViewById(R.id.categoryGridView);
        categoryGridView.setAdapter(categoryAdapter);
        recipeListView = v.findViewById(R.id.recipeListView);
        // Starts empty; selectCategory supplies each chosen category's recipes.
        recipeAdapter = new RecipeListAdapter(getContext(), this);
        recipeListView.setAdapter(recipeAdapter);

        return v;
    }

    private class RecipesFetchTask extends AsyncTask<String, String, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                // Create URL
                URL url = new URL(params[0]);

                // Create Connection
                connection = (HttpURLConnection) url.openConnection();

                connection.connect();

                // Read data
                InputStream stream = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line = "";

                // Stores each line of json in a buffer
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so a newline is added back after each line.
                    buffer.append(line + "\n");
                }

                JSONObject root = new JSONObject(buffer.toString());
                // getJSONObject throws when "recipes" is missing, which skips both the cache write
                // and the category update.
                JSONObject categoryMap = root.getJSONObject("recipes");

                // The cache is written before categories change, so the next resume starts from
                // this feed.
                saveRecipeCache(categoryMap);

                // Runs on the background thread, which is why populateCategories builds a separate
                // list and then swaps it in.
                populateCategories(categoryMap);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                // Bad URL
                e.printStackTrace();
            } catch (IOException e) {
                // Failed to fetch data
                e.printStackTrace();
            } finally {
                // Runs whether the fetch succeeded or not, so the connection and the reader are
                // always released.
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the UI thread after the fetch, even a failed one, so images are requested
            // for whichever categories are loaded, including cached ones.
            loadRecipeImages();
        }
    }
}

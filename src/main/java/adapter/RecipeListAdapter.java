/*
 * Shows one category at a time. setCategory stores the category and its MeatResources index and
 * triggers a redraw. getView then splits rows into a header type and a recipe type, with recipes
 * offset by one. The header, coloured by the category index, calls back to the RecipeListener;
 * recipe rows show a cached picture when one exists and start RecipeActivity with the Recipe as an
 * extra.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvotix.main.ui.R;
import com.solvotix.main.ui.RecipeActivity;

import app.data.BitmapCache;
import app.data.DataManager;
import app.data.MeatResources;
import model.Recipe;
import model.RecipeCategory;

/**
 * Recipes of one category. Row 0 is a header with the category name that returns to the category
 * grid; row i > 0 is recipe i - 1 and opens RecipeActivity.
 */
public class RecipeListAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_RECIPE = 1;

    private Context context;
    private RecipeListener listener;
    private RecipeCategory category;
    /**
     * MeatResources index of category, used for the header colour.
     */
    private int categoryPosition;

    public interface RecipeListener {
        void clearSelection();
    }

    public RecipeListAdapter(Context context, RecipeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Shows the recipes of category. position is its MeatResources index.
     */
    public void setCategory(RecipeCategory category, int position) {
        this.category = category;
        this.categoryPosition = position;
        // Without this call the list would keep its old row count and views after the category
        // changes.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Nothing, not even the header, until a category is set.
        if (category == null) return 0;
        // One extra row holds the header: a category with 4 recipes gives 5 rows.
        return category.recipes.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        if (position == 0) return category;
        // Rows are shifted by the header, so row 3 is recipes.get(2).
        return category.recipes.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep the list from handing a recycled header to a recipe row or the
        // reverse, since each expects its own layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_RECIPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Header rows never reach getRecipeView, whose position - 1 would be -1 for row 0.
        if (getItemViewType(position) == TYPE_HEADER) {
            return getHeaderView(convertView, parent);
        }
        return getRecipeView(category.recipes.get(position - 1), convertView, parent);
    }

    private View getHeaderView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.recipe_list_header, parent, false);
        }

        TextView nameView = convertView.findViewById(R.id.recipeHeaderTextView);
        nameView.setText(category.name);

        // An index outside MeatResources.colors leaves the background untouched, so a recycled
        // header keeps the colour it had.
        if (categoryPosition >= 0 && categoryPosition < MeatResources.colors.length) {
            convertView.setBackgroundColor(context.getResources().getColor(MeatResources.colors[categoryPosition]));
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header keeps no state itself; the listener given at construction handles the
                // return.
                listener.clearSelection();
            }
        });

        return convertView;
    }

    private View getRecipeView(final Recipe recipe, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.recipe_list_row, parent, false);
        }

        ImageView imageView = convertView.findViewById(R.id.recipeRowImageView);
        TextView titleView = convertView.findViewById(R.id.recipeRowTitleTextView);

        titleView.setText(recipe.title);

        // Pictures are fetched by RecipesFragment into the shared cache; one not stored yet shows
        // the placeholder until the row is bound again.
        BitmapCache cache = DataManager.getInstance().getImageCache(context);
        // contains is checked first, so an absent key yields the placeholder rather than depending
        // on what get returns for it.
        Bitmap picture = cache.contains(recipe.imageKey) ? cache.get(recipe.imageKey) : null;
        if (picture != null) {
            imageView.setImageBitmap(picture);
        } else {
            imageView.setImageResource(R.drawable.gmg_reload_icon);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RecipeActivity.class);
                intent.putExtra("recipe", recipe);

                // overridePendingTransition exists only on Activity, so the slide animation is
                // used only when this adapter was built with one.
                if (context instanceof Activity) {
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
                } else {
                    // Starting an activity from outside an activity needs a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });

        return convertView;
    }
}

/*
 * Turns one category's JSON array into Recipe objects in array order, each tagged with the
 * category index; the two-argument constructor leaves the list empty.
 */
package model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The recipes of one category of the feed. index is the category's position in the
 * MeatResources tables and becomes each recipe's category.
 */
public class RecipeCategory {

    public String name;
    public int index;
    public ArrayList<Recipe> recipes = new ArrayList<>();

    /**
     * An empty category, used when the feed has no recipes for it.
     */
    public RecipeCategory(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /**
     * Entries of the array that are not JSON objects are skipped.
     */
    public RecipeCategory(String name, int index, JSONArray recipes) {
        this(name, index);

        // An empty array yields an empty category, the same as the two-argument constructor.
        for (int i = 0; i < recipes.length(); i++) {
            JSONObject recipeJSON = recipes.optJSONObject(i);

            if (recipeJSON != null) {
                // this.recipes is needed because the parameter of the same name hides the field.
                this.recipes.add(new Recipe(recipeJSON, index));
            }
        }
    }
}

/*
 * Holds parallel lookup tables keyed by position. The four meat-type arrays each have 12 entries,
 * and index i names the same category in each; for example, index 3 is "Pizza", R.color.pizza,
 * R.drawable.pizza and R.drawable.pizza_pic. The two warning arrays each have 8 entries and pair a
 * message with an icon in the same way. Adding or reordering an entry means changing every array
 * of its group at the same position.
 */
package app.data;

import com.solvotix.main.ui.R;

public class MeatResources
{
    /**
     * Display names, in the index order the other meat arrays follow.
     */
    public static final String[] names = {
            "Beef", "Poultry", "Seafood",
            "Pizza", "Lamb", "Dessert",
            "Pork", "Veggies", "Cocktails",
            "Appetizers", "Baking", "Breakfast"
    };

    public static final int[] colors = {
            R.color.beef,
            R.color.poultry,
            R.color.seafood,
            R.color.pizza,
            R.color.lamb,
            R.color.dessert,
            R.color.pork,
            R.color.veggies,
            R.color.cocktails,
            R.color.appetizers,
            R.color.baking,
            R.color.breakfast
    };

    public static final int[] icons = {
            R.drawable.beef,
            R.drawable.poultry,
            R.drawable.seafood,
            R.drawable.pizza,
            R.drawable.lamb,
            R.drawable.dessert,
            R.drawable.pork,
            R.drawable.veggies,
            R.drawable.cocktails,
            R.drawable.appetizers,
            R.drawable.baking,
            R.drawable.breakfast
    };

    public static final int[] pictures = {
            R.drawable.beef_pic,
            R.drawable.poultry_pic,
            R.drawable.seafood_pic,
            R.drawable.pizza_pic,
            R.drawable.lamb_pic,
            R.drawable.dessert_pic,
            R.drawable.pork_pic,
            R.drawable.veggies_pic,
            R.drawable.cocktails_pic,
            R.drawable.appetizers_pic,
            R.drawable.baking_pic,
            R.drawable.breakfast_pic
    };

    /**
     * Warning messages. Overload and disconnect warnings for the same part sit four positions
     * apart.
     */
    public static final int[] warningTextIds = {
            R.string.warn_fan_overload,
            R.string.warn_augur_overload,
            R.string.warn_ignitor_overload,
            R.string.warn_low_voltage_battery,
            R.string.warn_fan_disconnect,
            R.string.warn_augur_disconnect,
            R.string.warn_ignitor_disconnect,
            R.string.warn_low_pellet
    };

    /**
     * Icons for the warnings above. Overload and disconnect of one part share an icon, so fan,
     * motor and fire-circuit icons each appear twice.
     */
    public static final int[] warningIcons = {
            R.drawable.gmg_warn_fan,
            R.drawable.gmg_warn_motor,
            R.drawable.gmg_warn_firecircuit,
            R.drawable.gmg_warn_battery,
            R.drawable.gmg_warn_fan,
            R.drawable.gmg_warn_motor,
            R.drawable.gmg_warn_firecircuit,
            R.drawable.gmg_warn_fuel_off
    };


}

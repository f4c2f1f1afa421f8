/*
 * Supplies the cells of a category grid. getView inflates category_grid_cell only when no recycled
 * cell is handed in, then binds the picture and the name that share the cell's index. It hooks the
 * cell's tap to the CategoryListener given at construction. The adapter holds no selection of its
 * own; what a tap does is up to that listener.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvotix.main.ui.R;

import app.data.MeatResources;

/**
 * Grid of recipe categories. Cell i shows MeatResources.pictures[i] under names[i], so names must
 * be in MeatResources order.
 */
public class CategoryGridAdapter extends BaseAdapter {

    private Context context;
    private String[] names;
    private CategoryListener listener;

    public interface CategoryListener {
        /**
         * position is the tapped cell, which is also the MeatResources index.
         */
        void selectCategory(int position);
    }

    public CategoryGridAdapter(Context context, String[] names, CategoryListener listener) {
        this.context = context;
        this.names = names;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // The count comes from names alone, so MeatResources.pictures needs at least names.length
        // entries or binding the last cells throws ArrayIndexOutOfBoundsException.
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.category_grid_cell, parent, false);
        }

        ImageView pictureView = convertView.findViewById(R.id.categoryPictureView);
        TextView nameView = convertView.findViewById(R.id.categoryNameTextView);

        pictureView.setImageResource(MeatResources.pictures[position]);
        nameView.setText(names[position]);

        // A recycled cell keeps its old listener, so it is replaced with one for this position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the final parameter of this bind, so a cell reports the index it was
                // last bound to.
                listener.selectCategory(position);
            }
        });

        return convertView;
    }
}

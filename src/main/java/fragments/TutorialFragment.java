/*
 * Builds its view from fragment_tutorial and shows the picture id that newInstance stored.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.solvotix.main.ui.R;

/**
 * One page of a tutorial in TutorialActivity's pager: shows a single tutorial picture.
 */
public class TutorialFragment extends Fragment {

    public TutorialFragment() {
        // Required empty public constructor
    }

    /**
     * The picture lives in the arguments so it survives re-creation through the empty constructor.
     */
    public static TutorialFragment newInstance(int drawableResId) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt("drawableResId", drawableResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_tutorial, container, false);

        ImageView tutorialImage = root.findViewById(R.id.tutorialImage);
        // Precondition: pages must be created through newInstance, since getArguments() returns
        // null otherwise.
        tutorialImage.setImageResource(getArguments().getInt("drawableResId"));

        return root;
    }
}

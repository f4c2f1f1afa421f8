/*
 * Shows a list of strings in an untitled dialog and reports the tapped entry to the hosting
 * activity, together with a caller-chosen id. newInstance packs the list and id into the fragment
 * arguments, and onAttach takes the activity as the listener. onCreateView then reads the
 * arguments, fills the list and wires a click handler that calls the listener and closes the
 * dialog.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.solvotix.main.ui.R;

import java.util.ArrayList;

public class ItemSelectorDialog extends DialogFragment {


    public interface ItemSelectorDialogListener {
        public void onItemSelected(int id, String item);
    }

    private ArrayList<String> items;
    /**
     * Passed back unchanged in onItemSelected, so one activity can tell apart several selector
     * dialogs it has opened.
     */
    int itemId;

    private ItemSelectorDialogListener listener;

    /**
     * The values are kept in the arguments bundle rather than in fields, so the framework can hand
     * them back if the fragment is recreated.
     */
    public static ItemSelectorDialog newInstance(int id, ArrayList<String> items){
        ItemSelectorDialog fragment = new ItemSelectorDialog();
        Bundle args = new Bundle();
        args.putStringArrayList("items", items);
        args.putInt("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle state){
        super.onActivityCreated(state);

        // Tapping outside the dialog closes it without any callback to the listener.
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        if(context instanceof Activity){

            Activity activity = (Activity)context;
            if(!(activity instanceof ItemSelectorDialogListener)){
                throw new ClassCastException(activity.toString() + " must implement ItemSelectorDialog.ItemSelectorDialogListener");
            }

            listener = (ItemSelectorDialogListener)activity;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_select_item_dialog, container);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.gmg_dialog_bg);


        items = getArguments().getStringArrayList("items");
        itemId = getArguments().getInt("id");

        ListView itemList = rootView.findViewById(R.id.itemList);
        itemList.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.gmg_spinner, items));
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The first entry is not selectable
                if(position > 0) {
                    // For example, with id 7 and items Choose, A, B, tapping B at position 2 calls
                    // onItemSelected(7, "B"), while tapping position 0 leaves the dialog open.
                    listener.onItemSelected(itemId, items.get(position));
                    dismiss();
                }

            }
        });

        return rootView;
    }















}

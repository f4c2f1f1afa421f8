/*
 * Backs an expandable list with a list of FaqItem objects: each item is one group whose row shows
 * its question, and its single child row shows its answer. Group and child rows use separate
 * layouts, faq_question_row and faq_answer_row, and each is reused when the list hands one back
 * instead of being inflated again.
 */
package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.solvotix.main.ui.R;

import java.util.ArrayList;

import model.FaqItem;

/**
 * Expandable list of FAQ items: each question is a group, and expanding it shows its answer as the
 * only child.
 */
public class FaqAdapter extends BaseExpandableListAdapter {

    private final Activity activity;
    private final ArrayList<FaqItem> faqItems;

    public FaqAdapter(Activity activity, ArrayList<FaqItem> faqItems) {
        this.activity = activity;
        this.faqItems = faqItems;
    }

    @Override
    public int getGroupCount() {
        // faqItems is kept by reference, so items added to it show after notifyDataSetChanged.
        return faqItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every question has exactly one answer.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return faqItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored since it can only be 0.
        return faqItems.get(groupPosition).answer;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // With one child per group this id is always 0; ids here are only positions, which is why
        // hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids follow positions, so they would change if faqItems were reordered or shrank while
        // shown.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Rows are recycled by the list, so a new one is only inflated when none is handed in.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.faq_question_row, parent, false);
        }
        TextView questionText = convertView.findViewById(R.id.faqQuestionText);
        questionText.setText(faqItems.get(groupPosition).question);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.faq_answer_row, parent, false);
        }
        TextView answerText = convertView.findViewById(R.id.faqAnswerText);
        answerText.setText(faqItems.get(groupPosition).answer);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers are plain text; tapping them does nothing.
        return false;
    }
}

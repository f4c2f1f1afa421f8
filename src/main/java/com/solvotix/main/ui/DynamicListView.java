/*
 * Reorders profiles by dragging. onInterceptTouchEvent starts a drag only when a press in edit
 * mode lands on a row's visible Move button, and records that row in dragPosition. onTouchEvent
 * then moves that profile inside profileList each time the finger enters another row, asks the
 * adapter to redraw, and clears the drag on up or cancel. Because the list itself is edited, the
 * adapter must show the same ArrayList.
 */
package com.solvotix.main.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import app.model.Profile;

/**
 * The profile list of the Profiles tab. In edit mode a profile is dragged by its row's Move button:
 * whenever the finger reaches another row, the profile is moved to that place in profileList and
 * the adapter redraws, so the row follows the finger. Outside edit mode it is a plain ListView.
 */
public class DynamicListView extends ListView {

    /**
     * Must be the list the adapter shows; ProfilesFragment passes DataManager.profiles to both.
     */
    public ArrayList<Profile> profileList;
    private boolean editMode = false;
    /**
     * List position of the profile being dragged, INVALID_POSITION when there is no drag.
     */
    private int dragPosition = INVALID_POSITION;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Switching mode mid-drag drops the drag, so a later move cannot shift a profile.
        dragPosition = INVALID_POSITION;
    }

    public void setProfileList(ArrayList<Profile> profileList) {
        this.profileList = profileList;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a press on a Move button is taken over; other touches scroll the list or reach the
        // row's Delete button as usual.
        if (editMode && profileList != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (position != INVALID_POSITION && isOnMoveButton(position, ev)) {
                dragPosition = position;
                // Keeps the ViewPager from turning a sideways drag into a tab change.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // Returning true sends this and the gesture's later events to onTouchEvent instead
                // of the rows.
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) return super.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int y = (int) ev.getY();
                // Near the top or bottom edge the list scrolls a little per move, so rows off
                // screen can be reached.
                int edge = getHeight() / 8;
                // Example: a list 800 px high has a 100 px band at each edge (height / 8) and
                // scrolls 25 px per move event inside it.
                if (y < edge) {
                    scrollListBy(-edge / 4);
                } else if (y > getHeight() - edge) {
                    scrollListBy(edge / 4);
                }
                // Only the height matters, so the finger may drift sideways off the rows.
                int position = pointToPosition(getWidth() / 2, y);
                // Positions at or past profileList.size() are ignored, which keeps remove and add
                // in range.
                if (position != INVALID_POSITION && position != dragPosition && position < profileList.size()) {
                    // Example: [A, B, C] with A dragged onto row 2: remove(0) leaves [B, C],
                    // add(2, A) gives [B, C, A], and dragPosition becomes 2 so the next move
                    // starts from A's new place.
                    profileList.add(position, profileList.remove(dragPosition));
                    dragPosition = position;
                    if (getAdapter() instanceof BaseAdapter) {
                        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                break;
        }
        return true;
    }

    private boolean isOnMoveButton(int position, MotionEvent ev) {
        // Only visible rows have child views, so the child index is the position minus the first
        // visible position.
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = (row == null) ? null : row.findViewById(R.id.profileRowMoveButton);
        if (handle == null || handle.getVisibility() != VISIBLE) return false;

        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        // The handle's own rect is mapped into list coordinates, the same coordinates the event's
        // x and y use.
        offsetDescendantRectToMyCoords(handle, rect);
        return rect.contains((int) ev.getX(), (int) ev.getY());
    }
}

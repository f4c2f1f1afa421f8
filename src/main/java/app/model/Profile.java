/*
 * Plain holder of a profile's name, numbering, unit and ordered steps; addStep only appends, so
 * the order of steps is the order they were added in.
 */
package app.model;

import java.util.ArrayList;

/**
 * A cooking profile. id is the profile's place in DataManager.profiles and its number on the
 * grill; endMode is the last digit of the grill's profile command. fahrenheit tells in which unit
 * the steps' temperatures are kept.
 */
public class Profile {
    public String name = "";
    public int id, endMode;
    public boolean fahrenheit = true;
    public ArrayList<ProfileStep> steps = new ArrayList<>();

    public void addStep(int mode, int grillTemp, int foodTemp, int time) {
        steps.add(new ProfileStep(mode, grillTemp, foodTemp, time));
    }
}

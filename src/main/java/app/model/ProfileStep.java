/*
 * Serializable value of one step; the constructor sets the four numbers and leaves comment as the
 * empty string until a caller assigns it.
 */
package app.model;

import java.io.Serializable;

/**
 * One step of a cooking profile. mode 0 runs for time minutes, mode 1 until the food probe
 * reaches foodTemp; grillTemp is the grill target of the step. Temperatures are in Fahrenheit.
 */
public class ProfileStep implements Serializable {
    public int mode, grillTemp, foodTemp, time;
    public String comment = "";

    public ProfileStep(int mode, int grillTemp, int foodTemp, int time) {
        this.mode = mode;
        this.grillTemp = grillTemp;
        this.foodTemp = foodTemp;
        this.time = time;
    }
}

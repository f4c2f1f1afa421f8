package app.model;

/** Settings of one grill temperature sensor; DataManager keeps one per sensor. */
public class GrillSettings {
}

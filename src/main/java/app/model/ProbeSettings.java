package app.model;

/** Settings of the food probes; DataManager keeps one. */
public class ProbeSettings {
}

package app.core.model;

/** A labelled value of a statistics card. */
public class StatisticEntry {
    public String label;
    public String value;
}

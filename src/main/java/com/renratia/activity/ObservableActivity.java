package com.renratia.activity;

/**
 * An activity that hands its activity results to one observer, which replaces any earlier one.
 */
public interface ObservableActivity {
    /**
     * Each call replaces the observer, so two callers cannot both listen.
     */
    public void setActivityObserver(ActivityObserver observer);
}

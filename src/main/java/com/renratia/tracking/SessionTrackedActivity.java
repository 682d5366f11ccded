package com.renratia.tracking;

/**
 * Marks the activities whose visible time counts towards an analytics session.
 */
public interface SessionTrackedActivity {
}

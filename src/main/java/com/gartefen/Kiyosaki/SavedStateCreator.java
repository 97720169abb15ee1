/*
 * Lets Parcel rebuild SlidingPanel.SavedState objects, and arrays of them, when saved view state
 * is restored.
 */
package com.gartefen.Kiyosaki;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable.Creator of SlidingPanel.SavedState. */
class SavedStateCreator implements Parcelable.Creator<SlidingPanel.SavedState> {

    @Override
    public SlidingPanel.SavedState createFromParcel(Parcel source) {
        return new SlidingPanel.SavedState(source);
    }

    @Override
    public SlidingPanel.SavedState[] newArray(int size) {
        // Returns an array of nulls for Parcel to fill.
        return new SlidingPanel.SavedState[size];
    }
}

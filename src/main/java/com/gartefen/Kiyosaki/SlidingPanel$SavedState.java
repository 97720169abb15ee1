package com.gartefen.Kiyosaki;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {
    public static final Parcelable.Creator CREATOR = new SavedStateCreator();
    int savedValue;

    /**
     * The byte argument only selects this overload. Its value is ignored.
     */
    SlidingPanel$SavedState(Parcel parcel, byte b) {
        this(parcel);
    }

    private SlidingPanel$SavedState(Parcel source) {
        super(source);
        this.savedValue = source.readInt();
    }

    @Override // android.view.View.BaseSavedState, android.view.AbsSavedState, android.os.Parcelable
    public  void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Must be written after super and in the same order as the Parcel constructor reads it.
        out.writeInt(this.savedValue);
    }
}

/*
 * LinearLayout panel holding an open flag, an animation duration taken from its XML attributes,
 * and a fade animation loaded once in the constructor. A listener object is given this panel.
 * SavedState carries one int through a Parcel after the base view state.
 */
package com.gartefen.Kiyosaki;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private Animation animation;
    private int animationDuration;
    Animation.AnimationListener animationListener;
    private boolean isOpen;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.animationDuration = 300;
        this.isOpen = false;
        this.animation = null;
        this.animationListener = new PanelAnimationListener(this);
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Reads the first attribute in R.styleable.SlidingPanel, falling back to the same 300
        // ms as the field default.
        this.animationDuration = attrArray.getInt(0, 300);
        // A TypedArray must be recycled once read and must not be used afterwards.
        attrArray.recycle();
        this.animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends View.BaseSavedState {
        /**
         * Android finds a Parcelable's creator through a public static field named CREATOR.
         */
        public static final Parcelable.Creator CREATOR = new SavedStateCreator();
        int savedValue;

        SavedState(Parcel source) {
            super(source);
            // Reads in the same order that writeToParcel writes, base state first and then the
            // int, so changing one side requires changing the other.
            this.savedValue = source.readInt();
        }

        @Override // android.view.View.BaseSavedState, android.view.AbsSavedState, android.os.Parcelable
        public  void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.savedValue);
        }
    }
}

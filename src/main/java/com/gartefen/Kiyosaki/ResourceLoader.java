/*
 * Looks up a string array by resource name at run time and wraps it in spinner-styled adapter
 * rows.
 */
package com.gartefen.Kiyosaki;

import android.content.Context;
import android.widget.ArrayAdapter;

/** Loads a string-array resource by name as the adapter of the action bar's list navigation. */
public class ResourceLoader {

    /* Summary "list" gives the section titles (R.array.list) in ActionBarHelper's section order */
    public ArrayAdapter<CharSequence> load(Context context, String name) {
        // getIdentifier returns 0 when this package has no array with that name.
        int arrayId = context.getResources().getIdentifier(name, "array", context.getPackageName());
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, arrayId,
                com.actionbarsherlock.R.layout.sherlock_spinner_item);
        adapter.setDropDownViewResource(com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item);
        return adapter;
    }
}

/*
 * A checkbox preference whose title can wrap onto several lines instead of staying on one; the
 * constructors only pass their arguments to the parent.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The parent binds the row first, and the title view is then changed on every bind.
        super.onBindViewHolder(holder);

        // allow multi-line titles
        final TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);
        // A layout with no android.R.id.title view is left as the parent bound it.
        if (titleTextView != null)
            titleTextView.setSingleLine(false);
    }
}

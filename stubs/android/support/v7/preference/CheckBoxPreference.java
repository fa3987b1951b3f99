/*
 * Stand-in for the support library's preference-v7 CheckBoxPreference, which no registry here
 * serves: it reads the preference's android:title and binds it into the row's title view.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

public class CheckBoxPreference {
    private final CharSequence title;

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.title},
                defStyleAttr, defStyleRes);
        title = a.getText(0);
        a.recycle();
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkBoxPreferenceStyle);
    }

    public CheckBoxPreference(Context context) {
        this(context, null);
    }

    /**
     * Binds only the title; the library also binds summary, icon and checkbox.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}

/*
 * Checks that binding a CustomCheckboxPreference to a row does two things: it fills the title view
 * from the android:title attribute and lifts that view's single-line limit. It also checks that a
 * row with no view of id android.R.id.title binds without an exception.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void bindingMakesTheTitleMultiLine() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.title, "Play on start").build());
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // The view starts single-line, so the max-lines check after binding shows that the binding
        // changed it.
        title.setSingleLine(true);
        row.addView(title);

        preference.onBindViewHolder(new PreferenceViewHolder(row));

        assertEquals("Play on start", title.getText().toString());
        // An unlimited line count reads back as Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());

        // a row without a title view binds without failing
        preference.onBindViewHolder(new PreferenceViewHolder(new LinearLayout(context)));
    }
}

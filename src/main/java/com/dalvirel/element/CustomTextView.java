package com.dalvirel.element;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView with a selectable style: type 2 shows the selected item in bold, 0 is regular.
 */
public class CustomTextView extends TextView {

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Any type but 2 gives normal style; a null typeface keeps the default family.
	 */
	public void setCustomType(int type) {
		setTypeface(null, type == 2 ? Typeface.BOLD : Typeface.NORMAL);
	}
}

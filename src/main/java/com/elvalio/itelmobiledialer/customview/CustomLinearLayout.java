/*
 * Builds the side index of a name-sorted cursor and shows it. buildIndex turns the cursor into a
 * list of {letter, row position} pairs, and setIndex draws one centred TextView per pair in the
 * vertical layout. setIndex reads only the letter of each pair.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The contact list's side index: one letter per section, in slots of equal height from top to
 * bottom.
 */
public class CustomLinearLayout extends LinearLayout
{
	public CustomLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * The sections of a list sorted by name: {letter, first row} for each row whose initial differs
	 * from the section before it; initials that are not letters count as "#". The cursor is left
	 * before its first row.
	 */
	public static ArrayList<Object[]> buildIndex(Cursor cursor, String column)
	{
		ArrayList<Object[]> sections = new ArrayList<Object[]>();
		int index = cursor.getColumnIndex(column);
		String last = null;
		// Moving to -1 first makes the scan start at row 0, wherever the cursor was before.
		for (cursor.moveToPosition(-1); cursor.moveToNext();)
		{
			String name = cursor.getString(index);
			if (name == null || name.length() == 0)
			{
				continue;
			}
			// Examples: "alice" gives "A", "Émile" gives "É", and "3rd Street" gives "#".
			String letter = Character.isLetter(name.charAt(0)) ? name.substring(0, 1).toUpperCase(Locale.ENGLISH) : "#";
			// Only a change from the previous initial opens a section, so an unsorted cursor can
			// repeat letters: A, B, A yields three sections.
			if (!letter.equals(last))
			{
				sections.add(new Object[] { letter, cursor.getPosition() });
				last = letter;
			}
		}
		cursor.moveToPosition(-1);
		return sections;
	}

	public void setIndex(ArrayList<Object[]> sections)
	{
		removeAllViews();
		for (Object[] section : sections)
		{
			TextView letter = new TextView(getContext());
			letter.setText((String) section[0]);
			letter.setGravity(Gravity.CENTER);
			// Height 0 with weight 1 splits the layout's height equally between the letters.
			addView(letter, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
	}
}

/*
 * onCreate fills two parallel lists, numbers (what is returned) and labels (what the list shows),
 * from either the caller's numbers or the app users left after exclusion, and binds the labels to
 * a multiple-choice list. onClick walks numbers by index and asks the list which rows are checked,
 * so the two lists must keep the same length and order. The result always carries the group name
 * text, even when its field stayed hidden.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks people for a group chat: the app users but "excludenumbers", or the "numbers" given; with
 * "showgroupname", a name for the group too. Returns "selectednumbers" (an ArrayList) and
 * "groupname"; picking nobody cancels.
 */
public class IMSPeopleSelectionActivity extends Activity implements View.OnClickListener
{
	/**
	 * Same order as the adapter's labels: row i of the list is numbers.get(i).
	 */
	private final ArrayList<String> numbers = new ArrayList<String>();
	private ListView list;
	private EditText groupName;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_people_selection);
		groupName = (EditText) findViewById(R.id.people_group_name);
		if (getIntent().getBooleanExtra("showgroupname", false))
		{
			groupName.setVisibility(View.VISIBLE);
		}
		ArrayList<String> labels = new ArrayList<String>();
		// When numbers are given they win, and excludenumbers is not read at all.
		String[] among = getIntent().getStringArrayExtra("numbers");
		if (among != null)
		{
			for (String number : among)
			{
				numbers.add(number);
				labels.add(label(number, ContactUtils.getContactName(this, number)));
			}
		}
		else
		{
			String[] excluded = getIntent().getStringArrayExtra("excludenumbers");
			// A missing exclusion list becomes an empty one, so every app user is offered.
			List<String> exclude = Arrays.asList(excluded == null ? new String[0] : excluded);
			Cursor users = ContactManager.getInstance(this).getImsContacts();
			while (users.moveToNext())
			{
				String number = users.getString(users.getColumnIndex("number"));
				if (!exclude.contains(number))
				{
					numbers.add(number);
					labels.add(label(number, users.getString(users.getColumnIndex("name"))));
				}
			}
			// Everything needed is copied out of the rows first, so nothing reads the cursor after
			// it is closed.
			users.close();
		}
		list = (ListView) findViewById(R.id.people_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
		findViewById(R.id.people_ok).setOnClickListener(this);
	}

	private static String label(String number, String name)
	{
		// Example: a contact whose name is null or empty is shown by its number instead.
		return name == null || name.length() == 0 ? number : name;
	}

	@Override
	public void onClick(View view)
	{
		ArrayList<String> selected = new ArrayList<String>();
		for (int i = 0; i < numbers.size(); i++)
		{
			if (list.isItemChecked(i))
			{
				selected.add(numbers.get(i));
			}
		}
		Intent result = new Intent();
		result.putStringArrayListExtra("selectednumbers", selected);
		result.putExtra("groupname", groupName.getText().toString());
		// With nobody checked the result is RESULT_CANCELED, yet the intent with an empty list and
		// the name text is still passed back.
		setResult(selected.isEmpty() ? RESULT_CANCELED : RESULT_OK, result);
		finish();
	}
}

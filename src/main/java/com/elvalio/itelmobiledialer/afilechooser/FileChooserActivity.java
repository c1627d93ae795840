package com.elvalio.itelmobiledialer.afilechooser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A plain file browser from the external storage down: a folder opens, a file is returned with
 * RESULT_OK and its file Uri as the result's data. Back goes up a folder, and from the first one
 * cancels. The title shows the folder.
 */
public class FileChooserActivity extends Activity implements AdapterView.OnItemClickListener
{
	private File top;
	private File folder;
	private final List<File> files = new ArrayList<File>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_chooser);
		ListView list = (ListView) findViewById(R.id.file_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		top = Environment.getExternalStorageDirectory();
		show(top);
	}

	/** Lists the folder: its folders first, then its files, each by name. */
	private void show(File folder)
	{
		this.folder = folder;
		setTitle(folder.getPath());
		File[] children = folder.listFiles();
		files.clear();
		if (children != null)
		{
			files.addAll(Arrays.asList(children));
		}
		Collections.sort(files, new Comparator<File>()
		{
			@Override
			public int compare(File a, File b)
			{
				if (a.isDirectory() != b.isDirectory())
				{
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		adapter.clear();
		for (File file : files)
		{
			adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		File file = files.get(position);
		if (file.isDirectory())
		{
			show(file);
		}
		else
		{
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		if (folder.equals(top))
		{
			super.onBackPressed();
		}
		else
		{
			show(folder.getParentFile());
		}
	}
}

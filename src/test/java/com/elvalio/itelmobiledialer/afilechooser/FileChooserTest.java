/*
 * Checks FileChooserActivity under Robolectric. It lists external storage, opens a folder when its
 * row is tapped, goes up on back, returns the picked file's URI with RESULT_OK, and cancels when
 * back is pressed at the top. rows reads the adapter's items as strings.
 */
package com.elvalio.itelmobiledialer.afilechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.elvalio.mobiledialer.apollo.max_tone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest
{
	private static List<String> rows(ListView list)
	{
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Items are compared by their string form, in which folders end with "/".
			rows.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return rows;
	}

	@Test
	public void browsesFoldersAndReturnsThePickedFile() throws Exception
	{
		File top = Environment.getExternalStorageDirectory();
		File music = new File(top, "Music");
		// The folder and files are created in Robolectric's external storage directory, which the
		// chooser lists first.
		music.mkdirs();
		File song = new File(music, "song.mp3");
		song.createNewFile();
		new File(top, "a.txt").createNewFile();

		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
		ListView list = (ListView) chooser.findViewById(R.id.file_list);
		// The folder is expected in the first row, ahead of "a.txt".
		assertEquals("Music/", rows(list).get(0));
		assertTrue(rows(list).contains("a.txt"));

		// Tapping row 0, the Music folder, replaces the list with its content.
		shadowOf(list).performItemClick(0);
		assertEquals("[song.mp3]", rows(list).toString());
		chooser.onBackPressed();
		// Back inside a subfolder goes up one level instead of finishing.
		assertFalse(chooser.isFinishing());
		assertEquals("Music/", rows(list).get(0));

		// The first tap opens Music again; the second picks song.mp3, its only row.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(0);
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Uri picked = shadowOf(chooser).getResultIntent().getData();
		// The returned URI must resolve back to the file's own path.
		assertEquals(song.getPath(), FileChooserUtils.getPath(chooser, picked));
		assertTrue(FileChooserUtils.isLocal(song.getPath()));
		assertFalse(FileChooserUtils.isLocal("https://example.org/a.jpg"));
	}

	@Test
	public void backFromTheFirstFolderCancels()
	{
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
		// At the top folder, back finishes the chooser with RESULT_CANCELED.
		chooser.onBackPressed();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
	}
}

package com.melraro.va.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melraro.android.mymodule.app2.R;

public class RemoteFileDatePicker extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The built-in list_content layout supplies the list view a ListActivity requires; a
		// custom layout must also provide a view with the android list id.
		setContentView(android.R.layout.list_content);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_remote_file_date_picker, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// Settings is consumed here without doing anything, so it never reaches the
			// superclass.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}

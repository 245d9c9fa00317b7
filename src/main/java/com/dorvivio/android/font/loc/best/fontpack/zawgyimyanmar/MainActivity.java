package com.dorvivio.android.font.loc.best.fontpack.zawgyimyanmar;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * MainActivity
 * Lists the bundled fonts and the original one; a tap installs it through RootHelper.
 */
public class MainActivity extends ListActivity {
	RootHelper rootHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootHelper = new RootHelper(this);
		rootHelper.backup();
		
		// The bundled fonts, then the entry that restores the original font
		ArrayList<String> fonts = rootHelper.getNewFonts();
		fonts.add("DroidSans.ttf");
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fonts));
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String message;
		if (!rootHelper.canSU()) {
			message = "Root access is needed to replace the system font";
		} else if (rootHelper.installFont((String) l.getItemAtPosition(position))) {
			message = "Font installed, it shows after a reboot";
		} else {
			message = "Font could not be installed";
		}
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}

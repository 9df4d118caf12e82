package net.dratero.photostopc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.dratero.photostopc.data.Analytics;

public class MainActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Request the progress bar feature *before* calling super.onCreate()
		this.getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		com.a.a.d.a(this);
		// add the main fragment if it's not already there
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new MainFragment()).commit();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.startSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endSession(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
	};

	@Override
	protected void onPause() {
		super.onPause();
	};



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		// Use getSupportMenuInflater() to get a menu inflater that will handle Actionbar action items
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean itemSelected;
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, MyPreferencesActivity.class));
			Analytics.logEvent("Settings menu item");
			itemSelected = true;
		} else if (item.getItemId() == R.id.menu_ratenow) {
			Analytics.logEvent("Rate Now menu item");
			openPlayStore();
			itemSelected = true;
		} else
			itemSelected = super.onOptionsItemSelected(item);
		return itemSelected;
	}

	protected void openPlayStore() {
		try {
			Uri marketUri = Uri.parse(String.format("market://details?id=%s", this.getPackageName()));
			startActivity(new Intent(Intent.ACTION_VIEW).setData(marketUri));
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Could not load Play Store", e);
			Toast.makeText(getApplicationContext(), "Could not load Play Store", Toast.LENGTH_SHORT)
					.show();
		}
	}
}

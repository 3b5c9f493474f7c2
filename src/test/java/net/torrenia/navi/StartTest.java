/*
 * Robolectric tests of the start screen: the launcher intent resolving to Start, first-run copying
 * of the default tiles into osmdroid's folder, and the activities opened by the three buttons.
 * setUp runs tasks inline and clears the map folder, so every test begins as a first start.
 */
package net.torrenia.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants.OSMDROID_PATH;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbetor.navi.R;

import java.io.File;

import net.torrenia.navi.options.GeneralOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		TestSupport.runTasksInline();
		TestSupport.clearMapFolder();
	}

	/** The README's start: the launcher's intent opens Start, whose texts are shown. */
	@Test
	public void launcherShowsStartScreen() {
		// The launcher intent is limited to the app's package and resolved through the package
		// manager, so the test fails if the manifest stops mapping the launcher to an activity.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.pelbetor.navi");
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo;
		// The resolved component is set on the intent that the activity is built with.
		Start start = Robolectric.buildActivity(Start.class, launch.setClassName(info.packageName, info.name)).setup().get();

		String credits = ((TextView) start.findViewById(R.id.textView1)).getText().toString();
		String online = ((Button) start.findViewById(R.id.startOnlineMap)).getText().toString();
		String offline = ((Button) start.findViewById(R.id.startOfflineMap)).getText().toString();
		String options = ((Button) start.findViewById(R.id.startOptionsButton)).getText().toString();
		String title = ((TextView) start.getWindow().getDecorView().findViewById(R.id.menue_title)).getText().toString();
		// Prints the screen's texts to the test output; line breaks inside the button labels
		// become spaces so each label stays on one line.
		System.out.println("\n[" + title + "]\n" + credits + "\n[" + online.replace('\n', ' ') + "]\n[" + offline.replace('\n', ' ') + "]\n[" + options + "]\n");

		assertTrue(credits.contains("trailmap.example"));
		// startsWith, because the labels go on past their first line.
		assertTrue(online.startsWith("Online Karte"));
		assertTrue(offline.startsWith("Offline Karten"));
		assertEquals("ALPENKARTE", title);
		ImageView background = (ImageView) start.findViewById(R.id.imageView1);
		// Checks that the background drawable was created from this resource.
		assertEquals(R.drawable.app_back_torrenia, shadowOf(background.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void firstStartCopiesTheDefaultTilesAndTheNextStartSkipsIt() {
		Robolectric.buildActivity(Start.class).setup();

		// A missing file has length 0, so this checks that each tile exists and is non-empty.
		for (String tile : new String[] { "alpenkarteOnlineDefaultTile.png", "alpenkarteOfflineDefaultTile.png", "alpenkarteUnsupportedZoomTile.png" }) {
			assertTrue(tile, new File(OSMDROID_PATH, "tiles/alpenkarte/" + tile).length() > 0);
		}
		assertTrue(new File(OSMDROID_PATH, "archives/alpenkarte/winter").isDirectory());
		// A progress dialog is shown while the copy runs.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The folder is not cleared between the two starts, so the second one must find the tiles
		// in place and show no new dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();

		Robolectric.buildActivity(Start.class).setup();

		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void buttonsOpenTheOnlineMapTheOfflineListAndTheOptions() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();

		// Each click records a started intent; getNextStartedActivity takes them out in order, so
		// each assertion reads the intent from its own click.
		start.findViewById(R.id.startOnlineMap).performClick();
		Intent map = shadowOf(start).getNextStartedActivity();
		assertEquals(ShowMap.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getBooleanExtra("online", false));
		start.findViewById(R.id.startOfflineMap).performClick();
		assertEquals(OfflineMapOptions.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		start.findViewById(R.id.startOptionsButton).performClick();
		assertEquals(GeneralOptions.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}
}

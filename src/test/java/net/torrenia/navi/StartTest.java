package net.torrenia.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbetor.navi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** J1, and the README's start: the launcher's intent opens Start, whose texts are shown. */
	@Test
	public void launcherShowsStartScreen() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.pelbetor.navi");
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo;
		Start start = Robolectric.buildActivity(Start.class, launch.setClassName(info.packageName, info.name)).setup().get();

		String credits = ((TextView) start.findViewById(R.id.textView1)).getText().toString();
		String online = ((Button) start.findViewById(R.id.startOnlineMap)).getText().toString();
		String offline = ((Button) start.findViewById(R.id.startOfflineMap)).getText().toString();
		String options = ((Button) start.findViewById(R.id.startOptionsButton)).getText().toString();
		String title = ((TextView) start.getWindow().getDecorView().findViewById(R.id.menue_title)).getText().toString();
		System.out.println("\n[" + title + "]\n" + credits + "\n[" + online.replace('\n', ' ') + "]\n[" + offline.replace('\n', ' ') + "]\n[" + options + "]\n");

		assertTrue(credits.contains("trailmap.example"));
		assertTrue(online.startsWith("Online Karte"));
		assertTrue(offline.startsWith("Offline Karten"));
		assertEquals("ALPENKARTE", title);
		ImageView background = (ImageView) start.findViewById(R.id.imageView1);
		assertEquals(R.drawable.app_back_torrenia, shadowOf(background.getDrawable()).getCreatedFromResId());
	}
}

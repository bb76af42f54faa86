/*
 * Robolectric tests drive the valvaVik_2 activity through its buttons against a simulated sdcard.
 * They cover listing the pack folders, the card and free-space checks, decoding every sample to
 * WAV under PACK, cancel, delete, refresh and quit. Each test starts with a mounted card that has
 * room (mountCard) and ends with PACK deleted (removePack), so no test sees another's files. Work
 * that runs off the main thread is observed through clickAndWait, which idles the main looper
 * until the display reads DONE.
 */
package valvaVik.PakAtmosphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class valvaVik_2Test {
	/**
	 * The folder that installs write to; removePack deletes it after every test.
	 */
	static final File PACK = new File("/sdcard/electrum/samples/valvaVik");
	/**
	 * The display shows this text at the end of every install, refresh or delete, even after an
	 * error; clickAndWait waits for it.
	 */
	static final String DONE = "Importing Completed!";
	// each pack file: folder/name, channels, rate, frames of the source
	static final String[][] SOURCES = {
		{"Atmos/hum", "2", "44100", "22050"}, {"Atmos/wind", "1", "22050", "6615"},
		{"Pads/cold", "1", "22050", "5512"}, {"Pads/warm", "2", "44100", "17640"}};

	@Before
	public void mountCard() {
		// Creates /sdcard so the pack folders can be made under it; mkdir does nothing if the
		// directory already exists.
		new File("/sdcard").mkdir();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 200000 blocks of 4096 bytes: 781 MiB free
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 200000, 200000);
	}

	@After
	public void removePack() throws Exception {
		if (PACK.exists()) {
			// Reverse order puts each path's children before the path itself, so every folder is
			// already empty when its delete comes.
			Files.walk(PACK.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	@Test
	public void opensWithThePackFolders() {
		valvaVik_2 activity = Robolectric.setupActivity(valvaVik_2.class);
		ListView list = activity.findViewById(R.id.samplelist);
		// Two entries, not one per asset file: ShadowAssetFolders folds each folder's files into
		// the folder's name.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Atmos", list.getAdapter().getItem(0));
		assertEquals("Pads", list.getAdapter().getItem(1));
		// The folder bar's maximum equals the number of folders.
		assertEquals(2, ((ProgressBar)activity.findViewById(R.id.folderprogress)).getMax());
		// With a mounted card and enough space, no error dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void cardChecksShowTheirErrorAndFinish() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// a missing card reads as no space: only the card's error shows
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 0, 0, 0);
		valvaVik_2 activity = Robolectric.setupActivity(valvaVik_2.class);
		assertEquals("Sorry, but you need an sdcard installed to install this pak!", dialogMessage());
		assertTrue(activity.isFinishing());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 153599 blocks: just under 600 MiB
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 153599, 153599, 153599);
		// 153599 × 4096 = 629,141,504 bytes, 4096 short of 600 MiB, so the card check passes and
		// the space check fails.
		activity = Robolectric.setupActivity(valvaVik_2.class);
		assertTrue(dialogMessage().startsWith("Sorry, you do not have enough free space"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void installDecodesEverySampleToWav() throws Exception {
		valvaVik_2 activity = install();
		TreeMap<String, Long> expected = new TreeMap<String, Long>();
		for (String[] source : SOURCES) {
			File wav = new File(PACK, source[0] + ".wav");
			// Records each expected WAV with its time, so the comparison after the loop proves
			// that no other sample file exists.
			expected.put(wav.getPath(), wav.lastModified());
			ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
			int channels = Integer.parseInt(source[1]);
			// Header offsets: 0 "RIFF", 8 "WAVEfmt ", 20 format 1 (PCM), 22 channels, 24 rate, 34
			// bits per sample, 40 data size.
			assertEquals("RIFF", new String(header.array(), 0, 4));
			assertEquals("WAVEfmt ", new String(header.array(), 8, 8));
			assertEquals(1, header.getShort(20));
			assertEquals(channels, header.getShort(22));
			assertEquals(Integer.parseInt(source[2]), header.getInt(24));
			assertEquals(16, header.getShort(34));
			// The data size must be the file length minus the 44-byte header.
			assertEquals(wav.length() - 44, header.getInt(40));
			// Frames are data bytes / 2 bytes per sample / channels; for hum, 22050 frames × 2
			// channels × 2 = 88200 bytes.
			int frames = header.getInt(40) / 2 / channels, sourceFrames = Integer.parseInt(source[3]);
			// Decoding may run past the source length, so up to 2047 extra frames are accepted,
			// but never fewer than the source has.
			assertTrue(wav + " has " + frames + " frames", frames >= sourceFrames && frames < sourceFrames + 2048);
		}
		assertEquals(expected, samples());
		assertTrue(new File(PACK, "Atmos/.nomedia").exists() && new File(PACK, "Pads/.nomedia").exists());
		assertEquals(DONE, ((TextView)activity.findViewById(R.id.displaytext)).getText().toString());
		// Both bars must be full at the end.
		for (int id : new int[] {R.id.folderprogress, R.id.sampleprogress}) {
			ProgressBar bar = activity.findViewById(id);
			assertEquals(bar.getMax(), bar.getProgress());
		}
	}

	@Test
	public void installShowsErrorWhereThePackFolderCantBeMade() throws Exception {
		PACK.getParentFile().mkdirs();
		// A plain file at PACK's path keeps the folder from being made, so the install fails.
		PACK.createNewFile();
		valvaVik_2 activity = Robolectric.setupActivity(valvaVik_2.class);
		clickAndWait(activity, R.id.gobutton);
		assertTrue(dialogMessage().startsWith("Error importing sample sounds: "));
		// The display still reads DONE after the error.
		assertEquals(DONE, ((TextView)activity.findViewById(R.id.displaytext)).getText().toString());
	}

	@Test
	public void cancelStopsCopyingAtTheNextFolder() throws Exception {
		valvaVik_2 activity = Robolectric.setupActivity(valvaVik_2.class);
		// holding the assets holds the copy thread at its first list; Install again keeps the cancel
		synchronized (activity.getAssets()) {
			for (int button : new int[] {R.id.gobutton, R.id.stopbutton, R.id.gobutton}) {
				activity.findViewById(button).performClick();
			}
		}
		// Once the assets are released, the copy thread goes on; PACK exists but holds no folder,
		// so the cancel took hold before the first folder was copied.
		clickAndWait(activity, R.id.stopbutton);
		assertEquals(0, PACK.list().length);
	}

	@Test
	public void deleteRemovesThePackAndAlwaysCompletes() throws Exception {
		valvaVik_2 activity = install();
		TextView display = activity.findViewById(R.id.displaytext);
		// The second pass deletes with PACK already gone and must still reach DONE without a
		// dialog.
		for (int pass = 0; pass < 2; pass++) {
			// Clearing the display makes sure the DONE checked below comes from this pass.
			display.setText("");
			activity.findViewById(R.id.deletebutton).performClick();
			// This test gives the delete only one idle of the main looper, not clickAndWait's
			// waiting loop.
			shadowOf(Looper.getMainLooper()).idle();
			// Only the pack goes; its parent folder is kept.
			assertTrue(!PACK.exists() && new File("/sdcard/electrum/samples").exists());
			assertEquals(DONE, display.getText().toString());
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void quitClosesTheActivity() {
		valvaVik_2 activity = Robolectric.setupActivity(valvaVik_2.class);
		activity.findViewById(R.id.quitbutton).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refreshRewritesNomediaAndNoSample() throws Exception {
		valvaVik_2 activity = install();
		for (String[] source : SOURCES) {
			// A fixed old time lets samples() show whether a refresh rewrote any WAV.
			new File(PACK, source[0] + ".wav").setLastModified(1000000000L);
		}
		TreeMap<String, Long> installed = samples();
		// Refresh must bring back a .nomedia that was removed, while the unchanged sample times
		// show no sample was written again.
		new File(PACK, "Pads/.nomedia").delete();
		clickAndWait(activity, R.id.go2button);
		assertTrue(new File(PACK, "Pads/.nomedia").exists());
		assertEquals(installed, samples());

		// With the pack gone, refresh must report an import error.
		removePack();
		clickAndWait(activity, R.id.go2button);
		assertTrue(dialogMessage().startsWith("Error importing sample sounds: "));
	}

	private static valvaVik_2 install() throws Exception {
		valvaVik_2 activity = Robolectric.setupActivity(valvaVik_2.class);
		clickAndWait(activity, R.id.gobutton);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		return activity;
	}

	/** Clicks the button, then runs what the copy thread posts until the display reads completed. */
	private static void clickAndWait(valvaVik_2 activity, int button) throws Exception {
		TextView display = activity.findViewById(R.id.displaytext);
		activity.findViewById(button).performClick();
		// Up to 1000 waits of 20 ms, about 20 seconds, idling the main looper each time so what
		// the copy thread posts can run; stops early at DONE.
		for (int wait = 0; wait < 1000 && !DONE.equals(display.getText().toString()); wait++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails here if the wait ran out before DONE.
		assertEquals(DONE, display.getText().toString());
	}

	private static String dialogMessage() {
		// Assumes a dialog was shown; with none, getLatestAlertDialog gives null.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Every file in the pack's folders but .nomedia, with its time of change. */
	private static TreeMap<String, Long> samples() {
		TreeMap<String, Long> samples = new TreeMap<String, Long>();
		// Looks two levels deep only: the folders directly under PACK and the files in them.
		for (File folder : PACK.listFiles()) {
			for (File file : folder.listFiles()) {
				if (!file.getName().equals(".nomedia")) {
					samples.put(file.getPath(), file.lastModified());
				}
			}
		}
		return samples;
	}
}

/*
 * Drives MainActivity under Robolectric against real files: before each test a shell script resets
 * the system fonts, the sdcard folder is wiped and set as external storage, and a new activity is
 * built, so its backup runs every time. Tests tap list items, then check the latest toast and the
 * bytes of both system font files. The command runner is also called directly, and the root runner
 * can be swapped to act as a phone without root.
 */
package com.dorvivio.android.font.loc.best.fontpack.zawgyimyanmar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of the app, from MainActivity, against the rooted phone of stubs/device.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final File SDCARD = new File("/tmp/sdcard0"); // a "0" in the path and no "legacy" alias, see getBackupFolder()
	/**
	 * The app's sdcard folder; the startup backup fills its tmp and originaltmp subfolders and
	 * copies the current system DroidSans to its top level.
	 */
	static final File FOLDER = new File(SDCARD, "com.dorvivio.android.font.loc.best.fontpack.zawgyimyanmar");
	static final File ZAWGYI = new File("src/main/assets/fonts/Zawgyi-One.ttf");
	static final File DROID = new File("src/main/assets/original/DroidSans.ttf");
	static final File ROBOTO = new File("src/main/assets/original/Roboto-Regular.ttf");
	static final File SYSTEM_DROID = new File("/system/fonts/DroidSans.ttf");
	static final File SYSTEM_ROBOTO = new File("/system/fonts/Roboto-Regular.ttf");

	MainActivity activity;

	@Before
	public void start() throws Exception {
		// A phone with its stock fonts and a fresh sdcard
		assertEquals(0, new ProcessBuilder("sh", "stubs/device").inheritIO().start().waitFor());
		// Wiping the sdcard before each build keeps one test's copies, or the file deleted in
		// fontMissingFromTmpFails, out of the next test.
		FileUtils.deleteDirectory(SDCARD);
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		// setup() runs onCreate, so the backup and the list exist before any test body.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	void tap(int position) {
		shadowOf(activity.getListView()).performItemClick(position);
	}

	/**
	 * Also requires the store holding the system fonts to be read-only afterwards.
	 */
	void assertFonts(File droid, File roboto) throws Exception {
		assertTrue(FileUtils.contentEquals(droid, SYSTEM_DROID));
		assertTrue(FileUtils.contentEquals(roboto, SYSTEM_ROBOTO));
		assertTrue(Files.getFileStore(SYSTEM_DROID.toPath()).isReadOnly());
	}

	@Test
	public void startListsFontsAndBacksThemUp() throws Exception {
		// One bundled font, then the DroidSans entry that MainActivity appends.
		assertEquals(2, activity.getListAdapter().getCount());
		assertEquals("Zawgyi-One.ttf", activity.getListAdapter().getItem(0));
		assertEquals("DroidSans.ttf", activity.getListAdapter().getItem(1));
		assertTrue(FileUtils.contentEquals(ZAWGYI, new File(FOLDER, "tmp/Zawgyi-One.ttf")));
		assertTrue(FileUtils.contentEquals(DROID, new File(FOLDER, "originaltmp/DroidSans.ttf")));
		assertTrue(FileUtils.contentEquals(ROBOTO, new File(FOLDER, "originaltmp/Roboto-Regular.ttf")));
		assertTrue(FileUtils.contentEquals(SYSTEM_DROID, new File(FOLDER, "DroidSans.ttf")));
	}

	@Test
	public void tapInstallsTheFont() throws Exception {
		tap(0);
		assertEquals("Font installed, it shows after a reboot", ShadowToast.getTextOfLatestToast());
		// Installing Zawgyi overwrites both the DroidSans and Roboto-Regular system files with it.
		assertFonts(ZAWGYI, ZAWGYI);
	}

	@Test
	public void tapOnDroidSansRestoresTheOriginals() throws Exception {
		// Tapping DroidSans after an install restores both original files, not just DroidSans.
		tap(0);
		tap(1);
		assertEquals("Font installed, it shows after a reboot", ShadowToast.getTextOfLatestToast());
		assertFonts(DROID, ROBOTO);
	}

	@Test
	public void withoutRootNothingIsWritten() throws Exception {
		RootHelper helper = activity.rootHelper;
		// An SH on a missing command stands in for su; the root-needed toast shows canSU()
		// returned false, so installFont never ran.
		helper.su = helper.new SH("no-such-su");
		tap(0);
		assertEquals("Root access is needed to replace the system font", ShadowToast.getTextOfLatestToast());
		assertFonts(DROID, ROBOTO);
	}

	@Test
	public void commandGivesExitValueAndOutput() {
		// For "echo font" the trailing newline is gone and an empty stderr comes back as null.
		RootHelper.CommandResult r = activity.rootHelper.suOrSH().runWaitFor("echo font");
		assertEquals(Arrays.asList(0, "font", null), Arrays.asList(r.exit_value, r.stdout, r.stderr));
		assertTrue(r.success());
		r = activity.rootHelper.suOrSH().runWaitFor("ls /no-such-font");
		assertFalse(r.success());
		assertNull(r.stdout);
		// stderr doubles as the failure message if the path is absent.
		assertTrue(r.stderr, r.stderr.contains("/no-such-font"));
	}

	@Test
	public void fontMissingFromTmpFails() throws Exception {
		// Without the copy in tmp the install fails and the system files keep their originals.
		assertTrue(new File(FOLDER, "tmp/Zawgyi-One.ttf").delete());
		tap(0);
		assertEquals("Font could not be installed", ShadowToast.getTextOfLatestToast());
		assertFonts(DROID, ROBOTO);
	}
}

/*
 * Tests importing programs that arrive as VIEW intents at ReceiveProgramActivity, sharing programs
 * through ShareUtil, and the rules ImportFile keeps. The receive helper resolves each intent
 * through the manifest and creates the activity. It checks that the activity handed over to
 * TPAUnityActivity through startActivityIfNeeded, which the shadow records, and that it is
 * finishing. The tests then read what was imported back from the DataHolder with pop. Programs are
 * served to it either by ProgramProvider for content URIs or as files written by the file helper
 * for file URIs. The shadow's static field is cleared before each test and after each receive, so
 * every check sees only its own hand-over.
 */
package com.obnefen.ev3.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.obnefen.ev3.TestSupport;
import com.obnefen.tpa.unity.TPAUnityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Importing a shared program through ReceiveProgramActivity, and sharing one through ShareUtil.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SharingTest.StartIfNeededShadow.class)
public class SharingTest {

	/** Records startActivityIfNeeded, which Robolectric's Instrumentation doesn't see. */
	@Implements(Activity.class)
	public static class StartIfNeededShadow extends ShadowActivity {
		/**
		 * Static so the test can read what the shadow saw; it holds only the latest intent.
		 */
		static Intent started;

		@Implementation
		protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
			started = intent;
			// Returning true tells the caller an activity was started, although none is built.
			return true;
		}
	}

	/** Serves one program under content://programs/... with a display name. */
	public static class ProgramProvider extends ContentProvider {
		/**
		 * Set by a test before the provider is queried; openFile opens this file whatever URI is
		 * asked for.
		 */
		static File file;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Projection, selection and URI are ignored: every query yields one row whose display name
		 * is "Robot.ev3", the name the import test expects.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[] {"Robot.ev3"});
			return cursor;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// The mode is ignored and the file is always opened read-only; a missing file throws
			// FileNotFoundException.
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public String getType(Uri uri) {
			return "application/vnd.lego.ev3";
		}

		/**
		 * Insert, delete and update do nothing, since the import only queries and opens.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final DataHolder holder = DataHolder.getInstance();

	@Before
	public void setUp() {
		StartIfNeededShadow.started = null;
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/**
	 * Creates any missing parent folders and overwrites an existing file; if the folder can't be
	 * made, the stream constructor throws FileNotFoundException.
	 */
	private static File file(File folder, String name, byte[] contents) throws IOException {
		File file = new File(folder, name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(contents);
		}
		return file;
	}

	/** Starts the activity that the manifest's filter gives for the VIEW intent. */
	private Activity receive(Uri uri) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.lego.ev3");
		// resolveActivity returns null when no filter matches, which makes this line throw;
		// asserting the name checks that the manifest routes this MIME type to
		// ReceiveProgramActivity.
		String target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name;
		assertEquals(ReceiveProgramActivity.class.getName(), target);
		// Only create() is run, so the import, the hand-over and finish() must all happen in
		// onCreate for the checks below to pass.
		Activity activity = Robolectric.buildActivity(ReceiveProgramActivity.class, view).create().get();
		// If the activity never called startActivityIfNeeded, started is null and this throws
		// NullPointerException rather than failing an assertion.
		assertEquals(TPAUnityActivity.class.getName(), StartIfNeededShadow.started.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// Cleared so the next receive has to prove its own hand-over.
		StartIfNeededShadow.started = null;
		return activity;
	}

	@Test
	public void importReadsTheSharedProgramIntoTheDataHolder() throws Exception {
		ProgramProvider.file = file(RuntimeEnvironment.getApplication().getCacheDir(), "shared", new byte[] {1, 2, 3});
		Robolectric.setupContentProvider(ProgramProvider.class, "programs");

		receive(Uri.parse("content://programs/item/7"));

		ImportFile imported = holder.pop();
		assertEquals("Robot.ev3", imported.fileName);
		assertArrayEquals(new byte[] {1, 2, 3}, imported.fileContents);
		// After one pop nothing is left, so one receive queued exactly one import.
		assertFalse(holder.hasData());
	}

	@Test
	public void fileUrisImportOutsideTheAppDataFolderOnceAndNotEmpty() throws Exception {
		// The folder is relative to the working directory, so it lies outside the app's data
		// folder.
		File outside = new File("target/import-test").getAbsoluteFile();
		Uri first = Uri.fromFile(file(outside, "First.ev3", new byte[] {4}));
		Uri second = Uri.fromFile(file(outside, "Second.ev3", new byte[] {5}));
		String dataDir = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;

		receive(first);
		receive(second);
		receive(first);
		receive(Uri.fromFile(file(outside, "Empty.ev3", new byte[0])));
		// A file under the app's own data folder is refused and adds nothing.
		receive(Uri.fromFile(file(new File(dataDir, "files"), "Private.ev3", new byte[] {6})));
		receive(Uri.fromFile(new File(outside, "Missing.ev3")));

		// ShadowToast keeps only the latest text for this check, so this checks the toast of the
		// last receive, the one for the file that was never written.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import of Missing.ev3"));
		// Exactly two imports remain, Second.ev3 first and then First.ev3. The repeated First.ev3
		// added no third entry, and the empty, private and missing files added none.
		assertEquals("Second.ev3", holder.pop().fileName);
		assertEquals("First.ev3", holder.pop().fileName);
		assertNull(holder.pop());
	}

	@Test
	public void shareProgramOpensAChooserForEachProgramType() {
		// shareProgram is given no activity, yet the chooser is read from this activity's shadow,
		// so the chooser has to be started from this activity.
		Activity activity = Robolectric.buildActivity(TPAUnityActivity.class).setup().get();
		String[][] types = {{"a.ev3", "application/vnd.lego.ev3"}, {"a.ev3m", "application/vnd.lego.ev3m"},
				{"a.ev3a", "application/vnd.lego.ev3a"}};
		for (String[] type : types) {
			File program = new File("/sdcard/" + type[0]);
			ShareUtil.shareProgram("Subject", "Body", program);

			// getNextStartedActivity takes the oldest intent not yet read, so each pass sees the
			// chooser of its own call.
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals(type[1], send.getType());
			assertEquals(Uri.fromFile(program), send.getParcelableExtra(Intent.EXTRA_STREAM));
			assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
			// The read grant lets the receiving app open the file URI.
			assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		}
		// "a.txt" has an unsupported extension, and "A.EV3" shows the extension check is
		// case-sensitive; fail runs only if no IllegalArgumentException was thrown.
		for (String other : new String[] {"a.txt", "A.EV3"}) {
			try {
				ShareUtil.shareProgram("Subject", "Body", new File(other));
				fail(other);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void importFilesNeedANameAndContentsAndCompareByBoth() {
		// A null or blank name, or null or empty contents, each give null instead of an
		// ImportFile.
		assertNull(ImportFile.createImportFile(null, new byte[] {1}));
		assertNull(ImportFile.createImportFile(" ", new byte[] {1}));
		assertNull(ImportFile.createImportFile("a.ev3", null));
		assertNull(ImportFile.createImportFile("a.ev3", new byte[0]));

		ImportFile file = ImportFile.createImportFile("a.ev3", new byte[] {1, 2});
		ImportFile same = ImportFile.createImportFile("a.ev3", new byte[] {1, 2});
		// The two arrays are separate objects, so equality compares the contents; the two lines
		// after it show that name and bytes each count.
		assertEquals(file, same);
		// Equal objects must share a hash code, or hash-based collections would keep duplicates.
		assertEquals(file.hashCode(), same.hashCode());
		assertNotEquals(file, ImportFile.createImportFile("b.ev3", new byte[] {1, 2}));
		assertNotEquals(file, ImportFile.createImportFile("a.ev3", new byte[] {1, 3}));
	}
}

/*
 * Tests that a story-pack zip handed over in a VIEW intent resolves to InstallActivity, is
 * installed, and is then found by the story library after a guest login. storyZip builds the pack
 * in the app cache. open checks the resolution, launches the installer and returns the latest
 * dialog, whose message reads SUCCESS or FAIL. The failure test covers a truncated zip and a path
 * with no file.
 */
package qr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;

import activity.InstallActivity;
import activity.LoginActivity;
import activity.MainActivity;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.StoryEntry;
import com.beltato.moooplus.StoryManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import testing.StubTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InstallTest extends StubTest {
    /**
     * Set by each open(), so the success test can check that the installer finishes once its
     * dialog is closed.
     */
    private InstallActivity installer;

    /** A story pack as a file manager hands it over: pond.xml and its (empty) folder pond/. */
    private static File storyZip() throws Exception {
        // Every call rewrites the same cache file, which is then passed by file Uri.
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pond.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pond.xml"));
            out.write("<story version=\"1\" lang=\"en\"><name>Pond Pack</name><synopsis>Frogs.</synopsis></story>".getBytes());
            // An entry name ending in / is a directory entry with no data, which gives the pack
            // its story folder.
            out.putNextEntry(new ZipEntry("pond/"));
        }
        return zip;
    }

    /** Opens the zip as the system does for a VIEW intent and returns the dialog the installer shows. */
    private AlertDialog open(File zip) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip");
        // Resolving first checks that the manifest routes zip VIEW intents to InstallActivity;
        // only then is the activity built.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(InstallActivity.class.getName(), handler.activityInfo.name);
        installer = Robolectric.buildActivity(InstallActivity.class, view).setup().get();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void viewIntentInstallsStoryPack() throws Exception {
        File zip = storyZip();
        AlertDialog dialog = open(zip);
        assertEquals("SUCCESS", shadowOf(dialog).getMessage().toString());
        // On success the zip is removed; the failure test checks that a bad one stays.
        assertFalse(zip.exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the button click before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(installer.isFinishing());

        // A guest opens the library: the main screen loads the stories on disk.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((SwitchCompat) login.findViewById(R.id.switch_offline)).setChecked(false);
        login.findViewById(R.id.button_login).performClick();
        Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // storyId comes from the pack's pond name, while the name and synopsis come from the XML.
        StoryEntry story = StoryManager.getInstance().findStoryByName("Pond Pack");
        assertNotNull(story);
        assertEquals("pond", story.storyId);
        assertEquals("Frogs.", story.synopsis);
    }

    @Test
    public void badZipOrPathGivesFail() throws Exception {
        File zip = storyZip();
        try (RandomAccessFile cut = new RandomAccessFile(zip, "rw")) {
            // The 30-byte local header plus the 8-byte name pond.xml put the data at byte 38, so
            // 60 bytes keep only part of it.
            cut.setLength(60); // the first entry's data is cut short
        }
        assertEquals("FAIL", shadowOf(open(zip)).getMessage().toString());
        // A failed install leaves the zip in place. Deleting it then makes the second open point
        // at a missing file.
        assertTrue(zip.exists());
        zip.delete();
        assertEquals("FAIL", shadowOf(open(zip)).getMessage().toString());
    }
}

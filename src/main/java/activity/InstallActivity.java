/*
 * Installs an archive opened through an intent. It tries "/mnt" plus the URI path, falls back to
 * the bare URI path, and unzips into "Stories" through AppUtils.unzip. The archive is deleted only
 * on success, then a SUCCESS or FAIL dialog appears whose OK button finishes the activity.
 */
package activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.beltato.moooplus.AppUtils;

import java.io.File;

public class InstallActivity extends Activity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // For example, a URI path /sdcard/a.zip is tried first as /mnt/sdcard/a.zip.
        String path = "/mnt" + uri.getPath();
        Log.d("Installer", "path = " + path);
        File f = new File(path);
        Log.d("Installer", "File exists = " + f.exists());
        if (!f.exists()) {
            path = uri.getPath();
            Log.d("Installer", "path = " + path);
            f = new File(path);
        }
        // A file that is still missing fails in unzip and shows FAIL; OK then finishes.

        boolean done = AppUtils.unzip(path, "Stories");
        Log.d("Installer", "Unzip done!");
        // Only a successful unzip deletes the archive, so a failed install keeps the file.
        if (done)
            f.delete();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Only the positive OK button closes the activity.
                if (i == DialogInterface.BUTTON_POSITIVE)
                    finish();
            }
        };

        new AlertDialog.Builder(this).setMessage(done ? "SUCCESS" : "FAIL").setPositiveButton("OK", listener).show();
    }
}

/*
 * Runs the plug-in as a Unity game would, with Robolectric acting as Android: it publishes an
 * activity, points PersistentPicture at the file named by the picture system property and starts
 * the copy. It then answers the permission request, granting it unless the deny property is true.
 * Finally it prints the request, the latest toast and every MediaStore insert along with the saved
 * file's size.
 */
package jp.co.zenrerix.unityplugin.utility;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowToast;

/** Does the Unity game's part, and no more, with Robolectric playing Android (see README). */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void savePicture() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        PersistentPicture picture = new PersistentPicture();
        picture.setSource(System.getProperty("picture"));
        picture.copyFileIntoPictureDirectory();

        // The activity holds no permission, so the copy should have asked; if it did not, request
        // is null and the next line throws.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("asked for " + Arrays.toString(request.requestedPermissions) + " under code " + request.requestCode);
        // Boolean.getBoolean is true only when the deny property holds the text true, ignoring
        // case.
        int answer = Boolean.getBoolean("deny") ? PERMISSION_DENIED : PERMISSION_GRANTED;
        // Echoing the request's own code and permissions mirrors what Android passes back, so the
        // plug-in sees a matching answer.
        picture.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});

        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        for (InsertStatement row : shadowOf(activity.getContentResolver()).getInsertStatements()) {
            // The DATA column names the saved file, whose length is read from disk to show how
            // much was copied.
            File saved = new File(row.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
            System.out.println("saved " + saved + " (" + saved.length() + " bytes); MediaStore row in "
                    + row.getUri() + ": " + row.getContentValues());
        }
    }
}

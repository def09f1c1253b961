/*
 * Exercises PersistentPicture against a Robolectric activity handed over through
 * UnityPlayer.currentActivity, set before setSource and copyFileIntoPictureDirectory are called.
 * With WRITE_EXTERNAL_STORAGE granted, the copy lands in the app-named folder under the public
 * Pictures directory, is inserted into MediaStore and is announced by a toast. Without the
 * permission, the plug-in requests it under code 0 and saves only once onRequestPermissionsResult
 * reports a grant for that code. Each test builds its own activity and a three-byte source file in
 * a temporary folder.
 */
package jp.co.zenrerix.unityplugin.utility;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowToast;

/** Drives PersistentPicture as Unity does: currentActivity set, then setSource and copy. */
@RunWith(RobolectricTestRunner.class)
public class PersistentPictureTest {
    /**
     * Three arbitrary bytes are enough, since the saved copy is compared byte for byte and never
     * decoded as an image.
     */
    private static final byte[] PICTURE = {1, 2, 3};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PersistentPicture picture = new PersistentPicture();
    private Activity activity;
    private File source;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test gives PersistentPicture the activity no other way, so this must happen before
        // any plug-in call.
        UnityPlayer.currentActivity = activity;
        source = folder.newFile("shot.png");
        Files.write(source.toPath(), PICTURE);
    }

    /**
     * The permission is granted only when asked for; otherwise the application lacks it, which
     * sends the copy down the request path.
     */
    private void save(String path, boolean permissionHeld) {
        if (permissionHeld) {
            shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        picture.setSource(path);
        picture.copyFileIntoPictureDirectory();
    }

    /**
     * listFiles returns null while the folder does not yet exist, as before any save, so an empty
     * array keeps the length checks simple.
     */
    private File[] saved() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "jp.co.zenrerix.odin4").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void savesPictureWhilePermissionIsHeld() throws Exception {
        save(source.getPath(), true);

        File[] files = saved();
        assertEquals(1, files.length);
        // The name is IMG_, fourteen digits, then the source's extension kept as is.
        assertTrue(files[0].getName().matches("IMG_\\d{14}\\.png"));
        assertArrayEquals(PICTURE, Files.readAllBytes(files[0].toPath()));
        assertEquals("Save success.", ShadowToast.getTextOfLatestToast());
        List<InsertStatement> rows = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(1, rows.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
        ContentValues values = rows.get(0).getContentValues();
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The DATA column must hold the saved file's own path, tying the MediaStore row to the
        // copy.
        assertEquals(files[0].getPath(), values.getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void savesSourceWithoutExtension() throws Exception {
        save(folder.newFile("shot").getPath(), true);

        // A source with no extension gives a name with no suffix and no trailing dot.
        assertTrue(saved()[0].getName().matches("IMG_\\d{14}"));
    }

    @Test
    public void missingSourceFailsToSave() {
        save(new File(folder.getRoot(), "gone.png").getPath(), true);

        // A missing source ends in the failure toast, with no exception reaching the caller.
        assertEquals("Save failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForPermissionThenSavesWhenGranted() {
        save(source.getPath(), false);

        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Nothing is written while the request is pending.
        assertEquals(0, saved().length);

        // The grant replays the save with the source set earlier, so setSource is not called
        // again.
        picture.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        assertEquals(1, saved().length);
        assertEquals("Save success.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherRequestCodeOrDenialSavesNothing() {
        save(source.getPath(), false);
        String[] permissions = {WRITE_EXTERNAL_STORAGE};

        // A result under another request code is ignored entirely: no toast appears and no file is
        // written.
        picture.onRequestPermissionsResult(1, permissions, new int[]{PERMISSION_GRANTED});
        assertNull(ShadowToast.getTextOfLatestToast());
        // A denial under code 0 shows a toast instead of saving.
        picture.onRequestPermissionsResult(0, permissions, new int[]{PERMISSION_DENIED});
        assertEquals("permission required", ShadowToast.getTextOfLatestToast());
        assertEquals(0, saved().length);
    }
}

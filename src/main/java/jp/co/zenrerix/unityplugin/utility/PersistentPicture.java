/*
 * Copies an image file into a folder named after the app's package inside the shared Pictures
 * directory, then registers the copy with the media store. A caller first passes the source path
 * to setSource and then calls copyFileIntoPictureDirectory; the stored Uri and the Activity taken
 * from Unity's current activity are used by every later step. If write permission is already
 * granted, the copy runs at once; otherwise a permission request is made, and the copy runs from
 * onRequestPermissionsResult when request code 0 comes back granted. The user sees success or
 * failure as a short toast.
 */
package jp.co.zenrerix.unityplugin.utility;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PersistentPicture implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request code matched in onRequestPermissionsResult to tell this class's permission request
     * apart from others.
     */
    private static final int PERMISSION_REQUESTCODE = 0;

    private static final String REQUIRED_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private static final String IMAGE_MIME_TYPE = "image/png";

    /**
     * Gives a 14-digit stamp, all zero-padded: four-digit year, then month, day, hour in the 1 to
     * 24 range (kk), minute and second, in the device's default locale.
     */
    private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyyMMddkkmmss", Locale.getDefault());

    private Activity activity;
    /**
     * Set by setSource and read by both the immediate copy and the deferred copy after a
     * permission grant, so it must be set before copyFileIntoPictureDirectory is called.
     */
    private Uri sourceUri;

    public void setSource(final String filepath) {
        // The string is parsed as a Uri, but the copy step turns it back into a File path through
        // toString, so a bare filesystem path is what it expects.
        this.sourceUri = Uri.parse(filepath);
    }

    public void copyFileIntoPictureDirectory() {
        this.copyFileIntoPictureDirectory(this.sourceUri);
    }

    private void copyFileIntoPictureDirectory(@NonNull final Uri sourceUri) {
        // The Activity is fetched once and kept, so the permission callback can reuse the same
        // one.
        if (this.activity == null) {
            this.activity = UnityPlayer.currentActivity;
        }

        // Android 6.0 (API 23以上) は実行時パーミッションの消化が必要
        final boolean hasPermissionsToWrite =
                ContextCompat.checkSelfPermission(this.activity.getApplicationContext(), REQUIRED_PERMISSION) == PackageManager.PERMISSION_GRANTED;

        if (hasPermissionsToWrite) {
            // パーミッションを既に持っている場合
            this.copyImage(this.activity, this.sourceUri);
        } else {
            // パーミッションを持っていない場合はリクエストし、次のイベントに応答する
            ActivityCompat.requestPermissions(this.activity,
                    new String[]{REQUIRED_PERMISSION},
                    PERMISSION_REQUESTCODE);
        }
    }

    private File generateDestinationFilepath(@NonNull final Activity activity,
                                             @NonNull final Uri sourceUri) {
        // 保存ディレクトリの作成
        final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getPackageName());
        // If the folder still doesn't exist after this, opening the output stream throws
        // IOException, which copyImage reports as a failed save.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // 新しいファイル名の生成
        final String pathSegment = sourceUri.getLastPathSegment();
        // The extension keeps its dot, so "shot.png" gives ".png"; a segment without '.' gives "".
        final int dot = pathSegment.lastIndexOf('.');
        final String extension = dot < 0 ? "" : pathSegment.substring(dot);
        final String filename = generateFilename(extension);

        // パスの生成
        return new File(dir, filename);
    }

    private String generateFilename(@NonNull final String extension) {
        final Calendar calendar = Calendar.getInstance();
        // For example, a source named shot.png copied at 14:30:05 gives IMG_, then the eight date
        // digits, then 143005 and .png; two copies made in the same second get the same name.
        return "IMG_" + DATETIME_FORMAT.format(calendar.getTime()) + extension;
    }

    private void registerIntoContentResolver(@NonNull final Activity activity,
                                             @NonNull final String filepath) {
        // 保存後のファイル形式を設定
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, IMAGE_MIME_TYPE);
        // The DATA column holds the absolute path of the copied file, so the media store entry
        // points at that file.
        values.put(MediaStore.MediaColumns.DATA, filepath);

        // コンテンツリゾルバに登録
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void transferFile(@NonNull final File source,
                              @NonNull final File destination) throws IOException {
        // ファイルコピー
        try (FileChannel src = new FileInputStream(source).getChannel();
             FileChannel dest = new FileOutputStream(destination).getChannel()) {
            // Asks to copy src.size() bytes starting at position 0; try-with-resources closes both
            // channels even when the copy throws.
            src.transferTo(0, src.size(), dest);
        }
    }

    private void copyImage(@NonNull final Activity activity,
                           @NonNull final Uri sourceUri) {
        // 保存先のパスを生成
        final File destinationFilepath = this.generateDestinationFilepath(activity, sourceUri);

        // ファイルの書き込み
        try {
            this.transferFile(new File(sourceUri.toString()), destinationFilepath);
            Toast.makeText(activity, "Save success.", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(activity, "Save failed.", Toast.LENGTH_SHORT).show();
            // Returning here skips media store registration, so only copies that didn't throw are
            // registered.
            return;
        }

        // メディア系へ登録
        registerIntoContentResolver(activity, destinationFilepath.toString());
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUESTCODE:
                // リクエスト結果の評価
                final boolean grant = grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED );

                if (grant) {
                    // Uses the Activity and Uri stored before the request was made, since the
                    // callback receives neither.
                    this.copyImage(this.activity, this.sourceUri);
                } else {
                    Toast.makeText(this.activity, "permission required", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                // その他の場合は無視
                break;
        }
    }
}

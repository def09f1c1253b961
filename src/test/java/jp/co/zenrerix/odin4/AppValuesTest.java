/*
 * Checks under Robolectric that the generated R and Manifest constants resolve to real entries in
 * the packaged app. It covers a string, a drawable, two XML files identified by their root
 * element, and a signature-level permission that the same package both declares and requests.
 */
package jp.co.zenrerix.odin4;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;

import java.util.Arrays;

import jp.co.zenrerix.odin4.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** The mirrors R and Manifest point at what the app's resources and manifest hold. */
@RunWith(RobolectricTestRunner.class)
public class AppValuesTest {
    @Test
    public void idsResolveAndPermissionIsDeclared() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources resources = context.getResources();

        assertEquals("odin4", context.getString(R.string.app_name));
        assertEquals("ic_stat_notlfy", resources.getResourceEntryName(R.drawable.ic_stat_notlfy));
        assertNotNull(context.getDrawable(R.drawable.ic_stat_notlfy));
        // The id says nothing about an XML file's contents, so each file is identified by its root
        // element name.
        assertEquals("paths", startTag(resources, R.xml.file_paths));
        assertEquals("network-security-config", startTag(resources, R.xml.network_security_config));

        PackageManager packages = context.getPackageManager();
        PermissionInfo permission = packages.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals("jp.co.zenrerix.odin4", permission.packageName);
        // getProtection keeps only the base protection level and drops any extra flags, so flags
        // added to the permission would not break this check.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, permission.getProtection());
        String[] used = packages.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // requestedPermissions is null when the package requests nothing; Arrays.asList then
        // throws, so the test fails rather than passes.
        assertTrue(Arrays.asList(used).contains(Manifest.permission.C2D_MESSAGE));
    }

    private static String startTag(Resources resources, int id) throws Exception {
        XmlPullParser parser = resources.getXml(id);
        parser.next(); // START_DOCUMENT
        // nextTag skips whitespace to the root START_TAG and throws if any other event comes
        // first, so getName returns the root element's name.
        parser.nextTag();
        return parser.getName();
    }
}

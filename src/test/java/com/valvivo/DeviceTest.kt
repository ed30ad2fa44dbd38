package com.valvivo

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.valvivo.media.MediaHelper
import com.valvivo.permission.PermissionGate
import com.valvivo.permission.PermissionGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode lets the PNG written below be encoded and decoded for real.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun mediaHelperFilesUrisAndImages() {
        val file = MediaHelper.createImageFile()
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), file.parentFile)
        // The name is IMG_, eight digits, an underscore, six digits and .jpg.
        assertTrue(file.name, file.name.matches(Regex("IMG_\\d{8}_\\d{6}\\.jpg")))
        val uri = MediaHelper.getUriForFile(file)
        assertEquals("content" to "com.valvivo.fileprovider", uri.scheme to uri.authority)

        // A PNG is written into the .jpg file; only its pixel size is read back.
        file.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals(300 to 200, MediaHelper.getImageDimensions(file.path))
        val small = MediaHelper.compressBitmap(file.path, maxSize = 100)!!
        // The 300×200 image comes back at 75×50, a quarter on each side, within the limit of 100.
        assertEquals(75 to 50, small.width to small.height)
        // The small PNG is under a limit of 1.
        assertFalse(MediaHelper.isOverSize(file.path, 1))
        // One byte more than 1,048,576 pushes the file over the same limit.
        file.writeBytes(ByteArray(1024 * 1024 + 1))
        assertTrue(MediaHelper.isOverSize(file.path, 1))
        // The extension is lowercased and keeps its dot; a name without one gives "".
        assertEquals(".pdf", MediaHelper.getExtension("Report.PDF"))
        assertEquals("", MediaHelper.getExtension("README"))
    }

    @Test
    fun permissionGateReportsEachGroup() {
        // Nothing is granted at the start.
        assertFalse(PermissionGate.isGranted(PermissionGroup.CAMERA))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Only the camera permission was granted, so the microphone stays false.
        assertEquals(mapOf(PermissionGroup.CAMERA to true, PermissionGroup.MICROPHONE to false), PermissionGate.allPermissionStatus())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A fresh activity that never asked gives no rationale for the microphone.
        assertFalse(PermissionGate.shouldShowRationale(activity, PermissionGroup.MICROPHONE))
    }
}

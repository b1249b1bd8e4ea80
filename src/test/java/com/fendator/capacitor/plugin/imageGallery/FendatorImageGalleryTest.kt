/*
 * Robolectric tests of the image gallery plugin, driven through the bridge. They cover launching
 * with mixed sources, saving an image to MediaStore, sharing it through the file provider, and
 * building and parcelling gallery items. Images come from a 4 by 3 PNG made with ImageIO, which is
 * served by a mock web server, written to a file, or embedded as a data URL. open calls launch and
 * finds the ViewPager in the latest dialog; view reaches overlay views through the pager's root
 * view.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Parcel
import android.provider.MediaStore
import android.util.Base64
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.viewpager.widget.ViewPager
import com.fendator.capacitor.BridgeTest
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItemType
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class FendatorImageGalleryTest : BridgeTest() {
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    /**
     * GalleryItem turns this into an ImageSource.Base64 holding only the encoded part.
     */
    private val dataUrl = "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png)

    private fun open(vararg urls: String, startPosition: Int = 0): ViewPager {
        // Titles follow the index, e.g. "image 1" for the second URL, so they reveal the current
        // page.
        val images = urls.mapIndexed { index, url -> mapOf("url" to url, "title" to "image $index", "width" to 4, "height" to 3) }
        assertTrue(call("FendatorImageGallery", "launch", mapOf("images" to images, "startPosition" to startPosition)).getBoolean("success"))
        // The gallery is shown in a dialog, so its pager is found by searching that dialog's
        // views.
        return ShadowDialog.getLatestDialog().window!!.decorView.find(ViewPager::class.java)!!
    }

    private fun ViewPager.view(id: Int) = rootView.findViewById<TextView>(id)!!

    @Test
    fun launchShowsTheImagesWithTheirTitlesAndButtons() {
        start()
        val server = MockWebServer().apply { enqueue(MockResponse().setBody(Buffer().write(png))) }
        val file = File(activity.filesDir, "b.png").apply { writeBytes(png) }
        // A served PNG, a local file under the Capacitor prefix, a data URL and a .gif URL, opened
        // at the second item.
        val pager = open(server.url("/a.png").toString(), "http://localhost/_capacitor_file_${file.path}", dataUrl, "https://a.com/d.gif", startPosition = 1)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.requestedOrientation)
        assertEquals(1, pager.currentItem)
        assertEquals("image 1", pager.view(R.id.image_overlay_title).text)
        // With current item 1 and ViewPager's default offscreen limit of one, pages 0 to 2 are
        // attached; waits until all three have images.
        await { pager.childCount == 3 && pager.children.all { (it as ImageView).drawable != null } }
        assertTrue(pager.view(R.id.image_overlay_download).isShown && pager.view(R.id.image_overlay_share).isShown)

        pager.currentItem = 3
        assertEquals("image 3", pager.view(R.id.image_overlay_title).text)
        // The GIF page hides both buttons.
        assertFalse(pager.view(R.id.image_overlay_download).isShown || pager.view(R.id.image_overlay_share).isShown)

        pager.view(R.id.image_overlay_close).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The orientation resets after the dialog closes, so it is awaited rather than asserted at
        // once.
        await { activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
        server.shutdown()
    }

    @Test
    fun downloadSavesTheImageToTheDevice() {
        start()
        val download = open(dataUrl).view(R.id.image_overlay_download) as Button
        download.performClick()
        // Saving finishes off the main thread; await pumps the bridge and main loopers until a
        // toast appears.
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast())
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.contentResolver).insertStatements.single().uri)
        // The button, disabled while saving, is enabled again after the finish event.
        assertTrue(download.isEnabled)
    }

    @Test
    fun shareSendsTheImageThroughTheFileProvider() {
        start()
        open(dataUrl).view(R.id.image_overlay_share).performClick()
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.fendator.capacitor.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
    }

    @Test
    fun galleryItemsFollowTheirUrlsAndSurviveAParcel() {
        val prefix = "http://localhost/_capacitor_file_"
        fun build(url: String) = GalleryItem.build(JSONObject().put("url", url), prefix)
        // The prefix is stripped from local URLs, leaving the absolute path.
        assertEquals(ImageSource.LocalFile("/data/a.png"), build("$prefix/data/a.png").source)
        assertEquals(ImageSource.Base64("AbC="), build("DATA:image/png;base64,AbC=").source)
        // A query after .gif still gives GIF_IMAGE, while an uppercase .GIF gives IMAGE, so the
        // extension check is case-sensitive.
        assertEquals(GalleryItemType.GIF_IMAGE, build("https://a.com/x.gif?v=1").type)
        assertEquals(GalleryItemType.IMAGE, build("https://a.com/x.GIF").type)

        val item = GalleryItem.build(JSONObject().put("url", "https://a.com/x.gif").put("title", "t").put("width", 4).put("height", 3), prefix)
        // Rewinding to position 0 lets CREATOR read what writeToParcel wrote.
        val parcel = Parcel.obtain().apply { item.writeToParcel(this, 0); setDataPosition(0) }
        assertEquals(item, GalleryItem.CREATOR.createFromParcel(parcel))
    }
}

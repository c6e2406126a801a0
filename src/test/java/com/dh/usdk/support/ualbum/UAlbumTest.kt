/*
 * Runs the album picker under Robolectric against FakeMediaStore, a content provider registered
 * under the authority "media" that answers from two static id-to-date maps and from PNG files in a
 * temp folder. setUp refills those maps, writes the image files, builds a bare activity and calls
 * album.onDestroy before each test. The helper init sets the storage permission and then calls
 * album.init. open shows the picker, runs the main looper and returns its grid, and its callback
 * leaves the answer in picked. The tests then drive the grid, the preview and camera activities,
 * and the loader's caches, and check what reaches picked.
 */
package com.dh.usdk.support.ualbum

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.dh.ulibrary.awaitMain
import com.dh.usdk.support.ualbum.loader.AlbumLoaderManager
import com.dh.usdk.support.ualbum.loader.Type
import com.dh.usdk.support.ualbum.loader.data.SourceData
import com.dh.usdk.support.ualbum.loader.data.SourceDataManager
import com.dh.usdk.support.ualbum.loader.diskcache.AlbumLoadUtils
import com.dh.usdk.support.ualbum.view.LoadData
import com.dh.usdk.support.ualbum.view.UAlbumCameraActivity
import com.dh.usdk.support.ualbum.view.UAlbumPreviewActivity
import com.dh.usdk.support.ualbum.common.md5
import com.dh.usdk.support.ualbum.view.UAlbumDialog
import com.dh.usdk.support.upermission.tapDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The host's gallery: images and videos by id, each image a real file. */
class FakeMediaStore : ContentProvider() {
    companion object {
        /**
         * Files are named "<id>.png" so that openFile can find an image from the last segment of
         * its Uri alone.
         */
        val dir: File = File(System.getProperty("java.io.tmpdir"), "fake_media").apply { mkdirs() }
        /** id to date_added of the images, then of the videos (a 3 s video each). */
        val images = mutableMapOf<Int, Long>()
        val videos = mutableMapOf<Int, Long>()

        /**
         * The pixels of a new BufferedImage are all zero, so each file is a black PNG of the given
         * size.
         */
        fun writeImage(id: Int, width: Int, height: Int) {
            ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", File(dir, "$id.png"))
        }
    }

    override fun onCreate() = true

    /**
     * Projection, selection, args and sort are all ignored: every row of one map comes back in its
     * insertion order, so any newest-first order the tests see has to come from the code under
     * test. Each row has an empty _data and a duration of 3000, images included.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf("_id", "_data", "date_added", "duration")).apply {
            // The map is picked by any "video" path segment: external/video/media gives the
            // videos, external/images/media the images.
            val video = uri.pathSegments.contains("video")
            for ((id, added) in if (video) videos else images) addRow(arrayOf(id, "", added, 3000))
        }

    /**
     * The mode is ignored and the file is always opened read-only, e.g. .../images/media/5 opens
     * 5.png; an id with no file, such as video 7, makes ParcelFileDescriptor.open throw
     * FileNotFoundException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, "${uri.lastPathSegment}.png"), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * Whatever values are given, the new row's Uri is the given one with "99" appended.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "99")
    override fun getType(uri: Uri) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class UAlbumTest {
    private lateinit var activity: Activity
    private val album = UAlbum()

    @Before
    fun setUp() {
        Robolectric.buildContentProvider(FakeMediaStore::class.java).create("media")
        // With these dates, newest first gives image 2 (300), video 7 (250), image 3 (200), image
        // 1 (100), the order the first test expects.
        FakeMediaStore.images.apply { clear(); putAll(mapOf(1 to 100L, 2 to 300L, 3 to 200L)) }
        FakeMediaStore.videos.apply { clear(); put(7, 250L) }
        (1..3).forEach { FakeMediaStore.writeImage(it, 1200, 900) }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each test has its own cache folder: the disk cache opens again there.
        album.onDestroy()
    }

    /**
     * The permission is set on the shadow application before album.init, so init sees it. When
     * granted, the answer is awaited. When denied, it is returned as it stands right after init,
     * so it is null unless the callback ran during init.
     */
    private fun init(config: UAlbumConfig, granted: Boolean = true): Boolean? {
        if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        else shadowOf(activity.application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        var answer: Boolean? = null
        album.init(activity, config) { answer = it }
        return if (granted) awaitMain { answer } else answer
    }

    /**
     * Null until the open callback runs. first is the chosen list (null after quit or back in
     * these tests), and second is the origin flag.
     */
    private var picked: Pair<List<SourceData>?, Boolean>? = null

    /**
     * The looper must run before the grid is looked up, so that the posted work showing the dialog
     * has happened; the !! fails the test if the dialog has no grid.
     */
    private fun open(): RecyclerView {
        album.open(activity) { data, origin -> picked = data to origin }
        idle()
        return ShadowDialog.getLatestDialog().findViewById(R.id.control_grid)!!
    }

    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out; the !!
     * turns that into a test failure.
     */
    private fun RecyclerView.item(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    private fun RecyclerView.data() = (adapter as UAlbumDialog.ContentAdapter).data

    @Test
    fun initLoadsImagesAndVideosNewestFirst() {
        assertEquals(true, init(UAlbumConfig(0x11)))
        val grid = open()
        assertEquals(
            listOf("images/media/2", "video/media/7", "images/media/3", "images/media/1"),
            grid.data().map { it.originPath.substringAfter("external/") })
        // The cursor gives 3000 for the video's duration and the item is expected to hold 3, a
        // thousandth of it.
        assertEquals(3L, grid.data()[1].duration)
    }

    @Test
    fun aDeniedInitAnswersFalse() {
        // This first call only puts the permission into its denied state, and its result is
        // dropped; the second init is the one whose dialog gets cancelled.
        init(UAlbumConfig(1), granted = false)
        var answer: Boolean? = null
        album.init(activity, UAlbumConfig(1)) { answer = it }
        tapDialog(com.dh.usdk.support.upermission.R.id.tv_cancel)
        assertEquals(false, answer)
    }

    @Test
    fun thumbnailsAreDecodedSmallerAndCached() {
        val manager = AlbumLoaderManager.getInstance()
        // Image 5 is in no map, so no query lists it; it is reached only by its path through
        // openFile.
        FakeMediaStore.writeImage(5, 1200, 900)
        val path = "content://media/external/images/media/5"
        fun load(handler: android.os.Handler, data: SourceData): android.graphics.Bitmap {
            var bitmap: android.graphics.Bitmap? = null
            handler.sendMessage(android.os.Message.obtain(handler, 1, LoadData(path, 0, activity, 100, data) { b, _ -> bitmap = b }))
            return awaitMain { bitmap }
        }
        val first = SourceData(Type.PIC, path, SourceDataManager(9))
        val origin = load(manager.mLoadOriginWorkHandler, first)
        // The file is 1200 pixels wide, and the first load is expected to decode it at a width of
        // 100.
        assertEquals(100, origin.width)
        assertEquals(first.compressPath, AlbumLoadUtils.getDiskLruCache(activity)!!.getFileSavePathByOriginPath(path))
        assertTrue(File(first.compressPath).exists())

        // A new list's item for the same path: the memory cache answers, with the thumbnail's facts.
        val again = SourceData(Type.PIC, path, SourceDataManager(9))
        // Same instance: the second load does not decode again.
        assertSame(origin, load(manager.mWorkHandler, again))
        assertEquals(first.compressPath, again.compressPath)

        // A recycled bitmap counts as missing from memory: the disk cache answers.
        origin.recycle()
        val third = SourceData(Type.PIC, path, SourceDataManager(9))
        val fromDisk = load(manager.mWorkHandler, third)
        assertNotSame(origin, fromDisk)
        assertEquals(first.compressPath, third.compressPath)

        // onPause flushes, onDestroy closes; the next use opens the cache again.
        val cache = AlbumLoadUtils.getDiskLruCache(activity)!!
        album.onPause()
        assertFalse(cache.isClosed)
        album.onDestroy()
        assertTrue(cache.isClosed)
        // The entry's key is the md5 of the origin path. The closed handle finds nothing, while a
        // reopened cache still finds the file written earlier.
        assertNull(cache.getFile(path.md5()))
        assertNotNull(AlbumLoadUtils.getDiskLruCache(activity)!!.getFile(path.md5()))
    }

    @Test
    fun aStoppedScrollReloadsTheFailedItemsInView() {
        val list = SourceDataManager(9)
        val reloaded = mutableListOf<Int>()
        // Items "0" to "3": loadFinish gets false for 0 and 2 and true for 1 and 3, and only the
        // false ones are expected to reload.
        repeat(4) { i ->
            list += SourceData(Type.PIC, "$i", list).apply {
                onShowingAndStopListener = { reloaded += i }
                loadFinish(i % 2 == 1)
            }
        }
        // Range 1..3 holds one failed item, 2.
        list.notifyListStopMessage(1, 3)
        assertEquals(listOf(2), reloaded)
        // No item in view gives -1.
        list.notifyListStopMessage(-1, -1)
        // A range past the last item reaches only 0..3, so 0 and 2 reload. Item 2 fires again
        // because its listener does not mark it loaded.
        list.notifyListStopMessage(0, 9)
        assertEquals(listOf(2, 0, 2), reloaded)
    }

    /**
     * It re-reads the latest dialog on each use, so after a second open() it is the new dialog.
     */
    private val dialog get() = ShadowDialog.getLatestDialog()

    private fun RecyclerView.check(position: Int) = item(position).findViewById<CheckBox>(R.id.grid_checkbox)!!.performClick()

    @Test
    fun theCheckedItemsAndTheOriginFlagAnswerDone() {
        // With this config, the grid is expected to start with a camera item and to hold four
        // items in all.
        init(UAlbumConfig(0x101))
        val grid = open()
        assertEquals(Type.CAMERA, grid.data()[0].type)
        assertEquals(4, grid.adapter!!.itemCount)
        // Positions 1 and 3 hold images 2 and 1, and the answer is expected to list them in that
        // order.
        grid.check(1)
        grid.check(3)
        // Checking cb_yt is what makes the answer's origin flag true.
        dialog.findViewById<CheckBox>(R.id.cb_yt)!!.isChecked = true
        dialog.findViewById<View>(R.id.tip_text)!!.performClick()
        assertEquals(listOf("2", "1"), picked!!.first!!.map { Uri.parse(it.originPath).lastPathSegment })
        assertTrue(picked!!.second)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun quitAndBackAnswerNull() {
        init(UAlbumConfig(1))
        // A checked item doesn't change the answer on quit: it stays null.
        open().check(0)
        dialog.findViewById<View>(R.id.quit)!!.performClick()
        assertEquals(null to false, picked)
        assertFalse(dialog.isShowing)

        picked = null
        open()
        dialog.onBackPressed()
        assertEquals(null to false, picked)
    }

    @Test
    fun aFullSelectionCoversTheOthers() {
        // With this config there is no camera item, so positions 0 to 2 are the three images.
        init(UAlbumConfig(1, maxCount = 1))
        val grid = open()
        fun covered(position: Int) = grid.item(position).findViewById<View>(R.id.v_cover)!!.visibility == View.VISIBLE
        grid.check(0)
        assertEquals(listOf(false, true, true), (0..2).map { covered(it) })
        grid.check(1)
        // A click on a covered item's box leaves it unchecked while the one allowed item is taken.
        assertFalse(grid.item(1).findViewById<CheckBox>(R.id.grid_checkbox)!!.isChecked)
        grid.check(0)
        assertEquals(listOf(false, false, false), (0..2).map { covered(it) })
    }

    @Test
    fun thePreviewsCheckComesBackIntoTheGrid() {
        init(UAlbumConfig(1))
        val grid = open()
        grid.item(0).findViewById<View>(R.id.grid_img)!!.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(grid.data()[0].originPath, request.getStringExtra("img_path"))

        // The preview is built from the very intent the grid started, so it gets the img_path
        // extra and any others.
        val preview = Robolectric.buildActivity(UAlbumPreviewActivity::class.java, request).setup().get()
        preview.findViewById<CheckBox>(R.id.preview_checkbox)!!.performClick()
        preview.findViewById<View>(R.id.preview_back)!!.performClick()
        assertEquals(UAlbumPreviewActivity.RESULT_CODE, shadowOf(preview).resultCode)
        // receiveResult delivers the preview's result to the host's onActivityResult, the way the
        // grid's item would learn of the check.
        shadowOf(activity).receiveResult(request, UAlbumPreviewActivity.RESULT_CODE, shadowOf(preview).resultIntent)
        assertTrue(grid.data()[0].isChecked)
        assertTrue(grid.item(0).findViewById<CheckBox>(R.id.grid_checkbox)!!.isChecked)
    }

    @Test
    fun theCameraPhotoAnswersAndCloses() {
        // Granted in advance, so the camera flow isn't stopped by a permission request.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        init(UAlbumConfig(0x101))
        // Position 0 is the camera item with this config.
        open().item(0).performClick()
        idle()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val controller = Robolectric.buildActivity(UAlbumCameraActivity::class.java, request).setup()
        // The camera app writes the photo where it was asked to.
        val capture = shadowOf(controller.get()).nextStartedActivityForResult
        val photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The file takes the id from the output Uri, so openFile can serve the photo later.
        FakeMediaStore.writeImage(photo.lastPathSegment!!.toInt(), 640, 480)
        // Turned while the camera app is open, the screen waits for that photo and opens no camera.
        val camera = controller.recreate().get()
        assertNull(shadowOf(camera).nextStartedActivityForResult)
        // The result carries no data, so the photo can be found only through the output Uri given
        // earlier.
        shadowOf(camera).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null)
        // takeIf turns false into null, so the block gives a value only once the camera activity
        // is finishing.
        awaitMain { camera.isFinishing.takeIf { it } }

        // Hands the camera's result to the host, as the system would.
        shadowOf(activity).receiveResult(request, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        val taken = picked!!.first!!.single()
        assertEquals(photo.toString(), taken.originPath)
        // A compressed copy of the photo is expected on disk as well.
        assertTrue(File(taken.compressPath).exists())
        assertTrue(picked!!.second)
        assertFalse(dialog.isShowing)
    }
}

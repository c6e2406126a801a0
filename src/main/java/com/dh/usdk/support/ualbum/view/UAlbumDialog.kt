/*
 * Shows a full-screen grid picker over an activity for the items of a SourceDataManager and
 * reports the outcome through callback. On confirm it reports the checked items plus the state of
 * the cb_yt checkbox, on quit it reports null and false, and after a camera shot it reports the
 * single captured item with true. A headless OpenActivityFragment is added to the activity when
 * the view is built and removed on dismiss; it launches the camera and preview screens and routes
 * their results back to initView's listener. ContentAdapter binds each cell and wires its checkbox
 * and cover to the SourceData listeners. It requests thumbnails by posting numbered messages to
 * the AlbumLoaderManager work handlers, while a scroll listener tracks dragging and passes the
 * visible range on when scrolling stops.
 */
package com.dh.usdk.support.ualbum.view

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dh.usdk.support.ualbum.R
import com.dh.usdk.support.ualbum.common.IntentBundle
import com.dh.usdk.support.ualbum.common.ObjectWrapperForBinder
import com.dh.usdk.support.ualbum.common.SpaceItemDecoration
import com.dh.usdk.support.ualbum.common.dip2px
import com.dh.usdk.support.ualbum.common.formatTimeS
import com.dh.usdk.support.ualbum.common.getDefaultBitmap
import com.dh.usdk.support.ualbum.common.getMinScreenWidth
import com.dh.usdk.support.ualbum.common.getScreenWidth
import com.dh.usdk.support.ualbum.common.gone
import com.dh.usdk.support.ualbum.common.onClick
import com.dh.usdk.support.ualbum.common.show
import com.dh.usdk.support.ualbum.loader.AlbumLoaderManager
import com.dh.usdk.support.ualbum.loader.Type
import com.dh.usdk.support.ualbum.loader.data.SourceData
import com.dh.usdk.support.ualbum.loader.data.SourceDataManager

/**
 * 相册选择dialog
 */
class UAlbumDialog(
    private val data: SourceDataManager,
    val activity: Activity,
    private val callback: (List<SourceData>?, Boolean) -> Unit
) : Dialog(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen) {
    /**
     * Cell side in pixels is a third of the shorter screen side minus padding on both sides. For
     * example, a shorter side of 1080 px with 5 dp at density 3 (15 px) gives 360 - 30 = 330 px.
     */
    private val perWidth: Int =
        activity.getMinScreenWidth() / 3 - 2 * IMAGE_PADDING.dip2px(activity.applicationContext)
    private var openActivityFragment: OpenActivityFragment = OpenActivityFragment()
    private var recyclerView: RecyclerView? = null
    private var isSelectOriginView: CheckBox? = null
    private var mAdapter: ContentAdapter? = null
    /**
     * Visible range recorded at each scroll state change and handed to the data manager once the
     * list is idle.
     */
    private var firstShowPosition: Int = 0
    private var lastShowPosition: Int = 0
    /**
     * True from the start of a drag until the list is idle again; the settling state leaves it
     * unchanged, so a fling still counts as scrolling. While true, a first load that returns no
     * bitmap is marked failed instead of being sent to the origin handler.
     */
    private var isScrolling: Boolean = false
    /**
     * Counter shared by all cells; each request pre-increments it, so every posted message carries
     * a new what code that onViewRecycled can remove.
     */
    var index: Int = 0


    companion object {
        /**
         * Gap in dp, converted with dip2px, used by the item decoration and subtracted on both
         * sides of each cell.
         */
        const val IMAGE_PADDING = 5

    }


    /**
     * The layout must be set before initView, which looks up every child by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ualbum_pop_grid_control)
        initView()
    }

    private fun initView() {
        // A camera result ends the dialog at once with the captured item, while a preview result
        // only updates the checked state of one cell.
        val onResultListener = { requestCode: Int, resultCode: Int, data: Intent? ->
            if (resultCode == UAlbumCameraActivity.TAKE_PHOTO_CODE) {
                // 需要拿到拍摄的照片uri
                val bundle = data?.getBundleExtra(UAlbumCameraActivity.RESULT_DATA)
                val result = bundle?.get(UAlbumCameraActivity.RESULT_KEY)
                // If the payload is not a wrapped SourceData, nothing happens and the dialog stays
                // open.
                if (result is ObjectWrapperForBinder) {
                    (result.data as? SourceData)?.apply {
                        callback(mutableListOf(this), true)
                        dismiss()
                    }
                }
            } else if (resultCode == UAlbumPreviewActivity.RESULT_CODE) {
                mAdapter?.dealPreviewData(data)
            }
        }

        // Arguments are assigned before the add transaction, because the platform refuses new
        // arguments on a fragment that is already active.
        openActivityFragment.arguments =
            IntentBundle.create(OpenActivityFragment.RESULT_KEY, onResultListener)
        isSelectOriginView = findViewById(R.id.cb_yt)
        activity.fragmentManager.beginTransaction().add(openActivityFragment, "camera_fragment")
            .commitAllowingStateLoss()
        // The fragment is attached only while the dialog exists: it is added above and removed
        // whenever the dialog is dismissed.
        setOnDismissListener {
            activity.fragmentManager.beginTransaction().remove(openActivityFragment)
                .commitAllowingStateLoss()
        }
        recyclerView = findViewById(R.id.control_grid)
        // The column count comes from the full screen width. With perWidth 330 px and 15 px
        // padding, 1080 / 360 = 3 columns in portrait and 1920 / 360 = 5 in landscape, since
        // integer division drops the remainder.
        recyclerView?.layoutManager = GridLayoutManager(
            this.activity.applicationContext,
            activity.getScreenWidth() / (perWidth + 2 * IMAGE_PADDING.dip2px(
                activity.applicationContext
            ))
        )
        recyclerView?.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // The cast holds because GridLayoutManager extends LinearLayoutManager.
                    val linearLayoutManager: LinearLayoutManager =
                        recyclerView.layoutManager as LinearLayoutManager
                    firstShowPosition = linearLayoutManager.findFirstVisibleItemPosition()
                    lastShowPosition = linearLayoutManager.findLastVisibleItemPosition()
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        isScrolling = false
                        Log.d("ualbum4", "开始同步 $firstShowPosition - $lastShowPosition")
                        // Only the idle state hands the range onward, so the data manager hears of
                        // it once per stop rather than during movement.
                        data.notifyListStopMessage(firstShowPosition, lastShowPosition)
                    } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        isScrolling = true
                    }
                }
            }
        )


        recyclerView?.addItemDecoration(
            SpaceItemDecoration(
                IMAGE_PADDING.dip2px(
                    activity.applicationContext
                )
            )
        )
        // The adapter works on the same list object, so the checked flags set in cells are the
        // ones finish later collects.
        mAdapter = ContentAdapter(data, perWidth, openActivityFragment)
        recyclerView?.adapter = mAdapter

        findViewById<View>(R.id.quit)!!.onClick {
            quit()
        }

        // The tip text acts as the confirm button.
        findViewById<View>(R.id.tip_text)!!.onClick {
            finish()
        }
    }

    /**
     * Dismisses first, then gathers checked items in list order. An empty list, rather than null,
     * means confirm with nothing selected, which the caller can tell apart from quit.
     */
    private fun finish() {
        dismiss()
        val selectedDatas = mutableListOf<SourceData>()
        mAdapter?.apply {
            data.forEach {
                if (it.isChecked) {
                    selectedDatas.add(it)
                }
            }
        }
        callback(
            selectedDatas,
            isSelectOriginView?.isChecked ?: false
        )
    }

    private fun quit() {
        callback(null, false)
        dismiss()
    }

    inner class ContentAdapter(
        val data: MutableList<SourceData>,
        private val perWidth: Int,
        val openActivityFragment: OpenActivityFragment
    ) : RecyclerView.Adapter<ContentAdapter.ViewHolder>() {
        /**
         * what holds the code of the latest message posted for this cell, and loadData holds the
         * request it carried. path holds the originPath being loaded and is cleared when a load
         * fails without a fallback.
         */
        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var what: Int? = null
            var loadData: LoadData? = null
            var path: String? = null
        }

        /**
         * Pending messages with the cell's last what code are removed from both handlers. A
         * request already taken by a worker is flagged isInterrupt, and its SourceData is reset.
         */
        override fun onViewRecycled(viewHolder: ViewHolder) {
            super.onViewRecycled(viewHolder)
            //先从Message Queue中清除对应what的message
            viewHolder.what?.apply {
                AlbumLoaderManager.getInstance().mWorkHandler.removeMessages(this)
                AlbumLoaderManager.getInstance().mLoadOriginWorkHandler.removeMessages(this)
            }

            viewHolder.loadData?.apply {
                //清空sourceData数据
                sourceData?.resetData()
                //设置需要中断
                isInterrupt = true
            }
            //清空记录数据
            viewHolder.what = 0
            viewHolder.loadData = null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Camera entries use their own layout, while every other type shares the grid item
            // layout.
            return if (viewType == Type.CAMERA.value) {
                ViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.ualbum_pop_grid_item_photo, parent, false)
                )
            } else {
                ViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.ualbum_pop_grid_item, parent, false)
                )
            }
        }

        override fun getItemViewType(position: Int): Int {
            return data[position].type.value
        }

        /**
         * Each bind resets the item and reassigns all of its callbacks to this holder's views, so
         * a holder bound earlier to the same item stops receiving its updates.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val currentData = data[position]
            currentData.resetData()
            when (currentData.type) {
                Type.CAMERA -> {
                    holder.view.onClick {
                        // 打开相机拍照
                        this.openActivityFragment.openCamera(activity)
                    }
                }
                Type.PIC, Type.AUDIO -> {
                    val coverView: TextView = holder.view.findViewById(R.id.v_cover)!!
                    // The cover shows while the item is not clickable and is toggled later through
                    // onNotifyClickStateChange.
                    coverView.visibility = if (currentData.clickable) View.GONE else View.VISIBLE
                    val imageView: ImageView = holder.view.findViewById(R.id.grid_img)!!
                    imageView.onClick {
                        // Audio items only show a toast; pictures open the preview, whose result
                        // comes back through dealPreviewData.
                        if (currentData.type == Type.AUDIO) {
                            Toast.makeText(
                                context,
                                R.string.dh_album_video_cannot_preview,
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            openActivityFragment.openPreviewActivity(
                                activity,
                                currentData.originPath,
                                currentData.isChecked
                            )
                        }
                    }
                    // A default bitmap fills the cell until a thumbnail arrives, so a reused view
                    // does not keep the previous item's image.
                    imageView.setImageBitmap(getDefaultBitmap(holder.view.context))

                    val checkBoxView: CheckBox = holder.view.findViewById(R.id.grid_checkbox)!!
                    // A tap anywhere on the parent area flips the checkbox, and the change
                    // listener below writes the new state into the item.
                    holder.view
                        .findViewById<RelativeLayout>(R.id.rl_checkbox_parent)!!
                        .setOnClickListener {
                            checkBoxView.isChecked = !checkBoxView.isChecked
                        }

                    currentData.onDataChangeListener = {
                        checkBoxView.isChecked = it.isChecked
                    }

                    // This reload path passes true, so a load that returns no bitmap always goes
                    // to the origin handler, even while scrolling.
                    currentData.onShowingAndStopListener = {
                        loadImage(currentData, holder, imageView, true)
                    }

                    checkBoxView.setOnCheckedChangeListener { _, isChecked ->
                        currentData.isChecked = isChecked
                    }

                    currentData.onNotifyClickStateChange = {
                        coverView.visibility = if (it) View.GONE else View.VISIBLE
                    }

                    // This runs after setOnCheckedChangeListener, so the new listener, not one
                    // left from the previous item, receives the state.
                    checkBoxView.isChecked = currentData.isChecked

                    when (currentData.type) {
                        Type.PIC -> {
                            holder.view.findViewById<View>(R.id.time_text)!!.gone()
                        }
                        else -> {
                            val timeText: TextView =
                                holder.view.findViewById<TextView>(R.id.time_text)!!
                            timeText.show()
                            timeText.text = formatTimeS(currentData.duration)
                        }
                    }

                    // The first load passes false: if it returns no bitmap while the user is
                    // dragging, the item is marked failed instead of queued.
                    loadImage(currentData, holder, imageView, false)

                }
                else -> {}
            }
        }

        /**
         * Posts a LoadData request to mWorkHandler. On a bitmap, the callback shows it only if the
         * holder still sits at the position recorded at request time; a request made at 12 for a
         * holder now at 40 is dropped. On no bitmap, it re-posts holder.loadData to
         * mLoadOriginWorkHandler under a new what, which replaces holder.what so that recycling
         * cancels the second request.
         */
        fun loadImage(
            currentData: SourceData,
            holder: ViewHolder,
            showView: ImageView,
            loadFromOriginPath: Boolean
        ) {
            val mWorkHandler = AlbumLoaderManager.getInstance().mWorkHandler
            val currentindex = ++this@UAlbumDialog.index
            //这里是异步的，意味着data数量很多的时候后面可能会更改对应的index
            //holder着的数据可能会发生错乱
            val loadData = LoadData(
                currentData.originPath,
                holder.absoluteAdapterPosition,
                holder.view.context,
                perWidth,
                currentData,
                callback = { bmp, data ->
                    bmp?.let {
                        // 如果当前位置的holder依然是同一个位置，则可以更新图像
                        if (holder.absoluteAdapterPosition == data.position) {
                            showView.setImageBitmap(it)
                            // 完成加载
                            currentData.loadFinish(true)
                        }
                    } ?: apply {
                        if (loadFromOriginPath || !isScrolling) {
                            currentData.loadState = SourceData.LoadState.LOADING
                            val handler =
                                AlbumLoaderManager.getInstance().mLoadOriginWorkHandler
                            val m = Message.obtain(
                                AlbumLoaderManager.getInstance().mLoadOriginWorkHandler,
                                ++this@UAlbumDialog.index,
                                holder.loadData
                            )
                            holder.what = m.what
                            handler.sendMessage(m)
                        } else {
                            // 加载失败
                            holder.path = null
                            currentData.loadFinish(false)
                        }
                    }
                })

            // Stored before posting, so onViewRecycled can interrupt this request and the fallback
            // can send it again.
            holder.loadData = loadData
            holder.path = currentData.originPath
            val m =
                Message.obtain(mWorkHandler, currentindex, loadData)
            holder.what = m.what
            AlbumLoaderManager.getInstance().mWorkHandler.sendMessage(
                m
            )
        }

        /**
         * Finds the first item whose originPath equals the returned img_path. Its checked extra
         * defaults to the current state, and the listener pushes the value into the bound
         * checkbox; a missing intent, path or match changes nothing.
         */
        fun dealPreviewData(data: Intent?) {
            data?.getStringExtra("img_path")?.apply {
                this@ContentAdapter.data.firstOrNull {
                    it.originPath == this
                }?.apply {
                    isChecked = data.getBooleanExtra(
                        "checked",
                        isChecked
                    )
                    onDataChangeListener?.invoke(this)
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

    }


    /**
     * Every dismissal, whether from finish, quit or the camera result, clears the loader's
     * originTasksQueue.
     */
    override fun dismiss() {
        super.dismiss()
        AlbumLoaderManager.getInstance().originTasksQueue.clear()
    }

    /**
     * The base call closes the dialog, and quit then reports the cancel to callback.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        quit()
    }
}

/*
 * Stand-in for the StfalconImageViewer library, which no registry here serves, written from the one
 * call in StfalconGalleryLauncherView: a full-screen dialog that pages through the images with an
 * androidx ViewPager, binds each page's ImageView through a view holder and shows the overlay on top.
 */
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DimenRes
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

class StfalconImageViewer<T> private constructor(private val builder: Builder<T>) {
    interface ViewHolder<T> {
        fun bind(position: Int, image: T)
    }

    private lateinit var dialog: Dialog

    fun show(): StfalconImageViewer<T> = apply {
        val context = builder.context
        val pager = ViewPager(context).apply {
            pageMargin = builder.imagesMargin
            adapter = ImagesAdapter()
            currentItem = builder.startPosition
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) = builder.imageChangeListener(position)
            })
        }
        val content = FrameLayout(context).apply {
            addView(pager)
            builder.overlayView?.let { addView(it) }
        }
        val theme = if (builder.hiddenStatusBar) android.R.style.Theme_Black_NoTitleBar_Fullscreen else android.R.style.Theme_Black_NoTitleBar
        dialog = Dialog(context, theme).apply {
            setContentView(content)
            setOnDismissListener { builder.dismissListener() }
            show()
        }
    }

    fun close() = dialog.dismiss()

    @Suppress("DEPRECATION")
    private fun toggleStatusBar() {
        val decorView = dialog.window!!.decorView
        decorView.systemUiVisibility = decorView.systemUiVisibility xor View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    private inner class ImagesAdapter : PagerAdapter() {
        override fun getCount() = builder.images.size

        override fun isViewFromObject(view: View, item: Any) = view === item

        /**
         * Each page is a plain ImageView with no pinch zoom, unlike the library, whose pages can
         * be zoomed; this dialog also cannot be swiped away.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any = ImageView(container.context).also {
            val image = builder.images[position]
            builder.imageLoader(it, image)
            builder.viewHolderLoader(it).bind(position, image)
            if (builder.statusBarToggledOnTap) it.setOnClickListener { toggleStatusBar() }
            container.addView(it)
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
    }

    class Builder<T>(
        internal val context: Context,
        internal val images: List<T>,
        internal val imageLoader: (ImageView, T) -> Unit,
        internal val viewHolderLoader: (ImageView) -> ViewHolder<T>
    ) {
        internal var startPosition = 0
        internal var imagesMargin = 0
        internal var dismissListener: () -> Unit = {}
        internal var imageChangeListener: (Int) -> Unit = {}
        internal var hiddenStatusBar = true
        internal var overlayView: View? = null
        internal var statusBarToggledOnTap = true

        fun withStartPosition(position: Int) = apply { startPosition = position }

        fun withImagesMargin(@DimenRes dimen: Int) = apply { imagesMargin = context.resources.getDimensionPixelSize(dimen) }

        fun withDismissListener(listener: () -> Unit) = apply { dismissListener = listener }

        fun withImageChangeListener(listener: (Int) -> Unit) = apply { imageChangeListener = listener }

        fun withHiddenStatusBar(hidden: Boolean) = apply { hiddenStatusBar = hidden }

        fun withOverlayView(view: View?) = apply { overlayView = view }

        fun withStatusBarVisibilityToggledOnTap(toggled: Boolean) = apply { statusBarToggledOnTap = toggled }

        fun show() = StfalconImageViewer(this).show()
    }
}

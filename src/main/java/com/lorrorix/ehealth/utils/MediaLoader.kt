/*
 * Lets the Album picker draw images through Glide. An AlbumFile is loaded by its path, and any
 * path or URL goes to Glide, bound to the view's context.
 */
package com.lorrorix.ehealth.utils

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.AlbumLoader

class MediaLoader : AlbumLoader {
    override fun load(imageView: ImageView, albumFile: AlbumFile) {
        load(imageView, albumFile.path)
    }

    override fun load(imageView: ImageView, url: String) {
        Glide.with(imageView.context).load(url).into(imageView)
    }
}

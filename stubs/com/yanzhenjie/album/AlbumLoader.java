// Stand-in for Album 2.x com.yanzhenjie.album.AlbumLoader: the app's image loader for previews.
package com.yanzhenjie.album;

import android.widget.ImageView;

public interface AlbumLoader {
    void load(ImageView imageView, AlbumFile albumFile);

    void load(ImageView imageView, String url);
}

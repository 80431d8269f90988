// Stand-in for Album 2.x com.yanzhenjie.album.AlbumFile: a chosen file's local path and MIME type.
package com.yanzhenjie.album;

public class AlbumFile {
    private final String mPath;
    private final String mMimeType;

    public AlbumFile(String path, String mimeType) {
        mPath = path;
        mMimeType = mimeType;
    }

    public String getPath() {
        return mPath;
    }

    public String getMimeType() {
        return mMimeType;
    }
}

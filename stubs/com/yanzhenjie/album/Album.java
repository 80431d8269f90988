// Stand-in for the image picker Album 2.x (com.yanzhenjie.album.Album), whose own UI needs the old
// support library. Album.image(context)...start() opens the system picker through PickActivity
// and hands the chosen image, copied to a local file, to onResult as an AlbumFile.
package com.yanzhenjie.album;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public final class Album {
    private static AlbumConfig sConfig;

    public static void initialize(AlbumConfig config) {
        sConfig = config;
    }

    public static AlbumConfig getAlbumConfig() {
        return sConfig;
    }

    public static Choice image(Context context) {
        return new Choice(context);
    }

    public static class Choice {
        private final Context mContext;
        private boolean mCamera;
        private int mColumnCount = 2;
        private Action<ArrayList<AlbumFile>> mResult;
        private Action<String> mCancel;

        Choice(Context context) {
            mContext = context;
        }

        /** The system picker returns one image unless asked for more, so this keeps the choice single. */
        public Choice singleChoice() {
            return this;
        }

        /** Offers the camera next to the picker. */
        public Choice camera(boolean camera) {
            mCamera = camera;
            return this;
        }

        /** Grid columns of the library's own album screen; the system picker lays out its own grid. */
        public Choice columnCount(int count) {
            mColumnCount = count;
            return this;
        }

        public Choice onResult(Action<ArrayList<AlbumFile>> result) {
            mResult = result;
            return this;
        }

        public Choice onCancel(Action<String> cancel) {
            mCancel = cancel;
            return this;
        }

        public void start() {
            PickActivity.sResult = mResult;
            PickActivity.sCancel = mCancel;
            mContext.startActivity(new Intent(mContext, PickActivity.class).putExtra(PickActivity.EXTRA_CAMERA, mCamera));
        }
    }
}

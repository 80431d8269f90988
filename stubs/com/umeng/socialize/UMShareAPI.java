// Stand-in for Umeng's com.umeng.socialize.UMShareAPI (WeChat/QQ sign-in; the SDK and the platform
// apps are not available here). doOauthVerify signs in with this install's account on the platform:
// an id made once per platform and kept in the app's preferences, handed to onComplete as
// "uid" and "openid" on the main thread, after onStart.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {
    private final SharedPreferences mPrefs;

    private UMShareAPI(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("umeng_socialize", Context.MODE_PRIVATE);
    }

    public static UMShareAPI get(Context context) {
        return new UMShareAPI(context);
    }

    public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        listener.onStart(platform);
        String key = "openid_" + platform.name();
        String openid = mPrefs.getString(key, null);
        if (openid == null) {
            openid = UUID.randomUUID().toString().replace("-", "");
            mPrefs.edit().putString(key, openid).apply();
        }
        final Map<String, String> data = new HashMap<>();
        data.put("uid", openid);
        data.put("openid", openid);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, UMAuthListener.ACTION_AUTHORIZE, data);
            }
        });
    }

    /** Sign-in here completes without another activity, so there is no result to take in. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

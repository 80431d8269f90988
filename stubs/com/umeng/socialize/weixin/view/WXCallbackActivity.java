// Stand-in for Umeng's com.umeng.socialize.weixin.view.WXCallbackActivity, the activity WeChat
// calls back after a sign-in. The sign-in stand-in (UMShareAPI) needs no callback from WeChat,
// so this entry only closes itself.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

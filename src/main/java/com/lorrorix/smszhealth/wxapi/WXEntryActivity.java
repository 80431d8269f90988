/*
 * Empty activity; all its behaviour comes from Umeng's WXCallbackActivity.
 */
package com.lorrorix.smszhealth.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}

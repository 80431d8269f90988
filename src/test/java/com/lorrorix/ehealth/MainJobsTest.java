/*
 * Drives Main's tabs and the screens reached from them under Robolectric. Each test first
 * registers a fresh account through AppHost.register, so the app holds a session with the local
 * HealthServer. Checks follow what a user sees: toolbar titles, pager and list counts, the
 * activity the next Intent names and the ARG_URL it carries, toasts, and the Realm config. Server
 * answers arrive off the main thread, so every check on loaded data goes through
 * AppHost.waitUntil, which idles the main looper until the condition holds or ten seconds pass.
 * Private helpers switch tabs, run layout, check that a carousel has stopped, build bridge URLs,
 * and feed a one-picture media store to the Album picker.
 */
package com.lorrorix.ehealth;

import static com.lorrorix.ehealth.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import cn.jpush.android.api.JPushInterface;
import com.blankj.utilcode.util.SPUtils;
import com.google.android.material.tabs.TabLayout;
import com.lorrorix.ehealth.activity.*;
import com.lorrorix.ehealth.fragment.EncyclopediaFragment;
import com.lorrorix.ehealth.retrofit.RetrofitHelper;
import com.lorrorix.ehealth.fragment.EncyclopediaListFragment;
import com.lorrorix.ehealth.fragment.MallFragment;
import com.lorrorix.ehealth.fragment.MineFragment;
import com.yanzhenjie.album.app.album.AlbumActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 7-10, 12 and 14-17 (main tabs, profile, settings, feedback, web pages, push) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    /**
     * Evaluated when the class loads, which starts the server if it is not already running; every
     * expected page URL is built from its port.
     */
    private static final String SERVER = "http://127.0.0.1:" + AppHost.server().port();

    @Test
    public void homeTabShowsIndexAdDialogAndOpensTiles() {
        // register leaves the new account signed in.
        register("13810000001", "secret");
        // Built through the controller instead of open, so the test can pause, stop and destroy
        // this Main later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        // Position 0 of getMFragments is the home tab.
        View home = main.getMFragments().get(0).getView();
        Toolbar bar = home.findViewById(R.id.mToolbar);
        // The title is only set once the server has answered, so the test waits for it.
        waitUntil(() -> "健康检测".contentEquals(bar.getTitle()));
        assertEquals(2, ((ViewPager) home.findViewById(R.id.viewPager)).getAdapter().getCount());
        // The icon is compared by the resource it was created from.
        assertEquals(R.mipmap.ic_xiaoxi_54x54, shadowOf(bar.getMenu().findItem(R.id.itemMall).getIcon()).getCreatedFromResId());
        // The latest dialog is the ad dialog that the home tab shows once it has loaded.
        AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tapping the ad image opens a web page whose URL comes from the server's ad.
        tap(ad.findViewById(R.id.ivAD));
        assertEquals(SERVER + "/pages/news/3.html", started(main).getStringExtra(WebViewActivity.Companion.getARG_URL()));
        tap(ad.findViewById(R.id.IvCancellation));
        assertFalse(ad.isShowing());
        // The two arrays run in step: tapping tiles[i] must open screens[i].
        int[] tiles = {R.id.llBG, R.id.llF, R.id.llUA, R.id.llBP, R.id.llBF};
        Class<?>[] screens = {BloodSugarActivity.class, BloodLipidsActivity.class, UricAcidActivity.class,
                BloodPressureActivity.class, BodyFatActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            tap(home.findViewById(tiles[i]));
            assertEquals(screens[i].getName(), next(main));
        }
        // The home toolbar's itemMall entry opens MessageActivity.
        bar.getMenu().performIdentifierAction(R.id.itemMall, 0);
        assertEquals(MessageActivity.class.getName(), next(main));
        // After destroy, stays sleeps past one turn and asserts that the page has not changed.
        screen.pause().stop().destroy();  // Main closed: the home tab's carousel stops
        stays(home.findViewById(R.id.viewPager));
        // turned: the container holds one copy of each tab's page, those the tabs switch
        MainActivity turned = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        assertEquals(turned.getMFragments(), turned.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.flFragment).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void encyclopediaTabListsClassesArticlesAndCarousel() {
        register("13810000002", "secret");
        // MAIN_CONFIG is set to 1 before Main starts, the value the splash screen stores; tab then
        // asserts that position 1 shows an EncyclopediaFragment.
        SPUtils.getInstance().put("MAIN_CONFIG", 1);
        MainActivity main = open(MainActivity.class);
        View pedia = tab(main, 1, EncyclopediaFragment.class).getView();
        ViewPager classes = pedia.findViewById(R.id.vpEncyclopedia);
        // The three class pages come from the server, so the test waits for them.
        waitUntil(() -> classes.getAdapter().getCount() == 3);
        assertEquals("糖尿病", classes.getAdapter().getPageTitle(1));
        // The first child fragment is the list page for class 0.
        EncyclopediaListFragment first = (EncyclopediaListFragment) main.getMFragments().get(1)
                .getChildFragmentManager().getFragments().get(0);
        RecyclerView list = first.getView().findViewById(R.id.rvList);
        ViewPager ads = first.getView().findViewById(R.id.viewPager);
        // The articles and the ad pager load separately; both must be in place before the checks.
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && ads.getAdapter() != null);
        assertEquals(View.VISIBLE, first.getView().findViewById(R.id.flAD).getVisibility());
        assertEquals(2, ads.getAdapter().getCount());
        // The test only waits, so reaching page 1 shows that the carousel turns on its own.
        waitUntil(() -> ads.getCurrentItem() == 1);  // the carousel moves on by itself
        // onRefresh is called directly, as a pull would call it; the spinner stays on while the
        // request is in flight and goes off when the answer comes.
        first.onRefresh();  // pulled down
        assertTrue(((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) first.getView().findViewById(R.id.theRefresh)).isRefreshing());
        waitUntil(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) first.getView().findViewById(R.id.theRefresh)).isRefreshing());
        // Idling for frames lays out the list, so getChildAt(0) returns a row.
        layout(main);
        tap(list.getChildAt(0));
        assertEquals(SERVER + "/pages/news/1.html", started(main).getStringExtra("ARG_URL"));
        first.onRefresh();  // pulled down, then the third class tapped at once: the answers come to a page now gone
        // Jumping two pages destroys the first page's view, which the assertNull proves happens
        // before the answers arrive.
        classes.setCurrentItem(2, false);
        assertNull(first.getView());
        // settled waits until no call is queued or running and the main looper is idle, so the
        // late answers have run against the destroyed page.
        settled();
        // The ads pager of the destroyed page must not start turning again.
        stays(ads);
    }

    @Test
    public void mineTabOpensOrdersAddressAndEveryEntry() {
        register("13810000003", "secret");
        MainActivity main = open(MainActivity.class);
        // The Mine tab is the last fragment.
        Fragment mine = tab(main, main.getMFragments().size() - 1, MineFragment.class);
        View indent = mine.getView().findViewById(R.id.llIndent);
        // The entries get their listeners only after the tab's data has loaded, so the test waits
        // for them.
        waitUntil(indent::hasOnClickListeners);
        tap(indent);
        assertEquals(SERVER + "/pages/orders.html", started(main).getStringExtra("ARG_URL"));
        tap(mine.getView().findViewById(R.id.llAddress));
        assertEquals(SERVER + "/pages/address.html", started(main).getStringExtra("ARG_URL"));
        // Tapping entries[i] must open screens[i].
        int[] entries = {R.id.llPersonalData, R.id.llSetUpThe, R.id.llWarning, R.id.llHelp, R.id.llHealthReport,
                R.id.llDetectionReminder};
        Class<?>[] screens = {PersonalDataActivity.class, SettingsActivity.class, HealthWarningValueActivity.class,
                FeedbackActivity.class, HealthReportActivity.class, HealthTestingReminderActivity.class};
        for (int i = 0; i < entries.length; i++) {
            tap(mine.getView().findViewById(entries[i]));
            assertEquals(screens[i].getName(), next(main));
        }
    }

    @Test
    public void mallTabLoadsMallAndCardPage() {
        register("13810000004", "secret");
        MainActivity main = open(MainActivity.class);
        // The mall tab is second from last.
        Fragment mall = tab(main, main.getMFragments().size() - 2, MallFragment.class);
        // Both mall URLs end with the user ID from the Realm config.
        String user = config().getUserID();
        WebView page = mall.getView().findViewById(R.id.mWebView);
        assertEquals("http://app.vendor.example/mall/index.html#/home/" + user, shadowOf(page).getLastLoadedUrl());
        ((Toolbar) mall.getView().findViewById(R.id.mToolbar)).getMenu().performIdentifierAction(R.id.itemMall, 0);
        assertEquals("http://app.vendor.example/mall/index.html#/card/" + user, started(main).getStringExtra("ARG_URL"));
        // an ordinary link of the mall page is left to the page to load
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://app.vendor.example/mall/index.html#/goods/1"));
    }

    @Test
    public void personalDataEditsSavesAndChangesAvatar() throws IOException {
        register("13810000005", "secret");
        MainActivity main = open(MainActivity.class);
        // Main stays open, so the test can watch its Mine tab update after the upload and the
        // save.
        MineFragment mine = (MineFragment) main.getMFragments().get(main.getMFragments().size() - 1);
        PersonalDataActivity data = open(PersonalDataActivity.class);
        // The info type turns true once the screen's data has loaded.
        waitUntil(() -> data.getApiMyInfo().getType());  // loaded
        pickPicture(data, Color.RED);
        // The Mine tab's image request changes to the uploaded picture, so the test waits for it.
        waitUntil(() -> avatarOf(mine) != null);
        String avatar = avatarOf(mine);
        // The uploaded avatar is served from the server's upload path.
        assertTrue(avatar.startsWith(SERVER + "/pages/upload/"));

        // A save with the name still empty is refused first.
        assertEquals("请输入你的姓名", toastAfter(() -> click(data, R.id.btnSave)));
        click(data, R.id.rbFemale);
        text(data, R.id.llName, "李四");
        text(data, R.id.llHeight, "160");
        // Month 0 is January, which gives the 1990-01-02 that is checked after reopening.
        date(data, R.id.llBirthDate, 1990, 0, 2);
        text(data, R.id.llWeight, "50");
        text(data, R.id.llAddress, "上海市");
        text(data, R.id.llRelativesOfThePhone, "13910000005");
        pick(data, R.id.llHealthCareType, 3);
        pick(data, R.id.llTypeOfDiabetes, 0);
        pick(data, R.id.llHasGout, 0);
        pick(data, R.id.llHasConfirmedHyperlipidemia, 0);
        // Position 1 on the hypertension list makes a diagnosis date required, so the next save is
        // refused until it is set.
        pick(data, R.id.llHasHypertension, 1);
        assertEquals("请输入高血压确诊时间", toastAfter(() -> click(data, R.id.btnSave)));
        // Month 5 is June, which gives 2020-06-01.
        date(data, R.id.llHypertension, 2020, 5, 1);
        assertEquals("保存成功", toastAfter(() -> click(data, R.id.btnSave)));
        TextView name = mine.getView().findViewById(R.id.tvUserName);
        // The save also updates the name shown on the Mine tab.
        waitUntil(() -> "李四".contentEquals(name.getText()));

        // A new screen loads its data from the server again, so the values below show what was
        // stored, not what was typed.
        PersonalDataActivity again = open(PersonalDataActivity.class);
        TextView insurance = again.findViewById(R.id.tvHealthCareType);
        waitUntil(() -> "职工医疗保险".contentEquals(insurance.getText()));  // the item picked, stored as its code 3
        assertEquals("1990-01-02", shown(again, R.id.tvBirthDate));
        assertEquals("2020-06-01", shown(again, R.id.tvHypertension));
        assertEquals(avatar, again.getApiMyInfo().getInfoJson().getSmallPic());  // the save kept the uploaded avatar
    }

    @Test
    public void settingsChangesPasswordCheckedByServerAndOpensCancellation() {
        register("13810000006", "old");
        SettingsActivity settings = open(SettingsActivity.class);
        type(settings, R.id.etOldPassword, "wrong");
        type(settings, R.id.etNewPassword, "new");
        // The server, not the screen, rejects the wrong old password.
        assertEquals("原密码错误", toastAfter(() -> click(settings, R.id.btnUpdatePassword)));
        type(settings, R.id.etOldPassword, "old");
        assertEquals("密码已修改", toastAfter(() -> click(settings, R.id.btnUpdatePassword)));
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.etUserName, "13810000006");
        type(login, R.id.etPassword, "new");
        // Logging in with the new password proves that the change was stored on the server.
        assertEquals("登录成功", toastAfter(() -> click(login, R.id.btnLogin)));
        // The Settings screen is still open, and its cancellation row opens RevokedActivity.
        click(settings, R.id.tvRevoked);
        assertEquals(RevokedActivity.class.getName(), next(settings));
    }

    @Test
    public void feedbackIsSentAndEmptyContentRefused() {
        register("13810000007", "secret");
        FeedbackActivity feedback = open(FeedbackActivity.class);
        // A submit with empty content is refused.
        assertEquals("请输入反馈内容", toastAfter(() -> click(feedback, R.id.btnSubmit)));
        type(feedback, R.id.etContacts, "13810000007");
        type(feedback, R.id.etContent, "希望增加用药提醒");
        assertEquals("提交成功,感谢你的反馈", toastAfter(() -> click(feedback, R.id.btnSubmit)));
        // The screen finishes after a successful submit.
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void webPageGetsSessionCookieAndBridgeActions() {
        register("13810000008", "secret");
        String orders = SERVER + "/pages/orders.html";
        okhttp3.HttpUrl site = okhttp3.HttpUrl.parse(SERVER + "/");
        // A cookie put in the app's OkHttp jar must reach the WebView too, next to the session
        // cookie that register left there.
        RetrofitHelper.INSTANCE.client(RuntimeEnvironment.getApplication()).cookieJar()
                .saveFromResponse(site, java.util.List.of(okhttp3.Cookie.parse(site, "city=bj; Path=/")));
        WebViewActivity web = open(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("ARG_URL", orders), WebViewActivity.class);
        WebView page = web.findViewById(R.id.webView);
        assertEquals(orders, shadowOf(page).getLastLoadedUrl());
        // CookieManager must hold both the session cookie and city=bj for the page's URL once the
        // screen has opened it.
        assertTrue(CookieManager.getInstance().getCookie(orders).contains("JSESSIONID="));
        assertTrue(CookieManager.getInstance().getCookie(orders).contains("city=bj"));
        // A volume key is not consumed by the web screen.
        assertFalse(web.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Bridge type 4 carries a URL, and the client takes over the load and opens it in a new
        // WebViewActivity.
        assertTrue(client.shouldOverrideUrlLoading(page, bridge(4, "{\"url\":\"" + SERVER + "/pages/news/2.html\"}")));
        assertEquals(SERVER + "/pages/news/2.html", started(web).getStringExtra("ARG_URL"));
        // Types 1 and 2 carry payment payloads; the test only checks that the client takes them
        // over and that the screen stays open.
        assertTrue(client.shouldOverrideUrlLoading(page, bridge(1, "{\"appid\":\"wx0\",\"partnerid\":\"1\","
                + "\"prepayid\":\"p\",\"package1\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}")));
        assertTrue(client.shouldOverrideUrlLoading(page, bridge(2, "{\"orderStr\":\"app_id=1&biz_content=x\"}")));
        assertFalse(web.isFinishing());
        // Type 3 shows the expired-session toast, finishes the screen and opens Login.
        assertEquals("登录状态已失效,请重新登录", toastAfter(() -> client.shouldOverrideUrlLoading(page, bridge(3, "{}"))));
        assertTrue(web.isFinishing());
        assertEquals(LoginActivity.class.getName(), next(web));
    }

    @Test
    public void openedNotificationOpensMainThenMessages() {
        register("13810000009", "secret");
        Application app = RuntimeEnvironment.getApplication();
        // JPush hands the opened notification to the receivers the manifest declares for it
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
                .addCategory(app.getPackageName()));
        // Idling runs the broadcast receivers, which start activities on the application.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Every started Intent is skipped until the one for Main.
        while (opened != null && !MainActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = shadowOf(app).getNextStartedActivity();
        }
        MainActivity main = open(opened, MainActivity.class);
        // Main, opened from the notification, goes on to MessageActivity.
        assertEquals(MessageActivity.class.getName(), next(main));
    }

    // --- a user's steps ---

    /** Taps the tab at this position; the fragment it shows, the only one shown, is of this class. */
    private static Fragment tab(MainActivity main, int position, Class<? extends Fragment> type) {
        // Main's own tab bar, beside the fragments (the encyclopedia has tabs of the same id inside)
        TabLayout bar = (TabLayout) ((ViewGroup) main.findViewById(R.id.flFragment).getParent()).getChildAt(1);
        // Selecting the tab swaps the shown fragment; layout then runs the frames that apply the
        // change.
        bar.getTabAt(position).select();
        layout(main);
        Fragment shown = null;
        // Exactly one fragment in getMFragments may be visible: a second visible one fails the
        // assertNull.
        for (Fragment f : main.getMFragments()) {
            if (!f.isHidden()) {
                assertNull(shown);
                shown = f;
            }
        }
        assertEquals(type, shown.getClass());
        return shown;
    }

    /** Runs the main looper on for a few frames, so that lists and pagers lay out their rows. */
    private static void layout(Activity activity) {
        // idleFor moves the looper's clock 100 ms ahead and runs what is posted in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The carousel stays on its page for longer than its 5-second turn. */
    private static void stays(ViewPager ads) {
        int shown = ads.getCurrentItem();
        try {
            // A real sleep rather than the looper's clock: 5500 ms spans one 5000 ms turn with
            // half a second to spare, and the idle afterwards runs any page change posted in the
            // meantime.
            Thread.sleep(5500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ads.getCurrentItem());
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String bridge(int type, String data) {
        try {
            return "hybridge://" + URLEncoder.encode("{\"bType\":" + type + ",\"data\":" + data + "}", "UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The url of the avatar the Mine tab last asked Glide for. */
    private static String avatarOf(MineFragment mine) {
        // Glide keeps its request on the view under this tag; the request's model field holds what
        // it was asked to load, and null means nothing has been requested yet.
        Object request = mine.getView().findViewById(R.id.ivHeadPortrait).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        return request == null ? null : String.valueOf(field(request, "model"));
    }

    private static Object field(Object target, String name) {
        try {
            // getDeclaredField only looks at the object's own class, not its superclasses.
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The avatar row: a picture of the phone's gallery picked in Album and uploaded. */
    private static void pickPicture(PersonalDataActivity data, int color) throws IOException {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 2 by 2 bitmap in one color, written to the cache directory as PNG.
            Bitmap.createBitmap(new int[]{color, color, color, color}, 2, 2, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set before the provider is registered, because query reads this static field.
        Gallery.picture = picture;
        // Registers Gallery under the MediaStore authority, so the media queries Album makes are
        // answered by it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // The permissions are granted up front, so Album shows its grid without asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        click(data, R.id.llHeadPortrait);
        AlbumActivity album = open(started(data), AlbumActivity.class);
        RecyclerView grid = first(album.getWindow().getDecorView(), RecyclerView.class);
        // Two items means the camera tile plus the one picture; layout runs on each pass so that
        // the grid's rows exist.
        waitUntil(() -> {
            layout(album);
            return grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2 && grid.getChildCount() == 2;
        });
        tap(grid.getChildAt(1));  // after the camera tile
        // Album finishes after the pick, handing the picture back to the screen, which uploads it.
        waitUntil(album::isFinishing);
    }

    /** The phone's media store holding one picture, as Album reads it. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because the provider instance is created by Robolectric, not by the test.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the columns asked for; a URI that is not for images gets an
            // empty one.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.toString().contains("images")) return cursor;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Fills the columns Album reads with the picture's path, type, size and bucket;
                // every other column gets 0.
                switch (projection[i]) {
                    case MediaStore.MediaColumns.DATA: row[i] = picture.getPath(); break;
                    case MediaStore.MediaColumns.MIME_TYPE: row[i] = "image/png"; break;
                    case MediaStore.MediaColumns.SIZE: row[i] = picture.length(); break;
                    case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[i] = "Camera"; break;
                    default: row[i] = 0;
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

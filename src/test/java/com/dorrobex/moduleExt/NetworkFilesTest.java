/*
 * Each test starts the HTTP servers on localhost and builds a fresh activity and module. It then
 * calls one jsmethod_ through a Recorder and polls the main looper until enough success or error
 * callbacks have arrived. The servers are started before every test but stopped only once, after
 * the class, except where a test stops them itself to force a failure; the next test's setUp calls
 * Servers.start again. Upload files hold seeded random bytes in a temporary folder, so the copies
 * the servers store can be compared byte for byte.
 */
package com.dorrobex.moduleExt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebSettings;

import com.sdk.samples.Recorder;
import com.sdk.samples.Utils;
import com.sdk.samples.WorkingActivity;
import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import net.brironix.utils.WEBUtils;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standins.QiniuServer;
import standins.Servers;

/** ajax, uploadAssetImage, uploadVideoToQiniu, readFile and recordVideo against the server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NetworkFilesTest {
    /**
     * Base address for the /echo, /missing and /text endpoints and for the uploads.
     */
    private static final String API = "http://localhost:8090";
    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so files made by file()
     * never carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WorkingActivity activity;
    private UZModuleExt module;

    @AfterClass
    public static void stopServers() {
        // Runs once after all tests, so servers started by each setUp stay up for the whole class
        // unless a test stops them.
        Servers.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Called before every test, so a test that stopped the servers does not leave the next one
        // without them.
        Servers.start();
        activity = Robolectric.buildActivity(WorkingActivity.class).setup().get();
        module = new UZModuleExt(new UZWebView(activity));
    }

    /** Runs the main looper until done, or 5 s passed. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of idle plus a 10 ms sleep give the roughly 5 s limit. Callbacks posted to
        // the main looper from background threads only run when it is idled, so sleeping alone
        // would never deliver them. On timeout it returns quietly and leaves the caller's
        // assertion to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static Recorder await(Recorder page, int n) throws InterruptedException {
        // Successes and errors are counted together, so with n = 1 it returns on whichever kind of
        // callback comes first.
        until(() -> page.successes.size() + page.errors.size() >= n);
        return page;
    }

    private Recorder ajax(String params) throws Exception {
        Recorder page = new Recorder();
        module.jsmethod_ajax(page.call(activity, params));
        return await(page, 1);
    }

    private File file(int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the content depend only on the size, so for example
        // every 30-byte file in a run holds the same bytes.
        new Random(size).nextBytes(data);
        File file = tmp.newFile();
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void ajaxGetSendsTheParamsAsQueryWithTheAppsUserAgent() throws Exception {
        // Params are form-encoded, so the space in '1 2' becomes '+'. The /echo reply carries back
        // the method, query and user agent it received. The expected user agent is the WebView
        // default with /1.0.0 appended.
        JSONObject got = ajax("{'method':'get','url':'" + API + "/echo','params':{'a':'1 2','b':'x'}}").successes.get(0);
        assertEquals("GET", got.getString("method"));
        assertEquals("a=1+2&b=x", got.getString("query"));
        assertEquals(WebSettings.getDefaultUserAgent(activity) + "/1.0.0", got.getString("userAgent"));

        // With an uppercase GET and a URL that already has a query, the params are appended after
        // it with '&' rather than replacing it: z=1, then a=1.
        got = ajax("{'method':'GET','url':'" + API + "/echo?z=1','params':{'a':'1'}}").successes.get(0);
        assertEquals("z=1&a=1", got.getString("query"));
    }

    @Test
    public void ajaxPostSendsTheParamsAsForm() throws Exception {
        // For POST the same encoding goes into the body instead of the query.
        JSONObject got = ajax("{'method':'post','url':'" + API + "/echo','params':{'a':'1 2','b':'x'}}").successes.get(0);
        assertEquals("POST", got.getString("method"));
        assertEquals("a=1+2&b=x", got.getString("body"));
        assertTrue(got.getString("userAgent").endsWith("/1.0.0"));
    }

    @Test
    public void ajaxErrsOnStatusBodyAndConnectionAndIgnoresOtherMethods() throws Exception {
        // Both methods share three failure paths. A 404 reports its status code with one message.
        // A body that is not JSON reports status 0 with another message. An unreachable port on
        // localhost also reports status 0.
        for (String method : new String[]{"get", "post"}) {
            JSONObject err = ajax("{'method':'" + method + "','url':'" + API + "/missing'}").errors.get(0);
            assertEquals(404, err.getInt("statusCode"));
            assertEquals("请求错误", err.getString("msg"));
            err = ajax("{'method':'" + method + "','url':'" + API + "/text'}").errors.get(0);
            assertEquals(0, err.getInt("statusCode"));
            assertEquals("解析错误", err.getString("msg"));
            err = ajax("{'method':'" + method + "','url':'http://localhost:1/echo'}").errors.get(0);
            assertEquals(0, err.getInt("statusCode"));
        }
        // A method other than get or post must produce no callback at all. With nothing to wait
        // for, the test sleeps a fixed 300 ms and idles once before checking that both lists are
        // empty.
        Recorder page = new Recorder();
        module.jsmethod_ajax(page.call(activity, "{'method':'put','url':'" + API + "/echo'}"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, page.successes.size() + page.errors.size());
    }

    @Test
    public void uploadAssetImageSendsTheFileInChunksAndCallsBackTheAddress() throws Exception {
        File photo = file(250000);
        Recorder page = new Recorder();
        module.jsmethod_uploadAssetImage(page.call(activity, "{'path':'" + photo + "'}"));

        // The server stores the upload under the file's MD5 as 1.jpg. The success result is a JSON
        // string whose Url points there, so the test rebuilds that path and compares the stored
        // bytes with the original.
        String md5 = Utils.md5(Files.readAllBytes(photo.toPath()));
        JSONObject answer = new JSONObject(await(page, 1).successes.get(0).getString("result"));
        assertEquals(0, answer.getInt("ResponseCode"));
        assertEquals("http://upload.example/upload/files/" + md5 + "/1.jpg", answer.getString("Url"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(Servers.DIR, "upload/" + md5 + "/1.jpg").toPath()));
    }

    @Test
    public void uploadsErrWhenTheServerFailsThem() throws Exception {
        Recorder image = new Recorder(); // restUpload.aspx is not served
        // Calls WEBUtils.uploadImage directly with a short literal payload; the unserved
        // endpoint's 404 comes back as statusCode on the error.
        WEBUtils.uploadImage(image.call(activity, "{}"), "aGk=", "", "app", "session");
        assertEquals(404, await(image, 1).errors.get(0).getInt("statusCode"));

        // With the servers stopped, the asset upload errs with a msg field rather than a status
        // code.
        Servers.stop();
        Recorder page = new Recorder();
        module.jsmethod_uploadAssetImage(page.call(activity, "{'path':'" + file(1000) + "'}"));
        assertEquals("上传失败", await(page, 1).errors.get(0).getString("msg"));
    }

    @Test
    public void uploadVideoToQiniuStoresTheVideoWithProgressAndCallsBackKeyAndHash() throws Exception {
        // The expiry is given in Unix seconds, one hour from now.
        String token = QiniuServer.token("videos", System.currentTimeMillis() / 1000 + 3600);
        for (int size : new int[] {60000, 5000000}) { // a form upload; over 2 MB, the block upload
            File video = file(size);
            Recorder page = new Recorder();
            module.jsmethod_uploadVideoToQiniu(page.call(activity, "{'path':'" + video + "','token':'" + token + "','key':'t/" + size + ".mp4','needProgress':1}"));

            // Progress reports also arrive as successes, so the upload has finished only when the
            // newest success has a key field; waiting for a count of one would stop at the first
            // progress report.
            until(() -> !page.successes.isEmpty() && page.successes.get(page.successes.size() - 1).has("key"));
            JSONObject last = page.successes.get(page.successes.size() - 1);
            assertEquals("t/" + size + ".mp4", last.getString("key"));
            // Progress must never decrease. The loop stops before the last entry because that one
            // holds the key and hash, not progress.
            for (int i = 1; i < page.successes.size() - 1; i++) {
                assertTrue(page.successes.get(i).getDouble("progress") >= page.successes.get(i - 1).getDouble("progress"));
            }
            // The report just before the final result must be exactly 1.0, so a finished upload
            // always reports full progress first.
            assertEquals(1.0, page.successes.get(page.successes.size() - 2).getDouble("progress"), 0);
            // The server stores the object under qiniu/videos/ followed by the key given in the
            // params.
            byte[] stored = Files.readAllBytes(new File(Servers.DIR, "qiniu/videos/t/" + size + ".mp4").toPath());
            assertArrayEquals(Files.readAllBytes(video.toPath()), stored);
            assertTrue(last.getString("hash").length() > 0);
        }
    }

    @Test
    public void uploadVideoToQiniuErrsWithTheServersMessage() throws Exception {
        // Putting an x in front of the access key part of an otherwise valid token is enough for
        // the server to reject it on both upload paths.
        String forged = QiniuServer.token("videos", 4102444800L).replace("standin-ak:", "standin-ak:x");
        for (int size : new int[] {100, 3000000}) { // the form upload's check and the block upload's
            Recorder page = new Recorder();
            module.jsmethod_uploadVideoToQiniu(page.call(activity, "{'path':'" + file(size) + "','token':'" + forged + "','key':'x'}"));
            // This error uses a capitalized Msg that carries the server's own text after the
            // failure prefix. No success, not even a progress report, may be sent.
            assertEquals("上传失败：bad token", await(page, 1).errors.get(0).getString("Msg"));
            assertEquals(0, page.successes.size());
        }
    }

    @Test
    public void readFileGivesBase64OnlyForThatTypeAndAnExistingFile() throws Exception {
        File file = file(30);
        Recorder page = new Recorder();
        // The three calls share one Recorder and are not awaited, so the successes are read by
        // index in call order: base64, text, then base64 for a path that does not exist.
        module.jsmethod_readFile(page.call(activity, "{'path':'" + file + "','type':'base64'}"));
        module.jsmethod_readFile(page.call(activity, "{'path':'" + file + "','type':'text'}"));
        module.jsmethod_readFile(page.call(activity, "{'path':'" + file + ".none','type':'base64'}"));

        assertArrayEquals(Files.readAllBytes(file.toPath()), Base64.decode(page.successes.get(0).getString("result"), Base64.DEFAULT));
        // The time cost is a string ending in a unit suffix, not a number.
        assertTrue(page.successes.get(0).getString("timecost").endsWith("毫秒"));
        // Only the base64 type on an existing file yields content. The text type and the missing
        // file still call back success, with an empty result.
        assertEquals("", page.successes.get(1).getString("result"));
        assertEquals("", page.successes.get(2).getString("result"));
    }

    @Test
    public void recordVideoCallsBackThePathAndDurationOfTheCapture() throws Exception {
        // The metadata retriever reports a duration of 12345 for that path, and the provider below
        // answers any query with the same path. Both the file Uri and the content Uri must
        // therefore resolve to /sdcard/v.mp4 with that duration.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/v.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "12345");
        Robolectric.setupContentProvider(Media.class, "media.test");
        for (String uri : new String[]{"file:///sdcard/v.mp4", "content://media.test/video/1"}) {
            Recorder page = new Recorder();
            module.jsmethod_recordVideo(page.call(activity, "{}"));
            // recordVideo starts the capture intent for a result. Feeding back RESULT_OK with the
            // Uri runs the module's result handling before the next line, so no waiting is needed.
            Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
            shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));

            JSONObject got = page.successes.get(0);
            assertEquals("/sdcard/v.mp4", got.getString("data"));
            // No base64 data is produced for the video, only its path and duration.
            assertEquals("", got.getString("base64Data"));
            assertEquals(12345, got.getLong("duration"));
        }
    }

    /** The media store: a content Uri whose _data column is the video's path. */
    public static class Media extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row holding the path, whatever the Uri, selection or order. The row has
            // a single value, so the projection must name exactly one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/v.mp4"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded successfully.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Only query is exercised here; the other operations return null or zero.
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

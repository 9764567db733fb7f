/*
 * Starts MainActivity and calls its plugin as the web page does. start() and the shadow below stand in
 * for a device's WebView parts that Robolectric lacks.
 */
package app.solveria.utility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
 /**
  * JUnit creates a new test instance for each test method, so every test starts its own activity,
  * bridge and files directories, and the calls counter restarts at zero.
  */
 private final MainActivity activity = start();
 private final WebView webView = activity.getBridge().getWebView();
 /**
  * Each posted call takes the next value as its callbackId, and answer() checks that the reply
  * carries the same value.
  */
 private int calls;

 /**
  * The WebView package and version are set before buildActivity, because setup() runs the
  * activity's creation, where the bridge and its WebView are built.
  */
 private static MainActivity start() {
  PackageInfo webView = new PackageInfo();
  webView.packageName = "com.google.android.webview";
  webView.versionName = "120.0";
  ShadowWebView.setCurrentWebViewPackage(webView);
  return Robolectric.buildActivity(MainActivity.class).setup().get();
 }

 @Test
 public void startsTheBridgeWithBothPlugins() {
  assertNotNull(activity.getBridge().getPlugin("SolveriaExport"));
  assertNotNull(activity.getBridge().getPlugin("SolveriaUpdate"));
  assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
 }

 @Test
 public void exportsTheStagedBytes() throws Exception {
  File target = new File(activity.getFilesDir(), "a.txt");
  // The picker result points at a file inside the app's files directory, so the plugin writes all
  // 11 staged bytes there.
  assertEquals("{\"bytes\":11,\"cancelled\":false}", save(Activity.RESULT_OK, Uri.fromFile(target)));
  assertEquals("hello world", Files.readString(target.toPath()));
 }

 @Test
 public void cancelWritesNothing() throws Exception {
  assertEquals("{\"cancelled\":true}", save(Activity.RESULT_CANCELED, null));
  // The files directory stays empty, which also shows that staging writes elsewhere (the cache
  // directory).
  assertEquals(0, activity.getFilesDir().list().length);
 }

 @Test
 public void discardDeletesTheStagedFile() throws Exception {
  String id = stage();
  // Staged data lives in the cache directory under the prefix plus the id returned by beginV3.
  File staged = new File(activity.getCacheDir(), "solveria-v3-" + id);
  assertTrue(staged.isFile());
  assertTrue(call("discardV3", "{id:'" + id + "'}").getBool("success"));
  assertFalse(staged.exists());
  // A second discard of an already deleted file still reports success.
  assertTrue(call("discardV3", "{id:'" + id + "'}").getBool("success"));
 }

 @Test
 public void rejectsBadIdsChunksAndSizes() throws Exception {
  // A path-like id is rejected before anything is staged.
  assertEquals("RC4 transfer: Invalid ID", error("appendV3", "{id:'../files/x',data:'aGk='}"));
  String id = stage();
  assertEquals("RC4 transfer: Missing chunk", error("appendV3", "{id:'" + id + "',data:''}"));
  String unknown = "{id:'00000000-0000-0000-0000-000000000000',data:'aGk='}";
  assertEquals("RC4 transfer: Missing chunk", error("appendV3", unknown));
  String size = error("saveV3", "{id:'" + id + "',size:'12',name:'a.txt',mime:'text/plain'}");
  // startsWith is used because the message may continue after the two sizes; the declared 12
  // differs from the 11 bytes staged.
  assertTrue(size.startsWith("RC4 picker: Invalid staged data: expected=12, actual=11"));
  // After a size mismatch, no picker was started.
  assertNull(shadowOf(activity).getNextStartedActivityForResult());
 }

 private String stage() throws Exception {
  String id = call("beginV3", "{}").getJSObject("data").getString("id");
  // The staged count comes back as a string and is a running total, 6 after the first chunk and 11
  // after the second.
  assertEquals("6", call("appendV3", "{id:'" + id + "',data:'aGVsbG8g'}").getJSObject("data").get("staged"));
  assertEquals("11", call("appendV3", "{id:'" + id + "',data:'d29ybGQ='}").getJSObject("data").get("staged"));
  return id;
 }

 private String save(int resultCode, Uri picked) throws Exception {
  // post is used instead of call because saveV3 answers only after the picker returns; idle() lets
  // the plugin run far enough to start the picker.
  post("saveV3", "{id:'" + stage() + "',size:'11',name:'a.txt',mime:'text/plain'}");
  idle();
  Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
  assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
  assertEquals("text/plain", picker.getType());
  assertEquals("a.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
  // For the cancel case the result Intent carries a null Uri.
  shadowOf(activity).receiveResult(picker, resultCode, new Intent().setData(picked));
  return answer().getJSObject("data").toString();
 }

 // Posts a call as Capacitor's JavaScript does.
 private void post(String method, String options) throws Exception {
  ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
      .postMessage(new JSObject().put("callbackId", "" + ++calls).put("pluginId", "SolveriaExport")
          .put("methodName", method).put("options", new JSObject(options)).toString());
 }

 private JSObject answer() throws Exception {
  idle();
  String js = shadowOf(webView).getLastEvaluatedJavascript();
  // The reply's JSON is the text between the first '(' and the last ')' of the evaluated script.
  JSObject answer = new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  // A mismatch here means the script came from an earlier call, not the one just posted.
  assertEquals(calls, answer.getInt("callbackId"));
  return answer;
 }

 private JSObject call(String method, String options) throws Exception {
  post(method, options);
  return answer();
 }

 private String error(String method, String options) throws Exception {
  return call(method, options).getJSObject("error").getString("message");
 }

 // Plugins run on the bridge's own thread and answer through the main looper.
 private static void idle() {
  // Loopers are drained before the main looper, so work done on the bridge thread has posted its
  // reply to the main looper by the time that looper runs.
  ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle());
  ShadowLooper.idleMainLooper();
 }

 @Implements(ServiceWorkerController.class)
 public static class ShadowServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
   // The controller returns null settings and ignores the service-worker client.
   return new ServiceWorkerController() {
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
     return null;
    }

    public void setServiceWorkerClient(ServiceWorkerClient client) {}
   };
  }
 }
}

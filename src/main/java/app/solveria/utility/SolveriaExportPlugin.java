/*
 * Stages a file that JavaScript sends in Base64 chunks in the app cache, then writes it to a place
 * the user picks in the system document picker. Calls must run in order: beginV3 hands out an id,
 * appendV3 grows that file, saveV3 checks its size and opens the picker, and saveResultV3 copies
 * the bytes. discardV3 deletes the staged file, which the save path leaves in place.
 */
package app.solveria.utility;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

@CapacitorPlugin(name = "SolveriaExport")
public class SolveriaExportPlugin extends Plugin {

 /**
  * Every method resolves its id through here, so a bad or missing id fails before any file access
  * and is rejected by the caller's catch.
  */
 private File tempFile(String id) throws IOException {
  /* A UUID is the only file component the plugin accepts from JavaScript.
     String.matches is anchored in Java, so "$" cannot be used to approve a
     newline-terminated path segment. */
  if (id == null || !id.matches("[a-f0-9-]{36}")) throw new IOException("Invalid ID");
  return new File(getContext().getCacheDir(), "solveria-v3-" + id);
 }

 @PluginMethod
 public void beginV3(PluginCall call) {
  try {
   String id = UUID.randomUUID().toString();
   // createNewFile returns false if the name already exists, so a fresh id always starts from an
   // empty file.
   if (!tempFile(id).createNewFile()) throw new IOException("Cannot create file");
   JSObject ret = new JSObject();
   ret.put("id", id);
   call.resolve(ret);
  } catch (Exception e) {
   call.reject("RC4 prepare: " + e.getMessage(), e);
  }
 }

 @PluginMethod
 public void appendV3(PluginCall call) {
  try {
   File out = tempFile(call.getString("id"));
   String data = call.getString("data");
   // isFile fails unless beginV3 created this id, so chunks cannot create a staged file.
   if (!out.isFile() || data == null || data.isEmpty()) throw new IOException("Missing chunk");
   // Append mode makes chunk order matter, and the returned length is the running total, sent as a
   // string.
   try (FileOutputStream output = new FileOutputStream(out, true)) {
    output.write(Base64.decode(data, Base64.DEFAULT));
   }
   JSObject ret = new JSObject();
   ret.put("staged", Long.toString(out.length()));
   call.resolve(ret);
  } catch (Exception e) {
   call.reject("RC4 transfer: " + e.getMessage(), e);
  }
 }

 @PluginMethod
 public void discardV3(PluginCall call) {
  try {
   // The result of delete is ignored, so discarding a missing file still resolves.
   tempFile(call.getString("id")).delete();
   call.resolve();
  } catch (Exception e) {
   call.reject("RC4 cleanup", e);
  }
 }

 @PluginMethod
 public void saveV3(PluginCall call) {
  try {
   File in = tempFile(call.getString("id"));
   // A missing size defaults to -1 and fails the check below, and a non-numeric size is rejected.
   long expected = Long.parseLong(call.getString("size", "-1"));
   String name = call.getString("name"), mimeType = call.getString("mime");
   if (name == null || mimeType == null || expected <= 0 || in.length() != expected)
    throw new IOException(
        "Invalid staged data: expected=" + expected
            + ", actual=" + in.length()
            + ", name=" + (name != null)
            + ", mime=" + (mimeType != null));
   Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
   intent.addCategory(Intent.CATEGORY_OPENABLE);
   intent.setType(mimeType);
   intent.putExtra(Intent.EXTRA_TITLE, name);
   // saveResultV3 reads the held call's id and size options again.
   startActivityForResult(call, intent, "saveResultV3");
  } catch (Exception e) {
   call.reject("RC4 picker: " + e.getMessage(), e);
  }
 }

 @ActivityCallback
 private void saveResultV3(PluginCall call, ActivityResult result) {
  if (call == null) return;
  JSObject ret = new JSObject();
  // Backing out of the picker resolves with cancelled true rather than rejecting.
  if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null ||
      result.getData().getData() == null) {
   ret.put("cancelled", true);
   call.resolve(ret);
   return;
  }
  try {
   File input = tempFile(call.getString("id"));
   long written = 0;
   try (FileInputStream source = new FileInputStream(input);
        OutputStream target = getContext().getContentResolver()
             .openOutputStream(result.getData().getData(), "w")) {
    if (target == null) throw new IOException("Cannot open destination");
    byte[] buffer = new byte[64 * 1024];
    int read;
    while ((read = source.read(buffer)) != -1) {
     target.write(buffer, 0, read);
     written += read;
    }
    target.flush();
   }
   // Both the file's current length and the size option must match, so a file changed since saveV3
   // is reported even though its bytes were already written.
   if (written != input.length() || written != Long.parseLong(call.getString("size", "-1")))
    throw new IOException("Byte count mismatch");
   ret.put("bytes", written);
   ret.put("cancelled", false);
   call.resolve(ret);
  } catch (Exception e) {
   call.reject("RC4 write: " + e.getMessage(), e);
  }
 }
}

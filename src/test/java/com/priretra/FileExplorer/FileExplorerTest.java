/*
 * Runs the FileExplorer plugin inside the example app under Robolectric and drives it through the
 * native bridge that cordova.js uses. Each test sends an action with exec. Where the plugin starts
 * a picker or asks for permissions, the test feeds the activity a result, then reads the reply
 * that answer() polls from the bridge's queue. Replies use Cordova's encoding: S or F for success
 * or failure, a keep-callback digit, the status (1 OK, 7 invalid action, 9 error), then the
 * callback id and the payload. Documents are files under the app's files folder, reached through
 * storage.documents URIs.
 */
package com.priretra.FileExplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.priretra.example.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The plugin's jobs, called as cordova.js calls them: through the example app's bridge. */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {
    /**
     * Both storage permissions, in the order the plugin must request them, since askForPermissions
     * compares the arrays element by element.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Content of every test document: 10 UTF-8 bytes, so a picked document's SIZE is 10 and each
     * copy or download must read back exactly these bytes.
     */
    private static final byte[] BYTES = "hola mundo".getBytes(StandardCharsets.UTF_8);
    private MainActivity activity;
    private ExposedJsApi bridge;
    private int secret;
    /**
     * Counter behind callback ids; the first exec in a test uses cb1.
     */
    private int calls;
    /** The answer that exec returned, not yet read. */
    private String pending;

    @Before
    public void startApp() throws Exception {
        // setup() runs create, start and resume, so the web view and its bridge exist before any
        // test calls them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // Replays the gap_init prompt the page sends at start; the handler answers with the
        // numeric bridge secret that every bridge call must pass.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        // Makes .txt and text/plain map to each other in MIME lookups during the test.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    }

    /** Calls an action as cordova.exec does; returns its id. */
    private String exec(String action, String args) throws Exception {
        String id = "cb" + ++calls;
        // exec returns messages already queued for JavaScript, so a reply sent during the call
        // lands in pending at once.
        pending = bridge.exec(secret, "FileExplorer", action, id, args);
        return id;
    }

    /** The next answer to JavaScript, without its length prefix, e.g. "S01 cb1 {...}"; waits for one sent later. */
    private String answer() throws Exception {
        // Polls at most 500 times with 10 ms sleeps, about 5 seconds, for a reply sent after exec
        // returned; yields null if none comes.
        for (int i = 0; pending == null && i < 500; i++) {
            Thread.sleep(10);
            pending = bridge.retrieveJsMessages(secret, false);
        }
        String message = pending;
        // Cleared so the next call polls for a new message instead of returning this one again.
        pending = null;
        // Only the first space is cut, which ends the length prefix; spaces inside the payload
        // stay.
        return message == null ? null : message.substring(message.indexOf(' ') + 1);
    }

    private static JSONObject json(String answer) throws Exception {
        return new JSONObject(answer.substring(answer.indexOf('{')));
    }

    private ShadowActivity.IntentForResult picker() {
        // Each call takes the next activity started for result: a chooser whose EXTRA_INTENT holds
        // the real pick intent, and results must be delivered to the chooser intent.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void registerFilePicker() {
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "picker";
        picker.activityInfo.name = "picker.Pick";
        // Lets the plugin find a file picker for openable content of any type; without it open
        // replies CODE 10.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), picker);
    }

    private File document(String path) throws Exception {
        File file = new File(activity.getFilesDir(), path);
        // Parent folders come first because Files.write fails on a missing folder; the path
        // relative to the files folder is the document id used in the URIs.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BYTES);
        return file;
    }

    @Test
    public void verificarPermisosAnswersAtOnceWhenGranted() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        String id = exec("verificarPermisos", "[]");
        assertEquals("S01 " + id + " {\"CODE\":0,\"MSG\":\"Permisos obtenidos.\"}", answer());
    }

    /** Calls verificarPermisos without the permissions; checks that it asks for both and answers the result. */
    private String askForPermissions(boolean grant) throws Exception {
        String id = exec("verificarPermisos", "[]");
        // No reply yet: with permissions missing, the plugin waits for the request's result.
        assertNull(pending);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        }
        // Codes 0 and -1 are PackageManager's granted and denied values, one per requested
        // permission.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, grant ? new int[] {0, 0} : new int[] {-1, -1});
        return id;
    }

    @Test
    public void verificarPermisosAnswersTheGrant() throws Exception {
        String id = askForPermissions(true);
        assertEquals("S01 " + id + " {\"CODE\":0,\"MSG\":\"Permisos obtenidos.\"}", answer());
    }

    @Test
    public void verificarPermisosAnswersTheDenialWithTheMissingCount() throws Exception {
        String id = askForPermissions(false);
        // Both permissions denied, hence the missing count 2.
        assertEquals("F09 " + id + " {\"CODE\":100,\"MSG\":\"Permisos no obtenidos: 2\"}", answer());
    }

    @Test
    public void anUnknownActionFailsAsInvalid() throws Exception {
        String id = exec("borrar", "[]");
        // The leading s in the payload marks a string message under status 7.
        assertEquals("F07 " + id + " sInvalid action", answer());
    }

    @Test
    public void openCopiesThePickedDocumentIntoTheCache() throws Exception {
        registerFilePicker();
        document("docs/notas.txt");
        // The argument array holds one array of MIME types, which becomes EXTRA_MIME_TYPES on the
        // pick intent.
        String id = exec("open", "[[\"text/plain\"]]");
        ShadowActivity.IntentForResult chooser = picker();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertArrayEquals(new String[] {"text/plain"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Answers as if the user picked docs/notas.txt, the file written above.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri("storage.documents", "docs/notas.txt")));

        String answer = answer();
        assertEquals("S01 " + id, answer.substring(0, answer.indexOf('{') - 1));
        JSONObject result = json(answer);
        assertEquals(0, result.getInt("CODE"));
        assertEquals("notas.txt", result.getString("NAME"));
        assertEquals("txt", result.getString("EXTENSION"));
        assertEquals(BYTES.length, result.getLong("SIZE"));
        File copy = new File(result.getString("FILE_URL"));
        // The copy goes into fileexplorer in the external cache under the picked name; FILE_URL is
        // its plain path.
        assertEquals(new File(activity.getExternalCacheDir(), "fileexplorer/notas.txt"), copy);
        assertArrayEquals(BYTES, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void openAnswersWithoutPickerAndOnCancel() throws Exception {
        String id = exec("open", "[[]]");
        assertEquals("F09 " + id + " {\"CODE\":10,\"MSG\":\"No se encontro un visor de archivos.\"}", answer());

        registerFilePicker();
        id = exec("open", "[[]]");
        ShadowActivity.IntentForResult chooser = picker();
        // An empty type list adds no EXTRA_MIME_TYPES extra.
        assertFalse(((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).hasExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals("F09 " + id + " {\"CODE\":12,\"MSG\":\"No se selecciono un archivo.\"}", answer());

        id = exec("open", "[[]]");
        // RESULT_OK without a data URI answers CODE 13.
        shadowOf(activity).receiveResult(picker().intent, Activity.RESULT_OK, new Intent());
        assertEquals("F09 " + id + " {\"CODE\":13,\"MSG\":\"Error no se encontro un archivo.\"}", answer());

        id = exec("open", "[[]]");
        // A document id with no file behind it answers CODE 14.
        shadowOf(activity).receiveResult(picker().intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri("storage.documents", "docs/no.txt")));
        assertEquals("F09 " + id + " {\"CODE\":14,\"MSG\":\"No se logro leer el archivo.\"}", answer());

        // The copy can't be written: a folder stands at its path in the cache
        document("docs/roto.txt");
        new File(activity.getExternalCacheDir(), "fileexplorer/roto.txt/copia").mkdirs();
        id = exec("open", "[[]]");
        shadowOf(activity).receiveResult(picker().intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri("storage.documents", "docs/roto.txt")));
        // The source file exists and reads fine, so this CODE 14 comes from writing the copy
        // alone.
        assertEquals("F09 " + id + " {\"CODE\":14,\"MSG\":\"No se logro leer el archivo.\"}", answer());

        // An empty argument array fails with CODE 1.
        id = exec("open", "[]");
        assertEquals(1, json(answer()).getInt("CODE"));
    }

    @Test
    public void downloadSavesTheFileIntoThePickedFolder() throws Exception {
        File local = document("cache/informe.txt");
        // The target folder must exist, since the document is created inside it.
        new File(activity.getFilesDir(), "Descargas").mkdirs();
        Intent tree = new Intent().setData(DocumentsContract.buildTreeDocumentUri("storage.documents", "Descargas"));
        String id = exec("download", "[\"" + Uri.fromFile(local) + "\"]");
        ShadowActivity.IntentForResult chooser = picker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, tree);

        assertEquals("S01 " + id + " {\"CODE\":0,\"MSG\":\"Exito\"}", answer());
        assertArrayEquals(BYTES, Files.readAllBytes(new File(activity.getFilesDir(), "Descargas/informe.txt").toPath()));
        // The local file is gone after success, so download moves rather than copies.
        assertFalse(local.exists());

        // A name without extension
        local = document("cache/LEEME");
        // A name without extension is saved unchanged as LEEME.
        id = exec("download", "[\"" + local.getPath() + "\"]");
        shadowOf(activity).receiveResult(picker().intent, Activity.RESULT_OK, tree);
        assertEquals("S01 " + id + " {\"CODE\":0,\"MSG\":\"Exito\"}", answer());
        assertArrayEquals(BYTES, Files.readAllBytes(new File(activity.getFilesDir(), "Descargas/LEEME").toPath()));
    }

    @Test
    public void downloadAnswersEmptyPathMissingFileAndCancelOnItsOwnCallback() throws Exception {
        Intent tree = new Intent().setData(DocumentsContract.buildTreeDocumentUri("storage.documents", "Descargas"));
        // Even with an empty path the folder picker appears; CODE 15 arrives only after a folder
        // is picked.
        String id = exec("download", "[\"\"]");
        shadowOf(activity).receiveResult(picker().intent, Activity.RESULT_OK, tree);
        assertEquals("F09 " + id + " {\"CODE\":15,\"MSG\":\"La ruta no existe.\"}", answer());

        String missing = new File(activity.getCacheDir(), "no.txt").getPath();
        id = exec("download", "[\"" + missing + "\"]");
        shadowOf(activity).receiveResult(picker().intent, Activity.RESULT_OK, tree);
        // The reply echoes the path under URL; the JSON writer escapes each slash as \/, hence the
        // replace.
        assertEquals("F09 " + id + " {\"CODE\":16,\"MSG\":\"Archivo no encontrado.\",\"URL\":\"" + missing.replace("/", "\\/") + "\"}", answer());

        // An open call already answered must not receive the later cancel: the CODE 12 reply
        // carries the download's id.
        exec("open", "[[]]");
        answer();
        id = exec("download", "[\"" + missing + "\"]");
        shadowOf(activity).receiveResult(picker().intent, Activity.RESULT_CANCELED, null);
        assertEquals("F09 " + id + " {\"CODE\":12,\"MSG\":\"No se selecciono un archivo.\"}", answer());
    }

    @Test
    public void libMensajesSendsErrorsToTheHostsCallbacks() throws Exception {
        // CordovaActivity's web view field, read by reflection to build callback contexts whose
        // messages reach the queue answer() polls.
        CordovaWebView webView = ReflectionHelpers.getField(activity, "appView");
        LibMensajes mensajes = new LibMensajes();
        mensajes.callbackMensajeError(13, new CallbackContext("m1", webView));
        assertEquals("F09 m1 {\"CODE\":13,\"MSG\":\"Error no se encontro un archivo.\"}", answer());
        mensajes.callbackMensajeError(7, new CallbackContext("m2", webView));
        // A code with no known message falls back to Error desconocido plus the code.
        assertEquals("F09 m2 {\"CODE\":7,\"MSG\":\"Error desconocido: 7\"}", answer());
        mensajes.callbackContextGlobalMsgError(16, new CallbackContext("m3", webView));
        // This variant keeps the callback, shown by the 1 in F19.
        assertEquals("F19 m3 {\"CODE\":16,\"MSG\":\"Archivo no encontrado.\"}", answer());
    }
}

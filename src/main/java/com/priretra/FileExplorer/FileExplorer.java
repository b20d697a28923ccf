/*
 * Cordova plugin that lets JavaScript pick a file and copy it into app storage, copy a local file
 * into a folder the user picks, and check storage permissions. execute() maps "open" to a content
 * picker with request code 1, "download" to a folder-tree picker with request code 2, and
 * "verificarPermisos" to a permission check. onActivityResult() runs processResult() or download()
 * on Cordova's thread pool. Pending callbacks are kept in fields, so a new call made before a
 * result arrives replaces the earlier callback. Every reply is a JSON object with CODE and MSG,
 * with the text taken from LibMensajes.
 */
package com.priretra.FileExplorer;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import c.k.a.TreeDocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.camera.FileHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileExplorer extends CordovaPlugin {
    private static String TAG = "FileExplorer";
    public LibMensajes libMensajes =  new LibMensajes();
    /**
     * Callback for "open" and "verificarPermisos". It is answered later by processResult(),
     * onActivityResult() for request codes other than 2, or onRequestPermissionResult().
     */
    private CallbackContext mCallbackContext = null;
    /**
     * Callback and arguments saved by openDescargas() for the request code 2 result; the first
     * argument is the path of the file to copy.
     */
    private CallbackContext callbackContextGlobal = null;
    private JSONArray argsGlobal = null;

    /**
     * Executes the request.
     *
     * @param action          The action to execute.
     * @param args            The exec() arguments, wrapped in a JSONArray.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return Whether the action was valid.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Each handled action returns true and replies later through the callback; any other name
        // returns false to Cordova.
        if (action.equals("open")) {
            open(callbackContext, args);
            return true;
        }else if(action.equals("download")) {
            openDescargas(callbackContext, args);
            return true;
        }else if (action.equals("verificarPermisos")) {
            verificarPermisos(callbackContext);
            return true;
        }
        return false;
    }
    /**
     * Open the file explorer so a file can be picked, optionally filtered by MIME types
     *
     * @param callbackContext  The context in which the operation occurred

     * @param args Json array whose first element is a json array of MIME types
     */
    private void open(CallbackContext callbackContext, JSONArray args) {
        try {
            mCallbackContext = callbackContext;
            // A missing or non-array first argument throws JSONException, which is reported as
            // CODE 1 by the catch below.
            JSONArray jExtensiones = args.getJSONArray(0);
            Boolean isMultiple = false;
            ArrayList<String> stringArrayListExtensiones = new ArrayList<String>();
            // isMultiple only records that a MIME filter was given; it does not enable multiple
            // selection. ["application/pdf","image/png"] becomes a two-entry filter, and [] leaves
            // any type allowed.
            if(jExtensiones != null && jExtensiones.length() != 0) {
                for (int i = 0; i < jExtensiones.length(); i++){
                    stringArrayListExtensiones.add(jExtensiones.getString(i));
                }
                isMultiple = true;
            }
            JSONObject result = new JSONObject();
            Intent intent = new Intent();
            intent.setType("*/*");
            if(isMultiple) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, stringArrayListExtensiones.toArray(new String[0]));
            }
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // If no installed app can handle the intent, CODE 10 is returned instead of launching
            // the picker.
            if (intent.resolveActivityInfo(cordova.getContext().getPackageManager(), 0) != null) {
                // Request code 1 sends the result through onActivityResult() to processResult().
                cordova.startActivityForResult(FileExplorer.this, Intent.createChooser(intent, new String("Explorador de Archivos")), 1);
            } else {
                String error = libMensajes.mensajeError(0x0a);
                result.put("CODE", 0x0a);
                result.put("MSG", error);
                callbackContext.error(result);
            }
        } catch (JSONException e) {
            libMensajes.mensajeExceptionError(e, callbackContext);
        }catch (Exception e) {
            libMensajes.mensajeExceptionError(e, callbackContext);
        }
    }

    private void openDescargas(CallbackContext callbackContext, JSONArray args) {
        try {
            // The result comes back later in onActivityResult(), so the arguments and callback are
            // kept until then.
            this.argsGlobal = args;
            this.callbackContextGlobal = callbackContext;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // These flags ask for read, write and persistable access to the tree the user chooses.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // Request code 2 sends the result through onActivityResult() to download().
            cordova.startActivityForResult(FileExplorer.this, Intent.createChooser(intent, new String("Explorador de Archivos")), 2);
        } catch (Exception e) {
            libMensajes.mensajeExceptionError(e, callbackContext);
        }
    }

    private void verificarPermisos(CallbackContext callbackContext) {
        try {
            mCallbackContext = callbackContext;
            Context context = cordova.getActivity().getApplicationContext();
            JSONObject result = new JSONObject();
            String[] permisosFaltanates = getNotGrantedPermissions(context);
            if (permisosFaltanates.length == 0) {
                result.put("CODE", 0);
                result.put("MSG", "Permisos obtenidos.");
                callbackContext.success(result);
            } else {
                // No reply is sent here; mCallbackContext stays pending until
                // onRequestPermissionResult() answers request code 1.
                PermissionHelper.requestPermissions(this, 1, permisosFaltanates);
                return;
            }
        } catch (JSONException e) {
            libMensajes.mensajeExceptionError(e, callbackContext);
        } catch (Exception e) {
            libMensajes.mensajeExceptionError(e, callbackContext);
        }
    }

    /**
     * Create a new plugin result and send it back to JavaScript
     *
     * @param intent the intent returned by the file picker
     */
    private void processResult(Intent intent) {
        try {
            JSONObject result = new JSONObject();
            Context context = cordova.getActivity().getApplicationContext();
            Uri uri = intent.getData();
            // A picker result without a URI is answered with CODE 13.
            if (uri == null) {
                String error = libMensajes.mensajeError(0x0d);
                result.put("CODE", 0x0d);
                result.put("MSG", error);
                mCallbackContext.error(result);
            } else {
                String uri_STRING = uri.toString();
                String realPath = FileHelper.getRealPath(uri, this.cordova);
                String mimeType = FileHelper.getMimeType(uri_STRING, this.cordova);
                String nombreArchivo = getFileName(cordova.getContext(),uri);
                String extension = "";
                // A null display name from getFileName() is answered with CODE 14 before any copy
                // is attempted.
                if(nombreArchivo == null) {
                    String error = libMensajes.mensajeError(0x0e);
                    result.put("CODE", 0x0e);
                    result.put("MSG", error);
                    mCallbackContext.error(result);
                    return;
                }else {
                    extension = "";
                    // For content URIs, the extension comes from the resolver's MIME type, so
                    // "application/pdf" gives "pdf". Other URIs take the extension from their
                    // path.
                    if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        extension = mime.getExtensionFromMimeType(cordova.getActivity().getContentResolver().getType(uri));
                    } else {
                        extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
                    }
                }
                // Tratar de obtener el archivo
                File archivo = getMediaFilePathForN(uri, context);
                // A null file means the copy into the cache folder failed, which is answered with
                // CODE 14.
                if(archivo != null) {
                    String fileUrl = archivo.getPath();
                    Long sizeFile = archivo.length();
                    result.put("CODE", 0);
                    result.put("MSG", "Exito");
                    result.put("NAME", nombreArchivo);
                    result.put("EXTENSION", extension);
                    result.put("SIZE", sizeFile);
                    // FILE_URL is the path of the cached copy, not of the picked URI.
                    result.put("FILE_URL", fileUrl);
                    this.mCallbackContext.success(result);
                    return;
                }else {
                    // Se manda un personalizado por no encontrar el archivo.
                    String error = libMensajes.mensajeError(0x0e);
                    result.put("CODE", 0x0e);
                    result.put("MSG", error);
                    this.mCallbackContext.error(result);
                    return;
                }
            }
        } catch (JSONException e) {
            libMensajes.mensajeExceptionError(e, mCallbackContext);
        } catch (Exception e) {
            libMensajes.mensajeExceptionError(e, mCallbackContext);
        }
    }

    private static List<String> getRequiredPermissions() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return list;
    }

    /**
     * Returns the required permissions that have not been granted
     *
     * @param context the context
     * @return the permissions still missing
     */
    private String[] getNotGrantedPermissions(Context context) {
        ArrayList<String> arrayList = new ArrayList<String>();
        for (String str : getRequiredPermissions()) {
            if (context.checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                arrayList.add(str);
            }
        }
        // An empty array means every required permission is already granted.
        return arrayList.toArray(new String[arrayList.size()]);
    }

    /**
     * Copies the content behind a URI into a cache folder and returns the new file, or null on any
     * failure, which is logged. The display name and size are read from the first row of the
     * provider query.
     */
    private static File getMediaFilePathForN(Uri uri, Context context) {
        File file = null;
        try {
            Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();
            String name = (returnCursor.getString(nameIndex));

            Long size = Long.valueOf(returnCursor.getLong(sizeIndex));
            returnCursor.close();
            String sizeStr = Long.toString(size);
            String pathToSaveFiles = "";
            // VERSION_CODES.P is 28, so API 29 and later use the app's external cache folder, and
            // older versions use a fixed path under external storage.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                pathToSaveFiles = context.getExternalCacheDir().getAbsolutePath()
                        + "/fileexplorer";
            }else {
                pathToSaveFiles = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Android/data/com.example.companion/cache/" + "fileexplorer/";
            }
            File directory = new File(pathToSaveFiles);
            if (!directory.exists()) {
                if(!directory.mkdirs()) {
                    return null;
                }
            }else {
                // Files from earlier picks are deleted first, so each pick leaves only its own
                // copy in the folder.
                File[] listFiles = directory.listFiles();
                for (File archivo : listFiles) {
                    archivo.delete();
                }
            }
            // getName() keeps only the last part of the display name, for example "../x.pdf"
            // becomes "x.pdf". The canonical parent check then returns null for any name that
            // would resolve outside the folder.
            file = new File(pathToSaveFiles, new File(name).getName());
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(directory.getCanonicalFile())) {
                return null;
            }
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            try {
                // The buffer size is available() limited to between 8192 and 1048576: 500 gives
                // 8192, 100000 gives 100000 and 3000000 gives 1048576.
                byte[] buf = new byte[Math.max(8192, Math.min(in.available(), 1048576))];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException ex) {
            Log.e(TAG, "IOException: " + ex.getMessage());
            return null;
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
            return null;
        }
        return file;
    }

    /**
     * Returns the provider's display name for the URI, or null when the query gives no cursor or
     * no rows. getColumnIndexOrThrow throws if the column is missing, and exceptions are passed on
     * to the caller after the cursor is closed.
     */
    public static String getFileName(Context contexto, Uri uriArchivo) {
        String resultado = null;
        Cursor cursor = null;
        String[] projection = new String[] {MediaStore.Files.FileColumns.DISPLAY_NAME};
        try {
            cursor = contexto.getContentResolver().query(uriArchivo, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
                resultado = cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return resultado;
    }

    private void download(JSONArray args, CallbackContext callbackContext, Intent data) {
        String fileUrl;
        try {
            // A missing first argument throws and is reported as CODE 1; a null or empty path is
            // answered with CODE 15.
            fileUrl = args.getString(0);
            JSONObject jsonObject = new JSONObject();
            if(fileUrl == null || fileUrl.equals("")) {
                String error = libMensajes.mensajeError(15);
                jsonObject.put("CODE", 15);
                jsonObject.put("MSG", error);
                callbackContext.error(jsonObject);
                return;
            }
        } catch (Exception e) {
            libMensajes.mensajeExceptionError(e, callbackContext);
            return;
        }

        try {
            CordovaResourceApi resourceApi = webView.getResourceApi();
            Uri origUri = Uri.parse(fileUrl);
            Uri newUri;
            // Validamos si la ruta ya trae esquema o es una ruta local
            if (origUri.getScheme() != null) {
                // ya trae esquema
                newUri = origUri;
            } else {
                // Esta local,entonces tenemos que revisarlo.
                File source = new File(fileUrl);
                // Si esta en el local tenemos que mandar file:// como prefijo
                newUri = Uri.fromFile(source);
            }
            Uri remappedUri = resourceApi.remapUri(newUri);
            File localFile = resourceApi.mapUriToFile(remappedUri);
            String nombreArchivo = localFile.getName();
            // If the mapped file does not exist, CODE 16 is returned and the requested path is
            // echoed back in URL.
            if(!localFile.exists()) {
                String error = libMensajes.mensajeError(16);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("CODE", 16);
                jsonObject.put("MSG", error);
                jsonObject.put("URL", fileUrl);
                callbackContext.error(jsonObject);
                return;
            }else {
                // The path used for the MIME lookup is built from the bare file name only.
                Path path = new File(localFile.getName()).toPath();
                String mimeType = Files.probeContentType(path);
                int punto = nombreArchivo.lastIndexOf(".");
                // The extension is removed from the display name: "report.pdf" gives "report",
                // "README" stays as it is, and ".bashrc" gives "" because the dot is at index 0.
                String nombreSinExtension = punto < 0 ? nombreArchivo : nombreArchivo.substring(0, punto);
                Uri treeUri = data.getData();
                Context contexto = cordova.getActivity().getApplicationContext();
                // Builds the document URI of the chosen tree's root, which is the parent for the
                // new document.
                Uri dirUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                TreeDocumentFile dir = new TreeDocumentFile(null, contexto, dirUri);
                TreeDocumentFile document = null;
                Uri fileUri = null;
                try {
                    // If the document cannot be created, the cause is reported as CODE 1 and
                    // nothing is copied.
                    fileUri = DocumentsContract.createDocument(contexto.getContentResolver(), dirUri, mimeType, nombreSinExtension);
                } catch (Exception e) {
                    // Si no se pudo crear el documento, se reporta la causa
                    libMensajes.mensajeExceptionError(e, callbackContext);
                    return;
                }
                try {
                    try {
                        if (fileUri != null) {
                            document = new TreeDocumentFile(dir, dir.context, fileUri);
                        }
                        OutputStream out = cordova.getActivity().getContentResolver().openOutputStream(document.uri);
                        InputStream in = new FileInputStream(localFile);
                        try {
                            // The buffer is sized the same way as in getMediaFilePathForN(),
                            // between 8192 and 1048576 bytes.
                            byte[] buf = new byte[Math.max(8192, Math.min(in.available(), 1048576))];
                            int len;
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                        } finally {
                            in.close();
                            out.close();
                        }
                        try {
                            // The source file is deleted only after the copy finishes and the
                            // streams are closed; a failure here is logged and success is still
                            // reported.
                            localFile.delete();
                        } catch (Exception ex) {
                            Log.e(TAG, "Error: " + ex.getMessage());
                        }
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("CODE", 0);
                        jsonObject.put("MSG", "Exito");
                        callbackContext.success(jsonObject);
                        return;
                    }catch (Exception e) {
                        libMensajes.mensajeExceptionError(e, callbackContext);
                    }
                } catch (Exception e) {
                    libMensajes.mensajeExceptionError(e, callbackContext);
                }
            }
        }catch (IOException e) {
            libMensajes.mensajeExceptionError(e, callbackContext);
        }catch (Exception e) {
            libMensajes.mensajeExceptionError(e, callbackContext);
        }
    }

    /**
     * Checks whether the Uri belongs to the external storage documents provider
     *
     * @param uri The Uri to check
     * @return Whether the Uri's authority is the external storage provider
     */

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Checks whether the Uri belongs to the downloads documents provider
     *
     * @param uri The Uri to check
     * @return Whether the Uri's authority is the downloads provider
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Checks whether the Uri belongs to the media documents provider
     *
     * @param uri The Uri to check
     * @return Whether the Uri's authority is the media provider
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     *
     * @param requestCode The request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param data        An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            JSONObject result = new JSONObject();
            // Request code 2 answers download's saved callback; any other code answers
            // mCallbackContext.
            CallbackContext pickCallbackContext = requestCode == 2 ? this.callbackContextGlobal : this.mCallbackContext;
            // A result that is RESULT_OK (-1) but has no data falls through to the last branch,
            // which answers CODE 11 with a message ending in -1.
            if (resultCode == Activity.RESULT_OK && data != null) {
                if(requestCode == 2) {
                    // The intent, arguments and callback are copied into locals at this point, so
                    // the background task uses them even if the fields change before it runs.
                    Intent finalData = data;
                    JSONArray argument = this.argsGlobal;
                    CallbackContext myCallBackContext = this.callbackContextGlobal;
                    // The copy runs on Cordova's thread pool instead of on the thread that
                    // delivers the activity result.
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            download(argument, myCallBackContext, finalData);
                        }
                    });
                }else {
                    Intent finalData = data;
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            processResult(finalData);
                        }
                    });
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled picker is answered with CODE 12.
                String error = libMensajes.mensajeError(0x0c);
                result.put("CODE", 0x0c);
                result.put("MSG", error);
                pickCallbackContext.error(result);
            } else {
                // Any other result code is answered with CODE 11, with the code appended to the
                // message.
                String error = libMensajes.mensajeError(0x0b) + resultCode;
                result.put("CODE", 0x0b);
                result.put("MSG", error);
                pickCallbackContext.error(result);
            }
        }catch (Exception ex) {
            // Exceptions here are reported to mCallbackContext, whatever the request code.
            libMensajes.mensajeExceptionError(ex, this.mCallbackContext);
        }
    }

    /**
     * Called when the permission request completes
     *
     * @param requestCode  the code the permissions were requested with
     * @param permissions  the requested permissions
     * @param grantResults the result for each permission
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e(TAG, "requestCode: " + requestCode + " permissions: " + permissions + " grantResults: " + grantResults);
        // Only request code 1, sent by verificarPermisos(), is handled.
        if (requestCode == 1) {
            try {
                Context context = cordova.getActivity().getApplicationContext();
                // The current grant state is checked again instead of reading grantResults.
                String[] permisosFaltanates = getNotGrantedPermissions(context);
                JSONObject jsonObject = new JSONObject();
                if (permisosFaltanates.length == 0) {
                    jsonObject.put("CODE", 0);
                    jsonObject.put("MSG", "Permisos obtenidos.");
                    mCallbackContext.success(jsonObject);
                } else {
                    // CODE 100 carries the number of missing permissions, so one missing
                    // permission gives "Permisos no obtenidos: 1".
                    String permisosNoObtenidas = libMensajes.mensajeError(100) + permisosFaltanates.length;
                    jsonObject.put("CODE", 100);
                    jsonObject.put("MSG", permisosNoObtenidas);
                    mCallbackContext.error(jsonObject);
                }
            }catch (JSONException e) {
                libMensajes.mensajeExceptionError(e, mCallbackContext);
                return;
            }catch (Exception e) {
                libMensajes.mensajeExceptionError(e, mCallbackContext);
                return;
            }
        }
    }
}

/*
 * Turns numeric codes into Spanish message text and sends error results, each a JSON object with
 * CODE and MSG, to Cordova callbacks. jsonResult is replaced on each send, so one instance can
 * serve all of FileExplorer's calls.
 */
package com.priretra.FileExplorer;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class LibMensajes {
    private JSONObject jsonResult = new JSONObject();

    public LibMensajes() {
    }

    /**
     * The known codes are 10 to 16 and 100, the same values FileExplorer writes as 0x0a to 0x0e;
     * any other code gives a generic text with the number, so 7 becomes "Error desconocido: 7".
     */
    private String convertToInternationalMessage(int mensaje) {
        switch (mensaje) {
            case 10:
                return "No se encontro un visor de archivos.";
            case 11:
                return "Ocurrio un error: ";
            case 12:
                return "No se selecciono un archivo.";
            case 13:
                return "Error no se encontro un archivo.";
            case 14:
                return "No se logro leer el archivo.";
            case 15:
                return "La ruta no existe.";
            case 16:
                return "Archivo no encontrado.";
            case 100:
                return "Permisos no obtenidos: ";
        }
        return String.format("Error desconocido: %d", mensaje);
    }

    /**
     * Envia Mensajes
     *
     * @param mensaje
     */
    public void callbackContextGlobalMsgError(int mensaje, CallbackContext callbackContextGlobal) {
        try {
            jsonResult = new JSONObject();
            String msg = convertToInternationalMessage(mensaje);
            jsonResult.put("CODE", mensaje);
            jsonResult.put("MSG", msg);
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, jsonResult);
            // Keeping the callback lets the same JavaScript callback receive further results after
            // this error.
            result.setKeepCallback(true);
            callbackContextGlobal.sendPluginResult(result);
        } catch (Exception e) {
            mensajeExceptionError(e, callbackContextGlobal);
        }
    }

    public void callbackMensajeError(int mensaje, CallbackContext callbackContext) {
        try {
            jsonResult = new JSONObject();
            String msg = convertToInternationalMessage(mensaje);
            jsonResult.put("CODE", mensaje);
            jsonResult.put("MSG", msg);
            callbackContext.error(jsonResult);
        } catch (Exception e) {
            // A failure while sending is rethrown unchanged to the caller, even if it is a checked
            // exception.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns only the text; callers put CODE and MSG into their own JSON.
     */
    public String mensajeError(int jsonMsg) {
        return convertToInternationalMessage(jsonMsg);
    }

    public void mensajeExceptionError(Exception e, CallbackContext callbackContext) {
        try {
            jsonResult = new JSONObject();
            String msg = e.toString();
            // Every exception becomes CODE 1, with its toString() as the message: the class name
            // followed by the exception's message.
            jsonResult.put("CODE", 1);
            jsonResult.put("MSG", msg);
            callbackContext.error(jsonResult);
        } catch (Exception ex) {
            // If sending the error also fails, that failure is only logged.
            Log.d("Error", "Error: " + ex.toString());
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

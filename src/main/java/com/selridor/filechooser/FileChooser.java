package com.selridor.filechooser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.jalrilin.wtmobile.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import util.FileChooserUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the system chooser and reports the picked file's path, MD5, MIME type and size. When
 * urlFile is set, the file is first copied into that directory.
 */
public class FileChooser extends CordovaPlugin {

    private static final int REQUEST_CODE = 6666;
    private static final String TAG = "FileChooser";

    private CallbackContext callbackContext = null;
    private String mimeType;
    private String urlFile;
    private double maxFileSize;
    private boolean checkSizeVideos;

    /**
     * Override method execute
     *
     * @param action          the action to execute
     * @param args            the exec arguments
     * @param callbackContext the callback context
     * @return true if the action was executed, false if not
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject jsonObject = args.getJSONObject(0);

            if (action.equals("open")) {

                this.urlFile = jsonObject.getString("urlFile").equals("") ? "" : jsonObject.getString("urlFile").substring(7);
                // Compared in copyFile against the file size in bytes.
                this.maxFileSize = Double.parseDouble(jsonObject.getString("maxFileSize"));
                // Missing or empty means false.
                this.checkSizeVideos = (jsonObject.has("checkSizeVideos")) && (!jsonObject.getString("checkSizeVideos").equals("")) ? Boolean.parseBoolean(jsonObject.getString("checkSizeVideos")) : false;
                // Missing or empty means any type.
                this.mimeType = (jsonObject.has("mimeType")) && (!jsonObject.getString("mimeType").equals("")) ? jsonObject.getString("mimeType") : "*/*";
                // Kept so onActivityResult can answer later. A second open before the result
                // arrives replaces it.
                this.callbackContext = callbackContext;
                this.openChooser();
                return true;
            }
            else if (action.equals("refresh")) {
                String urlFile = jsonObject.getString("urlFile");
                // From KitKat on, only the given file is scanned. Older versions rescan the whole
                // external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Uri uri = Uri.parse(urlFile);
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(uri);
                    cordova.getActivity().getApplicationContext().sendBroadcast(intent);
                } else {
                    cordova.getActivity().getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
                return true;
            }
        } catch (JSONException e) {
            return false;
        }
        // Unknown actions are not handled.
        return false;
    }

    /**
     * Copy a resource from a temporary directory to another directory
     *
     * @param input  resource from temporary directory
     * @param output destination directory
     * @return a JSON object with a result code and the new path or an error message
     * @throws IOException
     * @throws JSONException
     */
    private JSONObject copyFile(String input, String output) throws IOException, JSONException {

        String name = UUID.randomUUID().toString();
        // Random name with the input's extension, e.g. "/x/clip.mp4" copied to "out" gives
        // "out/<uuid>.mp4" and "/x.y/clip" gives "out/<uuid>", so repeated picks never overwrite
        // each other.
        String inputName = new File(input).getName();
        String fileName = output + "/" +  name + (inputName.contains(".") ? inputName.substring(inputName.lastIndexOf(".")) : "");

        JSONObject responseJSON = new JSONObject();

        FileInputStream fileInputStream = null;
        OutputStream outputStream = null;

        try {

            File fOut = new File(output);
            if (!fOut.exists()) fOut.mkdirs();

            fileInputStream = new FileInputStream(input);
            long sizeFile = fileInputStream.getChannel().size();

            // Files below the limit are copied. Videos skip the limit unless checkSizeVideos is
            // true.
            if ((sizeFile < maxFileSize) || (!checkSizeVideos && FileChooserUtils.getMimeType(new File(input)) != null && FileChooserUtils.getMimeType(new File(input)).contains("video"))){

                outputStream = new FileOutputStream(fileName);

                byte[] buffer = new byte[8192];
                int length = 0;

                // read returns -1 at end of file, which ends the loop.
                while ((length = fileInputStream.read(buffer, 0, 8192)) > 0) {
                    outputStream.write(buffer, 0, length);

                }

                responseJSON.put("code", 0);
                responseJSON.put("result", fileName);

            } else {
                // Code 2 carries the sizes as a JSON text string inside "result".
                responseJSON.put("code", 2);
                responseJSON.put("result", "{\"msg\": \"File size exceeded\", \"sizeFile\": \"" + sizeFile + "\", \"maxFileSize\": \"" + this.maxFileSize + "\"}");
            }

        } catch (FileNotFoundException ex) {
            // Raised when the input cannot be opened or the output file cannot be created.
            responseJSON.put("code", -2);
            responseJSON.put("result", ex.getMessage());
        } catch (Exception ex) {
            responseJSON.put("code", 1);
            responseJSON.put("result", ex.getMessage());
        } finally {
            if (fileInputStream != null) fileInputStream.close();
            if (outputStream != null) outputStream.close();
        }
        return responseJSON;
    }

    /**
     * Get MD5 from the input file
     *
     * @param filePath determinates resource path
     * @return the MD5 hex string, or an empty string on error
     */
    private String computeMd5(String filePath) {
        File file = new File(filePath);

        byte[] buffer = new byte[4096];
        int length;
        try {
            InputStream inputStream = new FileInputStream(file);
            MessageDigest messageDigest = MessageDigest.getInstance("md5");

            while ((length = inputStream.read(buffer)) > 0)
                messageDigest.update(buffer, 0, length);

            inputStream.close();

            byte[] messageDigestBytes = messageDigest.digest();
            BigInteger number = new BigInteger(1, messageDigestBytes);

            // BigInteger drops leading zeros, so padding and keeping the last 32 digits restores
            // them. For example, a digest starting 0x0a yields "0a…" rather than "a…". 31 zeros
            // suffice because toString gives at least one digit.
            String md5 = "0000000000000000000000000000000" + number.toString(16);
            return md5.substring(md5.length() - 32, md5.length());
        } catch (NoSuchAlgorithmException | IOException e) {
            // Callers get an empty MD5 instead of an exception.
            return "";
        }
    }

    /**
     * Open the Chooser Dialog
     */
    private void openChooser() {
        Intent intent = FileChooserUtils.createGetContentIntent(this.mimeType);
        intent = Intent.createChooser(intent, cordova.getActivity().getString(R.string.chooser_title));

        try {
            cordova.startActivityForResult(this, intent, REQUEST_CODE);
        } catch (ActivityNotFoundException ex) { }
    }

    /**
     * returns the file if the operation have been cancelled or succeded
     *
     * @param requestCode the request code from requested activity
     * @param resultCode  the result code from requested activity
     * @param data        the return data from requested activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or with no pending open, are ignored.
        if (requestCode == REQUEST_CODE && this.callbackContext != null) {
            if (resultCode == Activity.RESULT_OK) {

                if (data == null) return;

                try {

                    JSONObject resultJSON = new JSONObject();

                    try {
                        String fullPath = FileChooserUtils.getPath(cordova.getActivity(), data.getData());
                        if (!this.urlFile.equals("")) {
                            JSONObject responseJSON = copyFile(fullPath, this.urlFile);
                            // copyFile stores the code as an int, so the cast holds.
                            int responseCode = (Integer) responseJSON.get("code");
                            if (responseCode == 0) {
                                String outputResult = (String) responseJSON.get("result");
                                File file = new File(outputResult);
                                // The prefix stripped in execute is added back for the caller.
                                resultJSON.put("urlFile", "file://" + outputResult);
                                resultJSON.put("mD5", computeMd5(outputResult));
                                resultJSON.put("mimeType", FileChooserUtils.getMimeType(file) != null ? FileChooserUtils.getMimeType(file) : "");
                                resultJSON.put("size", file.length());
                                this.callbackContext.success(resultJSON);
                            } else {
                                // Passes copyFile's code (2, -2 or 1) with its result text as the
                                // message.
                                resultJSON.put("code", responseJSON.get("code"));
                                resultJSON.put("message", responseJSON.get("result"));
                                this.callbackContext.error(resultJSON);
                            }
                        } else {
                            File file = new File(fullPath);
                            resultJSON.put("urlFile", "file://" + fullPath);
                            resultJSON.put("mD5", computeMd5(fullPath));
                            resultJSON.put("mimeType", FileChooserUtils.getMimeType(file) != null ? FileChooserUtils.getMimeType(file) : "");
                            resultJSON.put("size", file.length());
                            this.callbackContext.success(resultJSON);
                        }
                    } catch (IOException ex) {
                        Log.e(TAG, "File select error", ex);
                        resultJSON.put("code", 1);
                        resultJSON.put("message", ex.getMessage());
                        this.callbackContext.error(resultJSON);
                        return;
                    } catch (Exception ex) {
                        Log.e(TAG, "File select error", ex);
                        resultJSON.put("code", 1);
                        resultJSON.put("message", ex.getMessage());
                        this.callbackContext.error(resultJSON);
                        return;
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, ex.getMessage());
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                try {
                    JSONObject resultJSON = new JSONObject();
                    // Code 3 marks a cancelled choice, alongside 1, 2 and -2 for failures.
                    resultJSON.put("code", 3);
                    resultJSON.put("message", "Cancelled");
                    this.callbackContext.error(resultJSON);
                } catch (Exception ex) {
                    Log.e(TAG, "File select error", ex);
                    this.callbackContext.error(ex.getMessage());
                }

            }
        }
    }
}

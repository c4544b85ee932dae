package com.welrotia.hybridshop.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.welrotia.hybridshop.player.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import player.com.player.mobile.R;

/**
 * This helper class will be used to handle image uploads in the native WebView.
 *
 * The app uses a directory called "upload" on the external storage.
 */
public class WebViewImageUploadHelper {

    public static final String uploadDir = Environment.getExternalStorageDirectory() + File.separator + "upload";
    public static final String photoDir = uploadDir + File.separator + "photo";

    private String inputName;
    private String targetId;
    private static WebViewImageUploadHelper instance;
    private DialogInterface.OnClickListener chooserListener;
    private static HashMap<String, File> pendingFiles;
    private File capturedFile;
    private WebView webView;
    private Context context;
	private CommonDialogs dialogs;

    private WebViewImageUploadHelper(Context context) {
        this.context = context;
		this.dialogs = new CommonDialogs(this.context);
		this.chooserListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0)
					startCamera(4001);
				else if (which == 1)
					startPickImage(3001);
			}
		};
    }

    public final static WebViewImageUploadHelper getInstance(Context context, WebView webView) {
        if(instance == null) {
            instance = new WebViewImageUploadHelper(context);
            pendingFiles = new HashMap<String, File>();
        }
        // A recreated activity brings its own context and WebView; the pending upload stays.
        instance.context = context;
        instance.dialogs = new CommonDialogs(context);
        instance.webView = webView;
        return instance;
    }

    /**
     * Sends a File selected by the user to the WebView.
     *
     * @param file the file to be sent.
     * @param mimeType the file's mime type.
     */
    private void sendFileToWebView(final File file, final String mimeType) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return buildScript(params);
            }

            @Override
            protected void onPostExecute(String script) {
                applyScript(script);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            // build the script which must be executed in the WebView.
            protected String buildScript(Void... params) {
                String data = encodeFileToBase64(file);
                String script = "javascript:$(\"#" + escapeJsString(targetId) + "\").attr(\"src\", \"data:" + escapeJsString(mimeType) + ";base64," + data + "\");";
                return script;
            }

            protected void applyScript(String script) {
                super.onPostExecute(script);
                webView.loadUrl(script);
                clearPending();
            }
        }.execute();
    }

    /**
     * Sends a Bitmap captured by a camera to the WebView.
     *
     * @param bitmap the Bitmap to be sent.
     * @param mimeType the file's mime type.
     */
    private void sendBitmapToWebView(final Bitmap bitmap, final String mimeType) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return buildScript(params);
            }

            @Override
            protected void onPostExecute(String script) {
                applyScript(script);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            // build the script which must be executed in the WebView.
            protected String buildScript(Void... params) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] bytes = baos.toByteArray();
                String data = Base64.encodeToString(bytes, Base64.NO_WRAP);

                String script = "javascript:$(\"#" + escapeJsString(targetId) + "\").attr(\"src\", \"data:" + escapeJsString(mimeType) + ";base64," + data + "\");";
                return script;
            }

            protected void applyScript(String script) {
                super.onPostExecute(script);
                webView.loadUrl(script);
                clearPending();

            }
        }.execute();
    }

    /**
     * Returns the File underlying a given URI.
     *
     * @param uri the URI to retrieve the file for.
     * @return a file pointed to by the given URI.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private File getFileFromUri(Uri uri){
    	String pathString = "";

    	if(uri.getPath().contains(":")) {
    	    String docId = DocumentsContract.getDocumentId(uri);
    	    String[] split = docId.split(":");
    	    String id = split[1];

    	    String[] column = {
    	        MediaStore.Images.Media.DATA
    	        };

    	    String sel = MediaStore.Images.Media._ID + "=?";

    	    Cursor cursor = context.getContentResolver().
    	        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    	        column, sel, new String[]{ id }, null);

    	    int columnIndex = cursor.getColumnIndex(column[0]);

    	    if (cursor.moveToFirst()) {
    	        pathString = cursor.getString(columnIndex);
    	    }
    	    cursor.close();

    	}
    	else {
    		String[] projection = { MediaStore.Images.Media.DATA };
    	    String scheme = uri.getScheme();
    	    if (scheme.equalsIgnoreCase("content")) {
    	        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
    	        if (cursor.moveToFirst())
    	            pathString = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
    	        cursor.close();
    	    } else {
    	        pathString = uri.getPath();
    	    }
    	}
		return new File(pathString);
    }

    /**
     * Returns the Bitmap loaded from the capturedFile.
     *
     * @return a bitmap based on the given file.
     */
    public Bitmap loadCapturedBitmap() {
        Bitmap mapBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inTempStorage = new byte[32 * 1024];
        options.inJustDecodeBounds = false;

        Uri imageUri = Uri.fromFile(capturedFile);

        //need to scan the file to see it immediately in Gallery
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));

        FileInputStream fis = null;
        try{
            fis = new FileInputStream(capturedFile);
        }catch(FileNotFoundException ex){
        	ex.printStackTrace();
        }
        try {
            if(fis!=null)
                mapBitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if(fis!=null){
                try{ fis.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
        return mapBitmap;
    }

    /**
     * Returns the File as a Base64 encoded string
     *
     * @param file the file to be encoded
     * @return a Base64 string representing the given file, or null if the streams could not be closed.
     */
    public String encodeFileToBase64(File file){
        String encodedfile = new String();
        FileInputStream fileInputStreamReader = null;
        ByteArrayOutputStream output = null;
        try {
            fileInputStreamReader = new FileInputStream(file);
            output = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int length;
            while ((length = fileInputStreamReader.read(buffer)) != -1) {
            	output.write(buffer, 0, length);
            }

            byte[] bytes = output.toByteArray();
            encodedfile = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	try {
        		fileInputStreamReader.close();
        		output.close();
        	}catch (Exception ex) {
        		ex.printStackTrace();
        		return null;
        	}
        }
        return encodedfile;
    }

    /**
     * Starts an chooser intent, which allows the user to pick an image to upload.
     */
    public void startPickImage(int requestCode) {
        Intent chooseImageIntent = new Intent();
        chooseImageIntent.setAction(Intent.ACTION_PICK);
        chooseImageIntent.setType("image/*");
        ((MainActivity) context).startActivityForResult(Intent.createChooser(chooseImageIntent, "File Chooser"), 10002);
    }

    /**
     * This method should be called whenever a Bitmap was selected by the user.
     *
     * @param bitmap the selected bitmap
     * @param mimeType the mime type to be used.
     */
    public final void onBitmapSelected(Bitmap bitmap, String mimeType) {
        sendBitmapToWebView(bitmap, mimeType);
        capturedFile = null;
    }

    /**
     * This method should be called whenever an image was selected by the user.
     *
     * @param source the URI to the image found on the device.
     */
    public final void onImageSelected(Uri source) {
        if(source == null) {
        	return;
        }

        File imageFile = getFileFromUri(source);
        String type = getMimeType(source);

        pendingFiles.put(inputName, imageFile);
        sendFileToWebView(imageFile, type);
    }

    /**
     * We show a chooser dialog with the possible image upload options.
     *
     * @param inputId the WebView element id which triggered the action.
     * @param targetId the id of the image element which shows the selected picture.
     */
    public final void showChooser(String inputId, String targetId){
    	this.inputName = inputId;
    	this.targetId = targetId;

        Resources res = context.getResources();
        String[] menu = res.getStringArray(R.array.select_picture);
        String [] items = new String [] {menu[0], menu[1] };

        dialogs.showItemsDialog(null, items, chooserListener);
    }

    public String getMimeType(Uri uri) {
        ContentResolver cr = context.getContentResolver();
        return cr.getType(uri);
    }

    /**
     * Escapes a value for use inside a double quoted JavaScript string literal.
     */
    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '/' || c == '+') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public final void clearPending(){
        inputName = null;
        targetId = null;
    }

    public void startCamera(int requestCode) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoDirectory = new File(photoDir);
        if(!photoDirectory.exists()) {
            photoDirectory.mkdirs();
        }

        capturedFile = new File(photoDirectory, "photo_" + new Date().getTime() + ".jpg");

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturedFile));

        ((MainActivity) context).startActivityForResult(cameraIntent, 10003);
    }
}

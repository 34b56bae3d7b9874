package co.calvitro.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import co.calvitro.extras.Constants;
import co.calvitro.extras.CountingRequestBody;
import co.calvitro.extras.Utils;

import com.smartanuj.imageutils.MyThumbUtil;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class HttpHelper {

    private OkHttpClient client;
    private static HttpHelper helper;
    private static final Object syncObject = new Object();
    private File compressedFilesDir;
    private static ArrayList<String> uploading_list = new ArrayList<>(10);

    private HttpHelper(Context context) {

        compressedFilesDir = new File(Environment.getExternalStorageDirectory() + "/Android/.temp/");
        compressedFilesDir.mkdirs();

        client = Constants.getClient(context);
    }

    public static HttpHelper getInstance(Context context) {
        synchronized (syncObject) {
            if (helper == null) {
                helper = new HttpHelper(context);
            }
            return helper;
        }
    }

    private File compressImage(File uploadFile) throws IOException {

        File tempCompressedFile = null;

        if (Utils.checkIsImage(uploadFile.getAbsolutePath())) {
            Bitmap bit = MyThumbUtil.scaleImage(uploadFile.getAbsolutePath(), 1024, 0);
            tempCompressedFile = getTempCompressedFile(uploadFile);

            FileOutputStream out = new FileOutputStream(tempCompressedFile);
            bit.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
            bit.recycle();
        }

        return tempCompressedFile;
    }

    private File getTempCompressedFile(File uploadFile) {
        return new File(compressedFilesDir, uploadFile.getName());
    }

    public String sendFile(String from_jid, String to_jid, File f,
                           CountingRequestBody.RequestProgressCallback callback) {

        return sendFile(from_jid, to_jid, f, null, callback);

    }

    private String sendFile(String from_jid, String to_jid, File f, String storage_key,
                            CountingRequestBody.RequestProgressCallback callback) {
        try {

            File compressedFile = null;

            MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM)
                    .addFormDataPart("file_name",
                            f.getName())
                    .addFormDataPart("file_size",
                            String.valueOf(f.length()))
                    .addFormDataPart("file_created",
                            String.valueOf(f.lastModified()))
                    .addFormDataPart("from_jid",
                            from_jid)
                    .addFormDataPart("to_jid",
                            to_jid);

            if (storage_key != null) {
                multipartBuilder.addFormDataPart("storage_key", storage_key);
                compressedFile = compressImage(f);

                if (compressedFile != null) {

                    multipartBuilder.addFormDataPart("file", compressedFile.getName(),
                            RequestBody.create(MediaType.parse("image/jpeg"), compressedFile));
                } else {
                    multipartBuilder.addFormDataPart("file", f.getName(),
                            RequestBody.create(MediaType.parse("*/*"), f));
                }
            }

            RequestBody rb;

            if (storage_key != null) {
                rb = new CountingRequestBody(multipartBuilder.build(), callback);
            } else {
                rb = multipartBuilder.build();
            }

            Request request = new Request.Builder().post(rb)
                    .url("https://uploads.example/xmpp/upload/upload.php")
                    .tag(f.getAbsolutePath())
                    .build();

            uploading_list.add(f.getAbsolutePath());

            JSONObject json = new JSONObject(client.newCall(request).execute().body().string());

            if (json.has("url")) {
                if (compressedFile != null) {
                    compressedFile.delete();
                }
                return json.getString("url");
            } else if (json.has("storage_key")) {
                // the server handed out a storage key; send again with the file content
                return sendFile(from_jid, to_jid, f, json.getString("storage_key"), callback);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}

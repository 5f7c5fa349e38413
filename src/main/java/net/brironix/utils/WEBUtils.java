/*
 * Uploads files and images to a fixed HTTP endpoint and runs generic GET or POST requests,
 * reporting each outcome to a UZModuleContext as a JSON success or error. uploadFile hashes the
 * file and hands the first 102400-byte chunk to postSplitFile, which posts it and, from the
 * response callback, posts the next chunk until the server answers differently or the file ends.
 * uploadFile_old sends all chunks from one loop without waiting for replies. ajax builds a
 * URL-encoded parameter string and sends it with OkHttp, tagging each request with the User-Agent
 * from formatUserAgent. Network results arrive on callback threads, not on the calling thread.
 */
package net.brironix.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;

import com.loopj.android.http.Base64;
import com.sdk.samples.Utils;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WEBUtils {
    /**
     * Sends one chunk starting at offset and recurses from the success callback, so chunks go out
     * strictly one after another. fileAccessI, md5 and fileLength are shared unchanged by every
     * call in the chain.
     */
    private static void postSplitFile(UZModuleContext moduleContext, Long fileLength, FileAccessExt fileAccessI, String md5, int bufferSize, int offset) {
        int maxLength=bufferSize;
        FileAccessExt.Detail detail;
        // The last chunk is cut to the bytes left. With fileLength 250000 and bufferSize 102400,
        // offsets 0 and 102400 read 102400 bytes each, and offset 204800 reads 45200.
        if(fileLength-offset<maxLength)/*最大上传*/{
            detail = fileAccessI.getContent(offset, (int) (fileLength - offset));
        }else{
            detail = fileAccessI.getContent(offset, bufferSize);
        }

        FinalHttp fh = new FinalHttp();
        fh.configTimeout(120000);
        AjaxParams http_params = new AjaxParams();
        http_params.put("fileName", "1.jpg");
        // Base64.DEFAULT wraps the encoded text with line breaks, so the server receives a
        // multi-line Data value.
        http_params.put("Data", Base64.encodeToString(detail.data, Base64.DEFAULT));
        http_params.put("md5", md5);
        http_params.put("totalLength", fileLength.toString());
        http_params.put("offset", offset+"");
        http_params.put("length", detail.length+"");
        fh.post("https://upload.example/upload/restuploadWithRange.aspx", http_params, new AjaxCallBack<String>() {
            @Override
            public void onStart() {
            }
            @Override
            public void onSuccess(String response) {
                Log.i("BBB", response);
                JSONObject object = null;
                try
                {
                    object = new JSONObject(response);
                    // A ResponseCode of 0 with no "http" in the body is treated as "chunk
                    // accepted, send more"; any other reply ends the chain and is passed to the
                    // module as the result.
                    if(object.getInt("ResponseCode") == 0 && !response.contains("http")) {
                        // 上传下一段
                        if(offset + maxLength <fileLength){
                            postSplitFile(moduleContext, fileLength, fileAccessI,  md5,  maxLength,  offset + maxLength);
                        }
                    }else{
                        JSONObject resultMap=new JSONObject();
                        resultMap.put("result",response);
                        moduleContext.success(resultMap,true);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // A body that is not JSON, or has no integer ResponseCode, stops the chain
                    // with statusCode 0.
                    uploadError(moduleContext, 0, "解析错误");
                }


            }
            // A failed request ends the chain, and the module gets the error.
            @Override
            public void onFailure(Throwable t, int errorNo, String errorMsg) {
                uploadError(moduleContext, errorNo, "上传失败");
            }
        });
    }

    /** Ends an upload with {"statusCode", "msg"}, as ajax reports its errors. */
    private static void uploadError(UZModuleContext moduleContext, int statusCode, String msg) {
        // A failed put is ignored, and the module still gets the error object with whatever fields
        // were set.
        JSONObject err_json=new JSONObject();
        try{
            err_json.put("statusCode",statusCode);
            err_json.put("msg",msg);
        }catch(JSONException e){
        }
        moduleContext.error(null,err_json,true);
    }

    /**
     * Each failure before the first post, such as an unreadable file or a failed hash, is reported
     * as "读取文件失败" with statusCode 0.
     */
    public static void uploadFile(UZModuleContext moduleContext,String path_file){

        String md5 = null;
        try {
            // The whole file is read to compute one md5, which is sent with every chunk so the
            // server can tie the chunks together.
            md5 = Utils.md5(Utils.readFile(path_file));
            FileAccessExt fileAccessI = new FileAccessExt(path_file, 0L);
            final Long fileLength = fileAccessI.getFileLength();//返回文件的总字节数
            // 1024*100 gives 102400-byte chunks starting at offset 0. Any exception thrown here
            // ends the upload with an error to the module.
            postSplitFile(moduleContext,fileLength,fileAccessI,md5,1024*100,0);

        } catch (Exception e) {
            uploadError(moduleContext, 0, "读取文件失败");
        }
    }

    /**
     * Posts every chunk from a single loop and does not wait for each reply; the server's answers
     * come back later, in any order, through separate callbacks.
     */
    public static void uploadFile_old(UZModuleContext moduleContext,String path_file){

        try {
            String md5 = Utils.md5(Utils.readFile(path_file));
            FileAccessExt fileAccessI = new FileAccessExt(path_file, 0L);
            Long fileLength = fileAccessI.getFileLength();//返回文件的总字节数
            int maxLength=1024*100;
            long offset=0;
            while (offset < fileLength) {
                if(fileLength-offset<maxLength)/*最大上传*/{
                    // maxLength is reduced only for the last chunk, so every earlier chunk has the
                    // full 102400 bytes.
                    maxLength=(int)(fileLength-offset);
                }

                FileAccessExt.Detail detail = fileAccessI.getContent(offset, maxLength);
                long available =detail.length;
                FinalHttp fh = new FinalHttp();
                fh.configTimeout(120000);
                AjaxParams http_params = new AjaxParams();
                http_params.put("fileName", "1.jpg");
                http_params.put("Data", Base64.encodeToString(detail.data, Base64.DEFAULT));
                http_params.put("md5", md5);
                http_params.put("totalLength", fileLength.toString());
                http_params.put("offset", offset+"");
                http_params.put("length", detail.length+"");
                fh.post("https://upload.example/upload/restuploadWithRange.aspx", http_params, new AjaxCallBack<String>() {
                    @Override
                    public void onStart() {
                    }
                    @Override
                    public void onSuccess(String response) {

                        Log.i("BBB", response);
                        try
                        {
                            // Only a reply with a non-zero ResponseCode or containing "http"
                            // reaches the module. Replies that are not JSON are only printed.
                            if(new JSONObject(response).getInt("ResponseCode") != 0 || response.contains("http")) {
                                JSONObject resultMap=new JSONObject();
                                resultMap.put("result",response);
                                moduleContext.success(resultMap,true);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();

                        }


                    }
                    @Override
                    public void onFailure(Throwable t, int errorNo, String errorMsg) {
                        uploadError(moduleContext, errorNo, "上传失败");
                    }
                });

                // The offset grows by the bytes actually read. After that, the loop waits 130 ms
                // before sending the next chunk.
                offset += available;
                Thread.sleep(130);
            }

        } catch (Exception e) {
            uploadError(moduleContext, 0, "读取文件失败");
        }
    }

    /**
     * Returns "" at once. The server's reply reaches the module later, through the callback, as
     * {"result": response}.
     */
    public static Object uploadImage(final UZModuleContext moduleContext,String imageBase64,String fileName,String appId,String sessionId){

        // A null or empty fileName falls back to "1.jpg".
        if(Utils.stringIsNullOrEmpty(fileName))
            fileName="1.jpg";

        FinalHttp fh = new FinalHttp();
        fh.configTimeout(120000);
        AjaxParams http_params = new AjaxParams();
        http_params.put("fileName", fileName);
        // The Data field carries the imageBase64 argument as given; no file is read here.
        http_params.put("Data", imageBase64);
        http_params.put("app_id", appId);
        http_params.put("SessionId",sessionId);
        fh.post("https://upload.example/upload/restUpload.aspx", http_params, new AjaxCallBack<String>() {
            @Override
            public void onStart() {
            }
            @Override
            public void onSuccess(String response) {
                Log.i("BBB", response);
                JSONObject resultMap =null;
                try {
                    resultMap=new JSONObject();
                    resultMap.put("result",response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(resultMap,true);
            }

            // A failure is printed, and the module gets the error.
            @Override
            public void onFailure(Throwable t, int errorNo, String errorMsg) {
                try {
                    throw new Exception(errorMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                uploadError(moduleContext, errorNo, "上传失败");
            }
        });
        return "";

    }

    /**
     * Reads method, url, timeout and params from the module call. Only GET and POST, in any letter
     * case, send a request; any other method falls through both branches with no callback.
     */
    public static void ajax(UZModuleContext moduleContext){
        String method=moduleContext.optString("method");
        String url=moduleContext.optString("url");
        int timeout=moduleContext.optInt("timeout");
        try{


            // A missing, zero or negative timeout becomes 20 seconds. It is used only as the
            // OkHttp read timeout.
            if(timeout<=0){
                timeout=20;//默认20秒超时
            }
            JSONObject params=moduleContext.optJSONObject("params");

            String postParam="";
            if(params!=null) {

                // Each value is URL-encoded in UTF-8 and joined as key=value&. For example,
                // {"a":"1 2","b":"x"} gives "a=1+2&b=x&", with the key order set by the JSONObject
                // iterator. A key whose encoding throws is left out.
                Iterator<String> it = params.keys();
                while(it.hasNext()) {// 遍历JSONObject
                    String key = it.next();
                    // getString throws JSONException for an absent value, which reaches the outer
                    // catch as "异常错误".
                    String value = params.getString(key);
                    try {
                        postParam += (key + "=" + java.net.URLEncoder.encode(value, "utf-8") + "&");
                    } catch (Exception e) {

                    }
                }
            }
            if(!Utils.stringIsNullOrEmpty(postParam)) {
                // Drops the trailing "&" left by the loop.
                postParam = postParam.substring(0, postParam.lastIndexOf("&"));
            }
            if(method.toUpperCase().equals("GET")) {

                if (!Utils.stringIsNullOrEmpty(postParam)) {
                    // When the URL already has a query, the parameters are appended with "&". For
                    // example, "u?x=1" becomes "u?x=1&a=1+2&b=x".
                    if(url.indexOf("?")>=0){
                        url += ("&" + postParam);
                    }else{
                        url += ("?" + postParam);
                    }
                }

                final OkHttpClient client = new OkHttpClient.Builder().readTimeout(timeout, TimeUnit.SECONDS).build();

                final Request request=new Request.Builder().url(url).removeHeader("User-Agent")
                        .addHeader("User-Agent",formatUserAgent(moduleContext.getContext())).build();

                final Call call=client.newCall(request);
                // call.execute blocks, so it runs on a new thread. Every outcome is sent from that
                // thread.
                new Thread(new Runnable()
                {
                    @Override
                    public void run(){
                        Response response=null;
                        try
                        {
                            response=call.execute();
                            // Any status other than 200, including other 2xx codes, is an error
                            // that carries that status code.
                            if(response.code()!=200)
                            {
                                response.close();
                                BrironixUtils.log(null,"Test","错误");
                                JSONObject error=new JSONObject();
                                try{
                                    error.put("statusCode",response.code());
                                    error.put("msg","请求错误");
                                }catch(JSONException e2){
                                }
                                moduleContext.error(null,error,true);
                            }
                            else
                            {
                                // The body can be read only once. It must be a JSON object; a JSON
                                // array or plain text is a parse error with statusCode 0.
                                String responseData =response.body().string();// 应在子线程中执行
                                BrironixUtils.log(null,"Test",responseData);
                                JSONObject json_r=null;
                                Log.d("BBB","aaaaa: "+response.code()+">>");
                                try{
                                    json_r = new JSONObject(responseData);
                                }catch(JSONException e2){
                                    JSONObject err_json=new JSONObject();
                                    try{
                                        err_json.put("statusCode",0);
                                        err_json.put("msg","解析错误");
                                    }catch(JSONException e3)
                                    {
                                    }
                                    moduleContext.error(null,err_json,true);
                                    return;
                                }
                                moduleContext.success(json_r,true);
                            }
                        }
                        catch(IOException e1)
                        {
                            JSONObject err_json=new JSONObject();
                            try
                            {
                                err_json.put("statusCode",0);
                                err_json.put("msg","异常错误");
                            }catch(JSONException e2)
                            {

                            }
                            moduleContext.error(null,err_json,true);
                        }
                    }
                }).start();
            }
            // Checked separately from GET. The two names cannot both match, so at most one branch
            // runs.
            if(method.toUpperCase().equals("POST")) {

                MediaType MEDIA_TYPE_FORM
                        = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

                // Even with no params, the form body is posted, as an empty string.
                final Request request = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(MEDIA_TYPE_FORM,postParam))
                        .removeHeader("User-Agent")
                        .addHeader("User-Agent",formatUserAgent(moduleContext.getContext())).build();

                OkHttpClient client = new OkHttpClient.Builder().readTimeout(timeout, TimeUnit.SECONDS).build();

                // enqueue runs the call on OkHttp's own threads, so no extra thread is started
                // here.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure( Call call,  IOException e) {
                        JSONObject err_json=new JSONObject();
                        try{
                            err_json.put("statusCode",0);
                            err_json.put("msg","请求错误");
                        }catch(JSONException e2)
                        {
                        }
                        // Connection failures and timeouts arrive here, with no HTTP status, so
                        // statusCode is 0.
                        moduleContext.error(null,err_json,true);
                    }

                    @Override
                    public void onResponse(Call call,  Response response) throws IOException {
                        try{
                        Log.d("BBB", response.protocol() + " " + response.code() + " " + response.message());
                        if (response.code()!=200)
                        {
                            response.close();
                            JSONObject err_json=new JSONObject();
                            try{
                                err_json.put("statusCode",response.code());
                                err_json.put("msg","请求错误");
                            }catch(JSONException e2)
                            {
                            }
                            moduleContext.error(null,err_json,true);
                        }
                        else
                        {
                            Headers responseHeaders = response.headers();
                            for (int i = 0; i < responseHeaders.size(); i++) {
                                Log.d("BBB", responseHeaders.name(i) + ":" + responseHeaders.value(i));
                            }

                            String responseData =response.body().string();// 应在子线程中执行
                            JSONObject json_r=null;
                            Log.d("BBB","aaaaaaa: "+response.code()+">>");
                            try{
                                json_r = new JSONObject(responseData);
                            }catch(JSONException e2){
                                JSONObject err_json=new JSONObject();
                                try{
                                    err_json.put("statusCode",0);
                                    err_json.put("msg","解析错误");
                                }catch(JSONException e3)
                                {
                                }
                                moduleContext.error(null,err_json,true);
                                return;
                            }
                            moduleContext.success(json_r,true);
                        }
                    }catch(Exception e1) {
                            JSONObject err_json=new JSONObject();
                            try{
                                err_json.put("statusCode",response.code());
                                err_json.put("msg","请求错误");
                            }catch(JSONException e2)
                            {
                            }
                            moduleContext.error(null,err_json,true);
                            }
                    }
                });
            }

        }catch(JSONException e){
            JSONObject err_json=new JSONObject();
            try{
                err_json.put("statusCode",0);
                err_json.put("msg","异常错误");
            }catch (JSONException e1){
            }
            moduleContext.error(null,err_json,true);
        }

    }

    /**
     * Appends the app version after a "/". For example, a default agent "X" and version "1.0" give
     * "X/1.0".
     */
    private static String formatUserAgent(Context context) {
        return getUserAgent(context) + "/" + Utils.getCurrentAppVersion(context);
    }
    private static String getUserAgent(Context context) {
        String userAgent = "";
        // WebSettings.getDefaultUserAgent exists from API 17. On older devices, or if the call
        // throws, the JVM's http.agent property is used instead.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        } else {
            userAgent = System.getProperty("http.agent");
        }
        StringBuffer buffer = new StringBuffer();
        // 将非可打印ASCII字符编码成Unicode格式
        for (int i = 0, length = userAgent.length(); i < length; i++) {
            char c = userAgent.charAt(i);
            if (c > 31 && c < 127) {
                buffer.append(c);
            } else {
                buffer.append(String.format("\\u%04x", Integer.valueOf(c)));
            }
        }
        return buffer.toString();

    }
}

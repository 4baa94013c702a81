/*
 * Registers the saved access code and account with the activation panel in the background, at most
 * one request at a time. schedule builds a per-account key and throttles by it. It then hands a
 * request to transport, which by default is post feeding postPanel. post writes the panel's
 * deviceId, new proof and disabled flag back into the request. schedule saves those only if the
 * stored credentials still match.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ActivationTracker{
    /**
     * A single thread runs the send jobs in order, off the caller's thread.
     */
    private static final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * Guarded by the class lock. It is set when a job is queued and cleared in that job's finally,
     * so a second schedule call returns early.
     */
    private static boolean pending;
    interface Transport{boolean send(JSONObject request)throws Exception;}
    interface PanelTransport{JSONObject send(JSONObject request)throws Exception;}
    /**
     * Volatile and package-visible, so the send step can be swapped while the worker reads it.
     */
    static volatile Transport transport=ActivationTracker::post;
    static volatile PanelTransport panelTransport=ActivationTracker::postPanel;
    private ActivationTracker(){}
    /**
     * The key is code|sha256(user NUL password), so the raw password never goes into prefs as a
     * key. Calls are skipped for an account marked disabled, for 6 hours (21600000 ms) after a
     * success, and for 15 minutes (900000 ms) after an attempt. A stored time later than now does
     * not block. The attempt is written before sending, so a failed job still waits out the 15
     * minutes. A stored proof is reused only for the same key. Results are saved only when the
     * key, recomputed after the send, still equals the one sent.
     */
    public static synchronized void schedule(Context context){final Context app=context.getApplicationContext();DeviceIdentity.token(app);SharedPreferences prefs=app.getSharedPreferences("evsanix",Context.MODE_PRIVATE);final String code=prefs.getString("access_code","");final String user=prefs.getString("access_user","");final String password=prefs.getString("access_password","");if(pending||code.isEmpty()||user.isEmpty()||password.isEmpty())return;String account;try{account=code+'|'+accountHash(user+'\0'+password);}catch(Exception ignored){return;}if(account.equals(prefs.getString("activation_disabled_account","")))return;long now=System.currentTimeMillis();if(account.equals(prefs.getString("activation_account",""))&&now>=prefs.getLong("activation_success",0)&&now-prefs.getLong("activation_success",0)<21600_000)return;if(account.equals(prefs.getString("activation_attempt_account",""))&&now>=prefs.getLong("activation_attempt",0)&&now-prefs.getLong("activation_attempt",0)<900_000)return;prefs.edit().putString("activation_attempt_account",account).putLong("activation_attempt",now).apply();pending=true;worker.execute(()->{try{JSONObject request=new JSONObject();request.put("deviceId",DeviceIdentity.id(app));request.put("deviceToken",DeviceIdentity.token(app));request.put("code",code);request.put("user",user);request.put("password",password);if(account.equals(prefs.getString("activation_proof_account","")))request.put("proof",prefs.getString("activation_proof",""));request.put("platform",app.getPackageName().equals("com.evsanix.tv")?"androidtv":"android");boolean accepted=transport.send(request);if(accepted)DeviceIdentity.accept(app,request.optString("deviceId",""));if(accepted&&account.equals(prefs.getString("access_code","")+'|'+accountHash(prefs.getString("access_user","")+'\0'+prefs.getString("access_password",""))))prefs.edit().putString("activation_account",account).putLong("activation_success",System.currentTimeMillis()).putString("activation_proof_account",account).putString("activation_proof",request.optString("newProof","")).putString("activation_disabled_account",request.optBoolean("disabled")?account:"").apply();}catch(Exception ignored){}finally{synchronized(ActivationTracker.class){pending=false;}}});}
    /**
     * A stored proof replaces user and password. If the panel answers 401 to a proof, the call is
     * retried once with the credentials. Any status other than 200 returns false and leaves the
     * body unchanged.
     */
    static boolean post(JSONObject body)throws Exception{JSONObject panel=new JSONObject();panel.put("code",body.getString("code"));panel.put("platform",body.getString("platform"));if(body.has("deviceToken")){panel.put("deviceToken",body.getString("deviceToken"));panel.put("deviceId",body.getString("deviceId"));}String proof=body.optString("proof","");if(!proof.isEmpty())panel.put("proof",proof);else{panel.put("user",body.getString("user"));panel.put("password",body.getString("password"));}JSONObject response=panelTransport.send(panel);if(response.optInt("httpStatus")==401&&!proof.isEmpty()){panel.remove("proof");panel.put("user",body.getString("user"));panel.put("password",body.getString("password"));response=panelTransport.send(panel);}if(response.optInt("httpStatus")!=HttpURLConnection.HTTP_OK)return false;if(response.has("deviceId"))body.put("deviceId",response.getString("deviceId"));body.put("newProof",response.optString("proof",""));body.put("disabled",response.optBoolean("disabled"));return true;}
    /**
     * Redirects are not followed. A non-200 answer yields only {httpStatus}. A 200 body over 8192
     * bytes throws, and a body that is not JSON throws a JSONException.
     */
    static JSONObject postPanel(JSONObject body)throws Exception{HttpURLConnection connection=null;try{byte[]data=body.toString().getBytes(StandardCharsets.UTF_8);connection=(HttpURLConnection)new URL("https://panel.example/api/activations/client").openConnection();connection.setInstanceFollowRedirects(false);connection.setRequestMethod("POST");connection.setConnectTimeout(10000);connection.setReadTimeout(30000);connection.setRequestProperty("Content-Type","application/json");connection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36");connection.setFixedLengthStreamingMode(data.length);connection.setDoOutput(true);try(OutputStream write=connection.getOutputStream()){write.write(data);}int status=connection.getResponseCode();if(status!=HttpURLConnection.HTTP_OK)return new JSONObject().put("httpStatus",status);try(InputStream read=connection.getInputStream();ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[]buffer=new byte[1024];int length;while((length=read.read(buffer))!=-1){if(output.size()+length>8192)throw new IOException("Resposta excede limite");output.write(buffer,0,length);}JSONObject decoded=new JSONObject(output.toString(StandardCharsets.UTF_8.name()));return decoded.put("httpStatus",status);}}finally{if(connection!=null)connection.disconnect();}}
    /**
     * The whole input is trimmed before hashing, and the result is 64 lowercase hex characters.
     */
    static String accountHash(String value)throws Exception{byte[]hash=MessageDigest.getInstance("SHA-256").digest(value.trim().getBytes(StandardCharsets.UTF_8));StringBuilder text=new StringBuilder();for(byte item:hash)text.append(String.format(Locale.ROOT,"%02x",item&255));return text.toString();}
}

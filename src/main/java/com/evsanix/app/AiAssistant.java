/*
 * Adds an AI "what to watch" button and dialog to an activity's layout and talks to the panel's AI
 * endpoints. request performs every HTTP call. mount asks /api/ai-config whether to show the
 * button. On each search it sends up to 100 candidates from the Candidates provider, plus recent
 * titles, to /api/player/ai. Network work runs on the given Executor, and views are touched only
 * through the Handler after checking that the activity is still alive.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

final class AiAssistant{
/**
 * A null body sends a GET, and otherwise a JSON POST. A status of 400 or more reads the error
 * stream and throws an IOException with the reply's "error" text.
 */
static JSONObject request(String path,JSONObject body)throws Exception{
 HttpURLConnection connection=(HttpURLConnection)new URL("https://panel.example"+path).openConnection();connection.setConnectTimeout(10000);connection.setReadTimeout(25000);
 try{
  if(body!=null){connection.setRequestMethod("POST");connection.setDoOutput(true);connection.setRequestProperty("Content-Type","application/json");byte[]data=body.toString().getBytes(StandardCharsets.UTF_8);connection.setFixedLengthStreamingMode(data.length);try(OutputStream stream=connection.getOutputStream()){stream.write(data);}}
  int status=connection.getResponseCode();
  // A reply over 20000 bytes is rejected. A missing error stream throws, and an error body that is
  // not JSON throws from the parser instead.
  try(InputStream input=status>=400?connection.getErrorStream():connection.getInputStream();ByteArrayOutputStream output=new ByteArrayOutputStream()){if(input==null)throw new IOException("IA indisponível");byte[]buffer=new byte[2048];int length;while((length=input.read(buffer))!=-1){if(output.size()+length>20000)throw new IOException("Resposta inválida");output.write(buffer,0,length);}JSONObject decoded=new JSONObject(output.toString("UTF-8"));if(status>=400)throw new IOException(decoded.optString("error","IA indisponível"));return decoded;}
 }finally{connection.disconnect();}
}
/**
 * Without a saved access code nothing is added. The button starts hidden and stays hidden if the
 * config call fails or reports enabled false.
 */
static void mount(Activity activity,SharedPreferences prefs,LinearLayout root,Executor worker,Handler handler,Candidates provider,Choose choose){if(prefs.getString("access_code","").isEmpty())return;Button open=new Button(activity);open.setText("Assistente IA • O que assistir?");open.setVisibility(View.GONE);root.addView(open);worker.execute(()->{try{JSONObject configuration=request("/api/ai-config",null);boolean enabled=configuration.optBoolean("enabled");handler.post(()->{if(!activity.isDestroyed())open.setVisibility(enabled?View.VISIBLE:View.GONE);});}catch(Exception ignored){}});open.setOnClickListener(source->{LinearLayout panel=new LinearLayout(activity);panel.setOrientation(LinearLayout.VERTICAL);panel.setPadding(24,16,24,16);TextView intro=new TextView(activity);intro.setText("Descreva o que quer assistir. Títulos, categorias e até cinco títulos recentes serão enviados à OpenAI. Senhas e links não são enviados.");panel.addView(intro);EditText prompt=new EditText(activity);prompt.setHint("Ex.: uma comédia para assistir hoje");prompt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});panel.addView(prompt);
// The dialog's views are created fresh on every click, so each opening starts empty.
TextView result=new TextView(activity);panel.addView(result);Button search=new Button(activity);search.setText("Buscar com IA");panel.addView(search);Button suggest=new Button(activity);suggest.setText("Recomendar para mim");panel.addView(suggest);LinearLayout buttons=new LinearLayout(activity);buttons.setOrientation(LinearLayout.VERTICAL);panel.addView(buttons);AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Assistente Evsanix").setView(panel).setNegativeButton("Fechar",null).create();dialog.show();
// "Recommend" sends a fixed prompt, while "search" sends the trimmed text and ignores blanks. Both
// buttons stay disabled until a reply or failure re-enables them. Each candidate's id is its list
// position as a string, so returned ids such as "3" map back to candidates.get(3). Ids that are
// not numbers or fall out of range are skipped. History takes the first five items that
// Profiles.allowed accepts. A reply that arrives after the dialog closes is dropped.
View.OnClickListener run=choice->{String text=choice==suggest?"Sugira o que assistir com base nos meus títulos recentes, evitando repetições.":prompt.getText().toString().trim();if(text.isEmpty())return;search.setEnabled(false);suggest.setEnabled(false);result.setText("Consultando IA…");buttons.removeAllViews();worker.execute(()->{try{List<PlaylistParser.Entry> candidates=provider.get(text);JSONArray available=new JSONArray(),historyAllowed=new JSONArray();for(int position=0;position<candidates.size()&&position<100;position++){PlaylistParser.Entry entry=candidates.get(position);int kind=ContentKind.of(entry);available.put(new JSONObject().put("id",String.valueOf(position)).put("kind",kind==ContentKind.MOVIE?"movie":kind==ContentKind.SERIES?"series":"live").put("name",cut(entry.name,150)).put("category",cut(entry.group,100)));}for(WatchHistory.Item item:WatchHistory.all(prefs)){if(historyAllowed.length()>=5)break;if(Profiles.allowed(prefs,item.entry))historyAllowed.put(cut(item.entry.name,150));}JSONObject response=request("/api/player/ai",new JSONObject().put("code",prefs.getString("access_code","")).put("prompt",text).put("items",available).put("history",historyAllowed));handler.post(()->{if(activity.isDestroyed()||!dialog.isShowing())return;result.setText(response.optString("message"));JSONArray ids=response.optJSONArray("ids");if(ids!=null)for(int count=0;count<ids.length();count++){int index;try{index=Integer.parseInt(ids.optString(count));}catch(Exception ignored){continue;}if(index<0||index>=candidates.size())continue;PlaylistParser.Entry entry=candidates.get(index);Button item=new Button(activity);item.setText(entry.name);item.setOnClickListener(clicked->{dialog.dismiss();choose.select(entry);});buttons.addView(item);}search.setEnabled(true);suggest.setEnabled(true);});}catch(Exception failure){handler.post(()->{if(activity.isDestroyed())return;result.setText(failure.getMessage()==null?"IA indisponível":failure.getMessage());search.setEnabled(true);suggest.setEnabled(true);});}});};search.setOnClickListener(run);suggest.setOnClickListener(run);});}
/**
 * Truncates by UTF-16 char count, so "abcdef" cut to 4 gives "abcd".
 */
static String cut(String value,int length){return value.length()>length?value.substring(0,length):value;}
/**
 * Called on the worker thread with the prompt text. Its list order defines the ids sent to the AI.
 */
interface Candidates{List<PlaylistParser.Entry> get(String prompt)throws Exception;}
/**
 * Runs on the handler's thread after the dialog is dismissed.
 */
interface Choose{void select(PlaylistParser.Entry entry);}
}

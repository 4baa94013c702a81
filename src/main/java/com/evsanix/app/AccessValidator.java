/*
 * Turns an M3U stream link into its player API address and checks that API's account reply.
 * apiAddress derives the address from the link alone, and validateAccount judges the JSON body
 * fetched from it. Each problem with the account becomes a NetworkClient.Failure carrying a
 * user-facing message.
 */
package com.evsanix.app;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessValidator{private AccessValidator(){}
/**
 * Returns null unless the path ends in /get.php and the query has both username= and password=
 * pairs, which are kept raw and in encoded form.
 */
public static String apiAddress(String streamUrl){URI uri=URI.create(streamUrl);String path=uri.getRawPath();if(path==null||!path.endsWith("/get.php")||uri.getRawQuery()==null)return null;String username=null,password=null;for(String part:uri.getRawQuery().split("&")){if(part.startsWith("username="))username=part;if(part.startsWith("password="))password=part;}
if(username==null||password==null)return null;String directory=path.substring(0,path.length()-7);return uri.getScheme()+"://"+uri.getRawAuthority()+directory+"player_api.php?"+username+"&"+password;}
/**
 * auth must be "1" or "true". A blank status passes. An exp_date that is empty, "null", "0" or not
 * numeric is skipped, and any other value at or before nowSeconds fails.
 */
public static void validateAccount(String body,long nowSeconds)throws NetworkClient.Failure{try{JSONObject info=new JSONObject(body).optJSONObject("user_info");if(info==null)throw new NetworkClient.Failure("A API não retornou os dados de validação da conta.");String authorized=info.optString("auth","");if(!authorized.equals("1")&&!authorized.equalsIgnoreCase("true"))throw new NetworkClient.Failure("Usuário ou senha não autorizado pelo servidor.");String status=info.optString("status","");if(!status.isEmpty()&&!status.equalsIgnoreCase("Active"))throw new NetworkClient.Failure("A conta está expirada, suspensa ou desativada no servidor.");String expires=info.optString("exp_date","");if(!expires.isEmpty()&&!expires.equals("null")&&!expires.equals("0")){try{if(Long.parseLong(expires)<=nowSeconds)throw new NetworkClient.Failure("O acesso está vencido. Renove sua conta para continuar.");}catch(NumberFormatException ignored){}}}catch(JSONException error){throw new NetworkClient.Failure("A API retornou um formato inválido para validar o acesso.");}}
}

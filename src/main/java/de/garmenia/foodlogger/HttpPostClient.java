/*
 * Sends form-encoded POST requests with a Basic authorization header and returns either the status
 * or the body as text. postForStatus splits the caller's URL at its first '&', keeping the part
 * before it as the request URL and sending the rest as the body; postForBody keeps the whole URL
 * and builds the body from postParams instead. Both cut their parameters on '&' into a list that
 * joinParams rejoins, escape the URL with HttpGetClient.encodedUrl, and record status and message
 * in public fields, using pseudo-codes 1, 3, 4 and 5 for failures. getProtocol reads the scheme
 * through the context stored by the calling method.
 */
package de.garmenia.foodlogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class HttpPostClient
{
  /**
   * Last HTTP status or failure pseudo-code, with the same meanings as in HttpGetClient.
   */
  public int responseCode;
  public String responseMessage;
  public HttpURLConnection connection = null;

  Context context= null;
  
  /**
   * Puts '&' only between items: ["a=1","b=2"] gives "a=1&b=2", and an empty list gives "".
   */
  private String joinParams(List<String> params) {
	String postData = "";
	boolean first = true;
	for (String param : params) {
      if (first) {
        first = false;
      } else {
    	  postData += "&";
      }
      postData+=param;
	}   
	return postData;
}
  
  public int postForStatus(String requestURL, String user, String password, Context context){
	  
	  // Must be set before getProtocol; that call runs before the try, so a null context throws to
	  // the caller here.
	  this.context = context; 
	  
      boolean resultsFound = true;

      List<String> params = new ArrayList<String>();
      
      requestURL=getProtocol()+requestURL+"&enableutf8=1";

		// Log the URL without its query, which carries the api key and post data
		Log.d("foodlogger",requestURL.split("\\?")[0]);
      
	  String remaining = requestURL.substring(requestURL.indexOf("&")+1,requestURL.length());
	  
	  if(requestURL.indexOf("&") != -1) 
		  requestURL =  requestURL.substring(0,requestURL.indexOf("&"));
	  
	  	
      // Cuts remaining at each '&' into params; a trailing '&' ends the loop without adding an
      // empty item, while "a&&b" yields "a", "" and "b".
      while (resultsFound) {
    	  
	        if (remaining.indexOf("&") == -1) {
	          if (remaining.equals("")) {
	            resultsFound=false;
	          } else {
	        	  params.add(new String(remaining.substring(0, remaining.length())));
	        	  resultsFound = false;
	          }
	        } else {
	        	  params.add(new String(remaining.substring(0, remaining.indexOf("&"))));
	        	  
	        	  remaining = remaining.substring(remaining.indexOf("&")+1,remaining.length());
	        	  
		          if (remaining.equals("")) {
		              resultsFound=false;
		            }
	        }

      }
      Log.d("foodlogger", "Using URLConnection Method");
            try {
	      
	      responseCode=0;
	      responseMessage="";
	      	      
	      System.setProperty("http.keepAlive", "false");

	      URL url = HttpGetClient.encodedUrl(requestURL);
	      
	      connection = (HttpURLConnection) url.openConnection();
	      String encoding = Base64.encodeToString((user+":"+password).getBytes(), Base64.NO_WRAP);
	      connection.setRequestProperty("Authorization", "Basic " + encoding);
	      connection.setDoInput(true);

	      connection.setDoOutput(true);
	      connection.setRequestProperty("Accept-Charset", "UTF-8");
	      
	      connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
	      connection.setRequestMethod("POST");

	      connection.setConnectTimeout(40000);
	      connection.setReadTimeout(40000);

	      // The body must be written and closed before getResponseCode, which completes the
	      // request and waits for the reply.
	      OutputStream os = connection.getOutputStream();
	      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	      writer.write(joinParams(params));
	      writer.flush();
	      writer.close();
	      os.close();
	      
	      responseCode = connection.getResponseCode();
	      responseMessage = connection.getResponseMessage();
	      
	      connection.disconnect();
	      
	      // The early return still runs the finally block; for 200 the method falls through and
	      // returns 200 at the end.
	      if (responseCode!=HttpURLConnection.HTTP_OK)
	    	  return responseCode;
	      
	      
	      
      }catch (SocketTimeoutException ste) {
	  	    ste.printStackTrace();
  		responseCode = 1;
  		responseMessage = "SocketTimeoutException";
  		
  		
  		
      }catch (MalformedURLException e) {
  		e.printStackTrace();
  		responseCode = 3;
  		responseMessage = "MalformedURLException";
  		
  		
  		
        }  catch (IOException e) {
        	e.printStackTrace();
  		responseCode = 4;
  		responseMessage = "IOException";
  		
  		
  		
        }
  	  catch (NullPointerException e) {
        	e.printStackTrace();
  		responseCode = 5;
  		responseMessage = "Keine Daten gesendet";
  		
  		
  		
       
  	
       } catch (Throwable t) {
    	   // Any other failure ends with the status set so far
       } finally {
    	   // Runs on every path, including the early return and the failures caught above.
    	   if (connection != null) connection.disconnect();
       }



      
      
	  // Either the HTTP status or a pseudo-code; an error caught only by Throwable keeps whatever
	  // was assigned, which is 0 if it came before the status was read.
	  return responseCode;
  }
  
  /**
   * Same rule as HttpGetClient.getProtocol: "https:" unless use_https is "" or "0"; the context
   * field must be set first.
   */
  public String getProtocol() {
		// Read and prepare stored preference strings

		SharedPreferences proPrefs =
				context.getSharedPreferences(
						"de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		proPrefs.edit();

		String useHttps = proPrefs.getString("use_https", "1");
		String protocol="http:";
		
		if (useHttps.equals(""))
			protocol="http:";
		else if (useHttps.equals("0"))
			protocol="http:";
		else 
			protocol="https:";
		
		return protocol;
	}
  
  /**
   * Posts postParams as the body to the scheme-prefixed requestURL plus suffix and returns the
   * reply lines, or "" when the status is not 200 or the request fails.
   */
  public String postForBody(String requestURL,String postParams, String suffix, String user, String password, Context context){
	  
	  this.context = context; 

	  boolean resultsFound = true;
	  String fullResponse="";
	  String remaining;
	  
	  List<String> params = new ArrayList<String>();
	  
	  
	  // The segment before the first '&' of postParams is dropped: "x&a=1&b=2" posts "a=1&b=2".
	  // Without any '&', indexOf gives -1, so the whole string is kept.
	  remaining = postParams.substring(postParams.indexOf("&")+1,postParams.length());

	  // Log the URL without its query, which carries the api key
	  Log.d("foodlogger",requestURL.split("\\?")[0]);
	  	  
	  // Logging happens before the scheme and suffix are added; here "&enableutf8=1" stays in the
	  // URL rather than going into the body.
	  requestURL = getProtocol()+requestURL+suffix+"&enableutf8=1";

	  while (resultsFound) {
		  
	        if (remaining.indexOf("&") == -1) {
	          if (remaining.equals("")) {
	            resultsFound=false;
	          } else {
	        	  params.add(new String(remaining.substring(0, remaining.length())));
	        	  resultsFound = false;
	          }
	        } else {
	        	  params.add(new String(remaining.substring(0, remaining.indexOf("&"))));
	        	  
	        	  remaining = remaining.substring(remaining.indexOf("&")+1,remaining.length());
	        	  
		          if (remaining.equals("")) {
		              resultsFound=false;
		            }
	        }

	  	}
	  
	  Log.d("foodlogger", "Using URLConnection Method");
	  try {
		  
	      responseCode=0;
	      responseMessage="";
	      
	      System.setProperty("http.keepAlive", "false");

	      URL url = HttpGetClient.encodedUrl(requestURL);
	      
	      connection =  (HttpURLConnection) url.openConnection();
	      String encoding = Base64.encodeToString((user+":"+password).getBytes(), Base64.NO_WRAP);
	      connection.setRequestProperty("Authorization", "Basic " + encoding);
	      connection.setDoInput(true);

	      connection.setDoOutput(true);
	      connection.setRequestProperty("Accept-Charset", "UTF-8");
	      
	      connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
	      connection.setRequestMethod("POST");

	      connection.setConnectTimeout(40000);
	      connection.setReadTimeout(40000);

	      OutputStream os = connection.getOutputStream();
	      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	      writer.write(joinParams(params));
	      writer.flush();
	      writer.close();
	      os.close();
	      
	      responseCode = connection.getResponseCode();
	      responseMessage = connection.getResponseMessage();
	      // fullResponse is still "" here, so callers see a non-200 reply only through
	      // responseCode.
	      if (responseCode!=HttpURLConnection.HTTP_OK)
	    	  return fullResponse;

	      InputStream is = connection.getInputStream();
	      BufferedReader in = new BufferedReader(
	    		    new InputStreamReader(is));

	    	    // Each line is followed by '\r', including the last, so "a\nb" is returned as
	    	    // "a\rb\r".
	    	    String line; StringBuffer response = new StringBuffer();  
	    	    while((line = in.readLine()) != null) {
	    	      response.append(line);
	    	      response.append('\r');
	    	    }
	    	    in.close();

	    	    // Assigned only after the whole body is read, so the result is either complete or
	    	    // empty.
	    	    fullResponse = response.toString();
      }catch (SocketTimeoutException ste) {
	  	    ste.printStackTrace();
     		responseCode = 1;
     		responseMessage = "SocketTimeoutException";
  		
  		
     		
       }catch (MalformedURLException e) {
   		e.printStackTrace();
  		responseCode = 3;
  		responseMessage = "MalformedURLException";
  		
  		
  		
         }  catch (IOException e) {
        	 e.printStackTrace();
  		responseCode = 4;
  		responseMessage = "IOException";
  		
  		
  		
         }
   	  catch (NullPointerException e) {
        	 e.printStackTrace();
  		responseCode = 5;
  		responseMessage = "Keine Daten gesendet";
  		
  		
  		
        
   	
        } catch (Throwable t) {
     	   // Any other failure returns the response read so far
        } finally {
     	   if (connection != null) connection.disconnect();
        }

	  
  return fullResponse;

  }
}

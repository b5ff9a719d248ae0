/*
 * Sends one HTTP GET per call, optionally with a Basic authorization header, and leaves the
 * outcome in public fields instead of returning it. Each request method stores the Context for
 * getProtocol, builds the URL from the preferred scheme plus "&enableutf8=1", escapes it through
 * encodedUrl and connects with 40 second timeouts. On status 200 the body stays open as
 * responseStream for the caller; failures set small pseudo-codes and fixed messages.
 */
package de.garmenia.foodlogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpGetClient {
  /**
   * HTTP status, or a pseudo-code: 1 timeout, 3 malformed URL, 4 other I/O failure, 5 null
   * pointer.
   */
  public int responseCode;
  /**
   * Assigned only on status 200 and never cleared, so check responseCode before reading it.
   */
  public BufferedInputStream responseStream;
  public String responseMessage;
  HttpURLConnection connection = null;

  Context context= null;
  /**
   * The default "1" and any value except "" or "0" give "https:"; the colon is included so the
   * passed URL follows it directly.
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

  // Steuerzeichen, Leerzeichen und Nicht-ASCII-Zeichen im URL als %XX (UTF-8) senden, wie Androids HTTP-Stack
  static URL encodedUrl(String requestURL) throws MalformedURLException {
	  StringBuilder encoded = new StringBuilder();
	  // Bytes are signed, so every UTF-8 byte of a non-ASCII character is negative and gets
	  // escaped too; b & 0xff restores 0x80 to 0xFF for the hex digits.
	  for (byte b : requestURL.getBytes(StandardCharsets.UTF_8)) {
		  // Example: a space becomes %20 and 'ä' (C3 A4) becomes %C3%A4, while '%' passes
		  // unchanged so existing escapes survive.
		  if (b <= 0x20 || b == 0x7f) encoded.append(String.format("%%%02X", b & 0xff));
		  else encoded.append((char) b);
	  }
	  return new URL(encoded.toString());
  }

  public void requestGet(String requestURL, Context context)  {
	  Log.d("foodlogger", "Using URLConnection Method");

	
	// Must precede getProtocol; a null context throws inside the try and ends as pseudo-code 5.
	this.context = context;

      try {
      responseCode=0;
      responseMessage="";
      // The appended parameter starts with '&', so the passed URL is expected to carry its query
      // already.
      requestURL=getProtocol()+requestURL+"&enableutf8=1";
      // System properties are process-wide, so this setting is not limited to this request.
      System.setProperty("http.keepAlive", "false");

      // Log the URL without its query, which carries the api key
      Log.d("foodlogger",requestURL.split("\\?")[0]);



      URL url = encodedUrl(requestURL);

      connection = (HttpURLConnection) url.openConnection();

      connection.setDoInput(true);
      connection.setDoOutput(false);

      //NO AUTHENTICATION
      connection.setRequestProperty("Accept-Charset", "UTF-8");
      connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
      connection.setRequestMethod("GET");

      connection.setConnectTimeout(40000);
      connection.setReadTimeout(40000);

      connection.connect();

      responseCode = connection.getResponseCode();
      responseMessage = connection.getResponseMessage();

      if (responseCode == HttpURLConnection.HTTP_OK) {
          // Retrieve the response body as an InputStream.
          responseStream = new BufferedInputStream(connection.getInputStream());
      }
      
      
      } catch ( SocketTimeoutException ste) {
          ste.printStackTrace();
        // Both exceptions extend IOException, so these catches must stay ahead of the IOException
        // catch to compile.
        responseCode = 1;
        responseMessage = "SocketTimeoutException";

      } catch (MalformedURLException e) {
          e.printStackTrace();
        responseCode = 3;
        responseMessage = "MalformedURLException";

      } catch (IOException e) {
          e.printStackTrace();
        responseCode = 4;
        responseMessage = "IOException";

      }
      catch (NullPointerException e) {
          e.printStackTrace();
        responseCode = 5;
        responseMessage = "Keine Daten gesendet";

      }
  }
  
  public void requestGetWithAuth(String requestURL, String user, String password, Context context)  {
	  Log.d("foodlogger", "Using URLConnection Method");

	
	this.context = context;

      try {
      responseCode=0;
      responseMessage="";
      requestURL=getProtocol()+requestURL+"&enableutf8=1";
      System.setProperty("http.keepAlive", "false");

      // Log the URL without its query, which carries the api key
      Log.d("foodlogger",requestURL.split("\\?")[0]);



      URL url = encodedUrl(requestURL);

      connection = (HttpURLConnection) url.openConnection();
      
      // The header value for user "a" and password "b" is "Basic YTpi"; NO_WRAP keeps it on one
      // line.
      String encoding = Base64.encodeToString((user+":"+password).getBytes(), Base64.NO_WRAP);
      connection.setRequestProperty("Authorization", "Basic " + encoding);

      connection.setDoInput(true);
      connection.setDoOutput(false);

      connection.setRequestProperty("Accept-Charset", "UTF-8");
      connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
      connection.setRequestMethod("GET");

      connection.setConnectTimeout(40000);
      connection.setReadTimeout(40000);

      connection.connect();

      responseCode = connection.getResponseCode();
      responseMessage = connection.getResponseMessage();

      if (responseCode == HttpURLConnection.HTTP_OK) {
          // Retrieve the response body as an InputStream.
          responseStream = new BufferedInputStream(connection.getInputStream());
      }
      
      
      } catch ( SocketTimeoutException ste) {
          ste.printStackTrace();
        responseCode = 1;
        responseMessage = "SocketTimeoutException";

      } catch (MalformedURLException e) {
          e.printStackTrace();
        responseCode = 3;
        responseMessage = "MalformedURLException";

      } catch (IOException e) {
          e.printStackTrace();
        responseCode = 4;
        responseMessage = "IOException";

      }
      catch (NullPointerException e) {
          e.printStackTrace();
        responseCode = 5;
        responseMessage = "Keine Daten gesendet";

      }
  }

  
}

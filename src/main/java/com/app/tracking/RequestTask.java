/*
 * Runnable that turns one plain query string into a single GET request to the tracking host. It
 * encrypts the query, strips line breaks, URL-encodes the result and sends it as the q parameter.
 * It is queued on TaskExecutor and runs on that executor's worker thread. Failures are printed and
 * never rethrown from run.
 */
package com.app.tracking;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class RequestTask implements Runnable {
    private String baseUrl = ".tracking-service.example/app/";
    private String params;
    private String encryptedParams;
    RequestTask(String params) {
        this.params = params;
    }

    // sends the encrypted query to the tracking server
    private void sendRequest(String message) throws TrackingException {

        final String requestParam = "q=" + message;
        // The host is read at send time from TrackingUtil.host, which startSession sets.
        baseUrl = "https://" + TrackingUtil.host + baseUrl;
        try {

        	URL url = new URL(baseUrl + "?" + requestParam);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.setRequestMethod("GET");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // getResponseCode is the call that actually sends the request; the response body is
            // never read.
            int resCode = conn.getResponseCode();
            TrackingUtil.log("resCode : " + resCode);
            conn.disconnect();

            TrackingUtil.log("response : " + conn.getResponseMessage());
            TrackingUtil.log("message : " + requestParam);

        }catch (MalformedURLException e) {
            e.printStackTrace();
            throw new TrackingException(e);
        }catch ( IOException e) {
            e.printStackTrace();
            throw new TrackingException(e);
        } catch ( Exception e) {
            e.printStackTrace();
            throw new TrackingException(e);
        }

    }

    @Override
    public void run() {
    	// A null query sends nothing.
    	if(this.params!=null){
    		try { this.encryptedParams = AesEncryptor.encrypt(params);
            } catch (NullPointerException e) { e.printStackTrace();
            }
            // Base64.DEFAULT breaks lines every 76 characters. Removing them keeps the ciphertext
            // on one URL line.
            this.encryptedParams = this.encryptedParams.replace("\n", "");

			if(this.encryptedParams != null){
				try {
					// Base64 text can hold '+', '/' and '=', which would change meaning in a query
					// string. For example, "a+b=" becomes "a%2Bb%3D".
					this.encryptedParams = URLEncoder.encode(this.encryptedParams, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					sendRequest(this.encryptedParams);
				} catch (TrackingException e) {
					e.printStackTrace();
				}
			}
    	}    	
    }

}

/*
 * Small HTTP helpers for servlet code: they build the base URL of an incoming request, fetch a
 * URL's status and body with Apache HttpClient, and write a status, content type and body to a
 * servlet response.
 */
package com.rennero.upgrader.utils;

import com.rennero.upgrader.models.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

public class HttpUtils {
    public static String getBaseUrl(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getRequestURL().toString().split("/")[2];
    }

    /**
     * The status and body are returned for any status code, not only success; lines are joined
     * with no separator because readLine strips line terminators.
     */
    public static Response httpGet(String urlString) {
        try (DefaultHttpClient client = new DefaultHttpClient()) {
            HttpResponse httpResponse = client.execute(new HttpGet(urlString));
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            return new Response(httpResponse.getStatusLine().getStatusCode(), body.toString());
        } catch (IOException e) {
            throw new RuntimeException(String.format("%s : Unable to connect to the server. Please check your internet connection and then retry.", LOG_TAG), e);
        } catch (Exception e) {
            throw new RuntimeException(String.format("%s : Encountered error while getting the response from url : %s", LOG_TAG, urlString), e);
        }
    }

    public static void writeResponse(HttpServletResponse response, String responseMessage, int statusCode, String contentType) {
        response.setStatus(statusCode);
        response.setContentType(contentType);
        // Closing the writer at the end of try-with-resources also commits the response, so
        // nothing more can be written to it after this call.
        try (PrintWriter out = response.getWriter()) {
            out.write(responseMessage);
        }catch (IOException e) {
            throw new RuntimeException(String.format("%s : Encountered exception while writing response ", LOG_TAG),e);
        }
    }
}

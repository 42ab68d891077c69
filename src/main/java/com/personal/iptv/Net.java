/*
 * Runs blocking HTTP calls and hands their outcome back to the main thread. request opens the
 * connection, POSTs an optional UTF-8 text body, reads the reply and throws on any non-2xx status.
 * runRequest wraps request, catches every failure and posts a NetResultTask to MAIN, tagged 0
 * with the response or 1 with an error message. succeed and fail pass the outcome to a Result
 * callback and always leave the other argument null. internetUp gives a yes/no reachability answer
 * built on short probes.
 */
package com.personal.iptv;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Net {
   static final String FEED = "https://app.example/api/v1/";
   /**
    * Two worker threads, so at most two submitted jobs run at once; async queues its work here.
    */
   static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
   /**
    * Bound to the main looper, so anything posted through it, including results, runs on the UI
    * thread.
    */
   static final Handler MAIN = new Handler(Looper.getMainLooper());

   private Net() {
   }

   public static void dispatchSuccess(Result result, String response) {
      succeed(result, response);
   }

   public static void dispatchFailure(Result result, String error) {
      fail(result, error);
   }

   public static void dispatchRequest(String url, String body, Result result) {
      runRequest(url, body, result);
   }

   static void fail(Net.Result result, String error) {
      result.done(null, error);
   }

   // Own backend first, then a public connectivity probe.
   public static boolean internetUp() {
      boolean up;
      // The second probe runs only when the first fails, so a healthy backend costs one round
      // trip; both calls block, so callers must stay off the main thread.
      if (!reachable("https://app.example/api/v1/health") && !reachable("https://www.google.com/generate_204")) {
         up = false;
      } else {
         up = true;
      }

      return up;
   }

   private static boolean reachable(String url) {
      HttpURLConnection connection = null;

      try {
         connection = (HttpURLConnection)(new URL(url)).openConnection();
         connection.setConnectTimeout(4000);
         connection.setReadTimeout(4000);
         connection.setRequestProperty("User-Agent", "Hooksha-Android");
         // Any status counts as reachable, even 404 or 500; a reply that is not valid HTTP gives
         // -1, and connect or read failures after 4 seconds land in the catch.
         return connection.getResponseCode() > 0;
      } catch (Exception e) {
         return false;
      } finally {
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   public static String request(String url, String body) throws Exception {
      return request(url, body, 30000);
   }

   // A non-null body turns the call into a POST.
   public static String request(String url, String body, int readTimeout) throws Exception {
      HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();

      try {
         connection.setConnectTimeout(12000);
         connection.setReadTimeout(readTimeout);
         connection.setRequestProperty("Accept", "application/json");
         connection.setRequestProperty("User-Agent", "Hooksha-Android");
         if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain");
            try (OutputStream output = connection.getOutputStream()) {
               output.write(body.getBytes(StandardCharsets.UTF_8));
            }
         }

         int code = connection.getResponseCode();
         InputStream input;
         // The error stream may be null, in which case the collected reply text stays empty.
         if (code >= 200 && code < 300) {
            input = connection.getInputStream();
         } else {
            input = connection.getErrorStream();
         }

         StringBuilder builder = new StringBuilder();
         if (input != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
               while(true) {
                  String line = reader.readLine();
                  if (line == null) {
                     break;
                  }

                  // readLine drops line terminators, so a multi-line reply comes back joined into
                  // one line.
                  builder.append(line);
               }
            }
         }

         // The body is read even on failure but then discarded; the caller sees only "HTTP" plus
         // the code, for example HTTP 404.
         if (code < 200 || code >= 300) {
            throw new Exception("HTTP " + code);
         }

         return builder.toString();
      } finally {
         connection.disconnect();
      }
   }

   private static void runRequest(String url, String body, Net.Result result) {
      try {
         String response = request(url, body);
         MAIN.post(new NetResultTask(result, response, 0));
      } catch (Exception e) {
         String message;
         // Falls back to the exception's class name, such as SocketTimeoutException, so the error
         // string passed on is never null.
         if (e.getMessage() == null) {
            message = e.getClass().getSimpleName();
         } else {
            message = e.getMessage();
         }

         MAIN.post(new NetResultTask(result, message, 1));
      }

   }

   static void succeed(Net.Result result, String response) {
      result.done(response, null);
   }

   public static void async(String url, String body, Net.Result result) {
      EXECUTOR.execute(() -> runRequest(url, body, result));
   }

   public interface Result {
      void done(String response, String error);
   }
}

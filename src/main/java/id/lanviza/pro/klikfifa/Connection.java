/*
 * Sends login data and device-registration messages to backend endpoints from Constant, using
 * OkHttp inside AsyncTask subclasses. getConfiguration starts ConnectConfig and waits on its
 * result, so its caller gets the parsed JSON reply or null. Each of the four Register methods
 * starts a separate task and returns at once without a result. Each of these tasks posts a JSON
 * body holding a device id, GAME_CODE and an action name to URL_REG_TOKEN. The tasks share no
 * state: each builds its own client and request, and each of them reads only the first of the
 * strings it is given.
 */
package id.lanviza.pro.klikfifa;

import android.os.AsyncTask;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Connection extends AppCompatActivity {

    public String PACKAGE_NAME;

    /**
     * loginparam must have at least six elements; elements 2 to 5 are used, in the order
     * ConnectConfig reads them: package name, username, password, device id. Elements 0 and 1 are
     * ignored.
     */
    public JSONObject getConfiguration(final String[] loginparam) throws ExecutionException, InterruptedException {

        // The four values go to ConnectConfig as separate params, so any character may stand in them.
        String[] loginparams = {loginparam[2], loginparam[3], loginparam[4], loginparam[5]};

        // get() makes the call synchronous: the calling thread waits until doInBackground returns,
        // and the ExecutionException and InterruptedException declared above come from this wait.
        return new ConnectConfig().execute(loginparams).get();

    }

    public void RegisterDevice(final String DevID) {
        // The two "23" strings are extra task params; RegDevice reads only params[0], so they have
        // no effect on the request.
        new RegDevice().execute(DevID,"23","23");
    }

    public void RegisterDeviceType(final String param) {
        // param must be the device type, then '&', then the device id; for "tablet&abc" the type
        // is "tablet" and the id is "abc", and with "a&b&c" the id is "b" and "c" is dropped.
        new RegDevType().execute(param,"23","23");
    }

    public void RegisterDeviceLocation(final String param) {
        // Same "value&devid" shape as RegisterDeviceType, with the location before the '&'.
        new RegDevLocation().execute(param,"23","23");
    }

    public void RegisterAPILocation(final String param) {
        // Sends the same "location&devid" shape as RegisterDeviceLocation, but RegGAPILocation
        // tags it with the action "gapi" instead of "location".
        new RegGAPILocation().execute(param,"23","23");
    }

    /**
     * Posts package name, username, password and device id as a JSON login request to URL_LOGIN
     * and returns the reply parsed as a JSONObject.
     */
    private class ConnectConfig extends AsyncTask<String, String, JSONObject> {
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            JSONObject postdata = new JSONObject();

            String packageName = params[0];
            String username = params[1];
            String password = params[2];
            String deviceId = params[3];

            // Base64.DEFAULT adds a trailing newline, so "abc" is sent as "YWJj\n"; the receiving
            // side gets that exact text in each field.
            String encBase64Package = Base64.encodeToString(packageName.getBytes(), Base64.DEFAULT);
            String encBase64User = Base64.encodeToString(username.getBytes(), Base64.DEFAULT);
            String encBase64Pass = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
            String encBase64DevID = Base64.encodeToString(deviceId.getBytes(), Base64.DEFAULT);

            // Each put has its own try, so a key that fails is skipped and the remaining keys are
            // still added.
            try {postdata.put("package", encBase64Package);}
            catch (JSONException e) {e.printStackTrace();}

            try {postdata.put("usid", encBase64User);}
            catch (JSONException e) {e.printStackTrace();}

            try {postdata.put("paid", encBase64Pass);}
            catch (JSONException e) {e.printStackTrace();}

            try {postdata.put("devid", encBase64DevID);}
            catch (JSONException e) {e.printStackTrace();}

            try {postdata.put("code", Constant.GAME_CODE);}
            catch (JSONException e) {e.printStackTrace();}

            // Stays null when the call or the parse fails, and that null is what getConfiguration
            // returns.
            JSONObject data = null;

            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(mediaType, String.valueOf(postdata));
            Request request = new Request.Builder()
                    .url(Constant.URL_LOGIN)
                    .post(body)
                    .addHeader("content-type", "application/x-www-form-urlencoded")
                    .addHeader("cache-control", "no-cache")
                    .build();

            // The status code is not checked: any body is parsed, and one that is not a JSON
            // object raises JSONException and leaves data null. try-with-resources closes the
            // response after the body is read.
            try (Response response = client.newCall(request).execute()) {
                data = new JSONObject(response.body().string());
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return data;
        }
    }

    /**
     * Posts the bare device id with action "register"; doInBackground returns "success" whatever
     * the outcome.
     */
    private class RegDevice extends AsyncTask<String, String, String> {

        public Exception exception;

        @Override
        public String doInBackground(String... params) {
            trigger(params[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        private void trigger(final String data){
            try {
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                JSONObject postdata = new JSONObject();

                // data is the whole params[0] string, put in unchanged, with no '&' splitting.
                postdata.put("deviceid", data);
                postdata.put("code", Constant.GAME_CODE);
                postdata.put("action", "register");

                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(mediaType, String.valueOf(postdata));
                Request request = new Request.Builder()
                        .url(Constant.URL_REG_TOKEN)
                        .post(body)
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .addHeader("cache-control", "no-cache")
                        .build();

                // The response is closed without reading it, which releases the connection;
                // nothing from the reply is used.
                client.newCall(request).execute().close();
            } catch (IOException e) {
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a device type with action "devicetype"; the input is split into type and id on '&'.
     */
    private class RegDevType extends AsyncTask<String, String, String> {

        public Exception exception;

        @Override
        public String doInBackground(String... params) {
            trigger(params[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        private void trigger(final String data){
            try {
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

                JSONObject postdata = new JSONObject();
                // A string without '&' gives a one-element array, so arr[1] throws
                // ArrayIndexOutOfBoundsException, which neither catch below handles.
                String[] arr = data.split("&");
                String datatype = arr[0];
                String devid = arr[1];

                postdata.put("deviceid", devid);
                postdata.put("code", Constant.GAME_CODE);
                postdata.put("devicetype", datatype);
                postdata.put("action", "devicetype");

                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(mediaType, String.valueOf(postdata));
                Request request = new Request.Builder()
                        .url(Constant.URL_REG_TOKEN)
                        .post(body)
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .addHeader("cache-control", "no-cache")
                        .build();

                // As in RegDevice, only the send matters; an IOException is dropped and a
                // JSONException is printed.
                client.newCall(request).execute().close();
            } catch (IOException e) {
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a location with action "location"; input is "location&devid".
     */
    private class RegDevLocation extends AsyncTask<String, String, String> {

        public Exception exception;

        @Override
        public String doInBackground(String... params) {
            trigger(params[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        private void trigger(final String data){
            try {
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

                JSONObject postdata = new JSONObject();
                // Split on '&' only, so a location string holding '&' moves part of itself into
                // the id slot.
                String[] arr = data.split("&");
                String location = arr[0];
                String devid = arr[1];

                postdata.put("deviceid", devid);
                postdata.put("code", Constant.GAME_CODE);
                postdata.put("location", location);
                postdata.put("action", "location");

                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(mediaType, String.valueOf(postdata));
                Request request = new Request.Builder()
                        .url(Constant.URL_REG_TOKEN)
                        .post(body)
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .addHeader("cache-control", "no-cache")
                        .build();

                client.newCall(request).execute().close();
            } catch (IOException e) {
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Same request shape as RegDevLocation; only the action value "gapi" sets the two apart at the
     * server.
     */
    private class RegGAPILocation extends AsyncTask<String, String, String> {

        public Exception exception;

        @Override
        public String doInBackground(String... params) {
            trigger(params[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        private void trigger(final String data){
            try {
                String location;
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

                JSONObject postdata = new JSONObject();
                String[] arr = data.split("&");
                location = arr[0];
                String devid = arr[1];

                postdata.put("deviceid", devid);
                postdata.put("code", Constant.GAME_CODE);
                postdata.put("location", location);
                postdata.put("action", "gapi");

                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(mediaType, String.valueOf(postdata));
                Request request = new Request.Builder()
                        .url(Constant.URL_REG_TOKEN)
                        .post(body)
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .addHeader("cache-control", "no-cache")
                        .build();

                client.newCall(request).execute().close();
            } catch (IOException e) {
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
}

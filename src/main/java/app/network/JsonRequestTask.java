/*
 * Performs HTTP requests on an AsyncTask background thread, writing query parameters into the
 * request body and parsing each reply as a JSONObject. doInBackground unpacks the URL, a base
 * query string and an optional list of suffixes, calling fetchJson once or once per suffix.
 * onPostExecute hands the final JSONObject to the listener on the main thread, tagged with
 * requestId. In debug builds fetchJson turns exceptions into an object holding "exception_msg"
 * rather than returning null.
 */
package app.network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ResponseListener;
import app.config.FeatureFlags;

//=======================================================================
// Request 요청을 위한 AsyncTask Class
//=======================================================================
public class JsonRequestTask extends AsyncTask<Object, String, JSONObject> {
    /**
     * Echoed back in onJsonResponse so one listener can tell several tasks apart.
     */
    public int requestId;
    public String tag = "RequestJSONobjAsyncTask";
    public ResponseListener listener;

    //=========================================================================
    // 요청 결과를 받기위한 생성자
    // param) int requestId - 요청 결과를 가리키기 위한 id
    // param) ResponseListener listener - 응답을 받기위한 interface
    //=========================================================================
    public JsonRequestTask(int requestId, ResponseListener listener) {
        this.requestId = requestId;
        this.listener = listener;
    }

    //======================================================
    // Background에서 실행되는 task 부분
    // param) Object... params - 요청에 필요한 파라미터
    //======================================================
    @Override
    public JSONObject doInBackground(Object... params) {
        JSONObject json = null;

        try {
            // Expected params are a String URL, a String query string, and an ArrayList of
            // suffixes or null. A wrong type throws ClassCastException and ends in the catch
            // below.
            String requestUrl = (String) params[0];
            String queryParams = (String) params[1];
            ArrayList list = (ArrayList) params[2]; 	// queryParams의 요소를 담은 ArrayList
            String msg = "";

            if(list == null) {
                json = fetchJson(requestUrl, queryParams); 	// fetch json(url, queryparam)

                if(FeatureFlags.DEBUG) {
                    msg = "url: " + requestUrl + "?" + queryParams;
                }

            } else {
                // Suffixes are requested one after another and only the last reply is kept. For
                // example, queryParams "id=" with list ["1", "2"] sends "id=1" and then "id=2",
                // and returns the reply for "id=2". An empty list returns null.
                for(int i = 0; i < list.size(); i++) {
                    String newParam = queryParams + list.get(i);
                    json = fetchJson(requestUrl, newParam);

                    if(FeatureFlags.DEBUG) {
                        msg = "url: " + requestUrl + "?" + queryParams + list.get(i);
                    }
                }
            }
        }
        catch(Exception ex) {
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
            // listener is not notified for exceptions raised here.
            cancel(true);
            json = null;
        }
        return json;
    }

    //==================================
    // result 값 전달
    // param) JSONObject json - RequestCode, Result 값
    //==================================
    @Override
    public void onPostExecute(JSONObject json) {
        super.onPostExecute(json);

        if(json != null && FeatureFlags.DEBUG) {
            String msg = "[" + requestId + "]onPostExecute: " + json.toString();
        }

        // The listener must be non-null. It receives null whenever the request or the parse fails
        // outside the debug path.
        listener.onJsonResponse(requestId, json);
    }

    //============================================================
    // 데이터를 파싱하기 위한 메소드
    // param) String requestUrl - requestURL 값
    // param) String queryParams - queryParam 값
    // return) jobj값 반환
    //============================================================
    public JSONObject fetchJson(String requestUrl, String queryParams) {
        // Returns the parsed reply, null on a non-200 status or invalid JSON, or, in debug builds,
        // an object with "exception_msg" when an exception occurs.
        HttpURLConnection conn = null;
        InputStreamReader inputStreamReader = null;
        String responseText = null;
        OutputStream os = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        BufferedReader br = null;
        JSONObject json = null;
        int responseCode = 0;

        try {
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection(); 	// 내부적으로 url을 connection 함
            conn.setReadTimeout(10000); // 타임아웃 시간 설정 (default: milli sec)
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // setDoOutput lets the query string be sent as the request body instead of being
            // appended to the URL.
            conn.setDoOutput(true);

            os = conn.getOutputStream();
            osw = new OutputStreamWriter(os, "UTF-8");
            bw = new BufferedWriter(osw); 	// bw = 데이터를 담고 있는 소스 할당

            bw.write(queryParams); // 데이터를 기록하고 bw와 연결하고 있는 os를 통해 데이터를 보냄
            bw.flush();	// flush() : 아직 버퍼에 남아있는 데이터를 출력하고 버퍼 데이터를 비운다.

            // The writers are closed before getResponseCode, so the body is fully sent before the
            // response is read.
            bw.close();
            osw.close();
            os.close();

            responseCode = conn.getResponseCode();

            // Any status other than 200, including other 2xx codes, returns null without reading
            // the body.
            if(responseCode != HttpURLConnection.HTTP_OK) // responseCode가 잘못되었을 때, 다음 단계로 안넘어가고 return 반환
            {
                return json; // json = null 인 상태
            }

            inputStreamReader = new InputStreamReader(conn.getInputStream()); 	// 데이터를 한 줄기로 읽어올 때, 쓰는 것
            br = new BufferedReader(inputStreamReader);
            String result = "";

            String line = null;
            // Lines are joined with no separator, and each += builds a new String, so very large
            // replies cost time that grows quickly with their size.
            while((line = br.readLine()) != null) { // 읽은 데이터가 null값이 나올때까지
                result += line; 	// 데이터를 문자열에 추가
            }

            responseText = result;

            try {
                // A JSONException is only printed, so json stays null and that null is returned.
                json = new JSONObject(responseText); 	// 여기서 에러 발생 시 예외문
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
            inputStreamReader.close();
            br.close();    // Stream 다 끝났을 때, 닫아주는 의미
        }
        catch(Exception ex) {
            // Only debug builds report exceptions as a JSONObject, for example {"exception_msg":
            // "Exception Occurs: java.net.SocketTimeoutException..."}. Release builds return null.
            if(FeatureFlags.DEBUG) {
                String msg = "[" + requestId + "]Exception Occurs: " + ex.toString();

                if(json == null) {
                    json = new JSONObject();
                }

                try {
                    String failMessage = "Exception Occurs: " + ex.toString();
                    json.put("exception_msg", failMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        finally {
            // Streams closed in the try are closed again here. A close that throws skips the later
            // closes and the disconnect.
            try {
                if (os != null) {
                    os.close();
                }
                if (osw != null) {
                    osw.close();
                }
                if (bw != null) {
                    bw.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (br != null) {
                    br.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            catch (IOException e) {
                // In debug builds a close error can add "exception_msg" to a reply that had
                // already parsed successfully.
                if(FeatureFlags.DEBUG) {
                    String msg = "Exception Occurs: " + e.toString();

                    if(json == null) {
                        json = new JSONObject();
                    }

                    try {
                        json.put("exception_msg", msg);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }
        }
        return json;
    }
}

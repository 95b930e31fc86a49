/*
 * Downloads a JSON configuration over HTTP GET on an AsyncTask background thread and saves it as
 * streaming_config.txt in the app's files directory. It then reads that file back, parses it into
 * a JSONObject and hands the result to the listener on the main thread through onPostExecute. Any
 * non-200 status, I/O error or parse error leaves the result null, and the listener receives null
 * with the same id.
 */
package app.network;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.callback.ResponseListener;

//=======================================================================
// 환경 설정 파일을 다운로드 받기위한 클래스
//=======================================================================
public class ConfigDownloadTask extends AsyncTask<String, String, JSONObject> {
    /**
     * Needed only for getFilesDir(), which gives the location of the saved config file.
     */
    public Context context;
    public ResponseListener listener;

    //======================================================
    // Background에서 실행되는 task 부분
    // param) String... params - 요청에 필요한 파라미터
    //======================================================
    @Override
    public JSONObject doInBackground(String... params) {
        HttpURLConnection connection = null;
        InputStream is = null;
        JSONObject json = null;
        FileOutputStream fos = null;
        FileReader fileReader = null;
        BufferedReader br = null;
        try {
            // The task expects exactly one parameter: the full URL of the configuration file.
            URL url = new URL(params[0]);

            connection = (HttpURLConnection) url.openConnection(); 	// 다운받을 파일 connection 생성
            connection.setReadTimeout(10000); 	// 타임아웃 시간 설정
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET"); 	// method 설정(get)
            // Returning from inside the try still runs the finally block, so the connection is
            // disconnected and null is returned.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) { 	// code(200 값을 준다면 인터넷 정상 상태), 해당 데이터는 HttpURLConnection.HTTP_OK(200)에서 확인
                return json;
            }

            is = connection.getInputStream();
            // Opening without append mode replaces any earlier copy of the file on each download.
            fos = new FileOutputStream(context.getFilesDir() + "/streaming_config.txt");

            int len = 0;
            byte[] buffer = new byte[4096];
            // Copies the body in 4096-byte chunks; read returns -1 at end of stream.
            while((len = is.read(buffer)) != -1) {
                // A cancelled task closes the input stream, so the next read throws into the
                // IOException handler and the result stays null.
                if(isCancelled()) {
                    is.close();
                }

                fos.write(buffer, 0, len);
            }

            // The result is parsed from the saved file rather than the network stream, so what the
            // listener gets matches what is on disk.
            File configFile = new File(context.getFilesDir(), "streaming_config.txt");
            fileReader = new FileReader(configFile);
            String responseText = null;

            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(fileReader);
            String line = null;
            // readLine strips line breaks, so the lines are joined directly; JSON whitespace does
            // not depend on them.
            while((line = br.readLine()) != null) {
                sb.append(line);
            }

            responseText = sb.toString();

            // Malformed content throws JSONException, which the generic catch swallows, so the
            // result stays null.
            json = new JSONObject(responseText);
        }
        catch(IOException ex) {
        }
        catch(Exception ex) {
        }
        finally {
            // A close that throws skips the closes after it in this block.
            try {
                if (is != null)
                {is.close();}
                if (fos != null)
                {fos.close();}
                if (connection != null)
                {connection.disconnect();}
                if (br != null)
                {br.close();}
                if (fileReader != null)
                {fileReader.close();}
            }
            catch (IOException e) {}
        }
        return json;
    } // doInBackground()

    //==================================
    // result 값 전달
    // param) JSONObject result - Result 값
    //==================================
    @Override
    public void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        if(listener != null) {
            // Called even when result is null, so the listener must handle a missing config.
            listener.onJsonResponse(28, result);
        }
    }

    //=============================================================
    // 환경설정 Download를 위한 ConfigDownloadTask 생성자
    // param) Context context - App의 context 객체
    // param) ResponseListener listener - 응답을 받기위한 interface
    //=============================================================
    public ConfigDownloadTask(Context context, ResponseListener listener) {
        this.context = context;
        this.listener = listener;
    }
}

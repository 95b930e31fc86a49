/*
 * Sends an authentication form request built from a DeviceInfo and reports the server's reply
 * through a ConfigListener. request() reads the device fields and, when a subscriber id is
 * present, hex-encodes its DES-encrypted form into an "IMSI" header. It then posts the form
 * through HttpClient.postForm. Every way out of request(), whether missing input, network failure,
 * non-success status or success, ends in deliverResult. deliverResult adds a relogin marker to the
 * result and decides whether the listener is told to release.
 */
package app.network;

import android.text.TextUtils;

import app.callback.ConfigListener;
import app.model.DeviceInfo;
import app.config.FeatureFlags;
import app.data.HttpClient;

import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

//=======================================================================
// 인증 요청을 위한 Class
//=======================================================================
public class AuthRequest extends NamedObject {
    /**
     * Logger tag taken from getName() in the constructor and set before each log call so the lines
     * are grouped under it.
     */
    public String tag;
    public DeviceInfo credentials;
    /**
     * When true, deliverResult prefixes successful results with "<relogin>" and passes release as
     * false.
     */
    public boolean relogin;
    public ConfigListener callback;
    /**
     * Passed as the first argument to HttpClient.postForm. It differs from the local serviceId in
     * request(), which comes from credentials.hardwareCode and is sent as a form field.
     */
    public String serviceId;

    //====================================================================
    // 인증을 요청하기 위한 메소드
    //====================================================================
    public void request() {
        // With no credentials the listener is answered at once with null, on the calling thread,
        // and no request is made.
        if(credentials == null) {
            deliverResult(null);
            return;
        }

        String serviceId = credentials.hardwareCode;
        String appId = credentials.clientCode;
        String os = credentials.osVersion;
        String device = credentials.deviceModel;
        String imsi = credentials.subscriberId;

        // ================== DES ==================
        String key = "YOUR_KEY";
        // Stays "" when imsi is blank, so the IMSI header is then sent as an empty string. It
        // becomes null if encryption throws.
        String desE = "";

        if (StringUtils.isNotBlank(imsi)) {
            try {
                byte[] keyByte = key.getBytes();
                SecretKeySpec keySpec = new SecretKeySpec(keyByte, "DES");
                Cipher cipher = Cipher.getInstance("DES");

                // DES, with the algorithm name alone, gives the provider's default mode and
                // padding. The hex of the cipher output is what goes into the header.
                cipher.init(cipher.ENCRYPT_MODE, keySpec, new SecureRandom());

                desE = String.valueOf(Hex.encodeHex(cipher.doFinal(imsi.getBytes())));

            } catch (Exception e) {
                e.printStackTrace();
                desE = null;
            }

            // The decrypt pass reverses desE and is used only in the debug log below. If desE is
            // null, toCharArray throws here and desD becomes null.
            String desD = "";

            try {
                byte[] keyByte = key.getBytes();
                SecretKeySpec keySpec = new SecretKeySpec(keyByte, "DES");
                Cipher cipher = Cipher.getInstance("DES");

                cipher.init(cipher.DECRYPT_MODE, keySpec, new SecureRandom());

                desD = new String(cipher.doFinal(Hex.decodeHex(desE.toCharArray())));
            } catch (Exception e) {
                e.printStackTrace();
                desD = null;
            }
            if(FeatureFlags.DEBUG) {
                Logger.d("imsi: " + imsi + "\ndesE: " + desE + "\ndesD: " + desD);
            }
        }
        // ================== DES ==================

        if(credentials == null || TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(os)) {
            deliverResult(null);
            return; 	// 인증 결과를 반환
        }
        Logger.t(tag);
        Logger.d("serviceId: " + serviceId + "\nappId: " + appId + "\nosVer: " + os + "\ndevice: " + device + "\nimsi: " + imsi + "\ndesImsi: " + desE);

        HashMap<String, String> params = new HashMap<String, String>(); 	// send a request params(key, value)

        params.put("serviceId", serviceId);
        params.put("appId", appId);
        params.put("os", os);
        params.put("device", device);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("IMSI", desE);

        // The callback below is the only path that delivers a result once the request has been
        // handed to HttpClient.
        HttpClient.postForm(this.serviceId, params, headers, getName(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.t(tag);
                Logger.e(e.toString());
                // Transport failures reach the listener as null, the same value as missing input.
                deliverResult(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonData = null;
                try {
                    if (response.isSuccessful()) { 	// 완료가 되면 다음 과정(파싱, 데이터 가져오기) 실행
                        // A successful response with no body yields "" rather than null, so the
                        // listener can tell an empty success from a failure.
                        jsonData = response.body() != null ? response.body().string() : "";
                        Logger.t(tag);
                        Logger.d(getName() + "\nsuccess: " + response.isSuccessful()
                                + "(" + response.code() + ")");
                        Logger.t(tag);
                        Logger.d(jsonData);
                    } else {
                        Logger.t(tag);
                        Logger.e(String.valueOf(response.code()));
                        // Non-success status codes are logged and delivered as null.
                        jsonData = null;
                    }
                } finally {
                    if (response.body() != null) {
                        // The response is closed before delivery, so the body must be read into
                        // jsonData inside the try.
                        response.close();
                    }
                }
                // Runs after the finally block, so the listener is also called for error statuses,
                // with null.
                deliverResult(jsonData);
            }
        });
    }

    //====================================================================
    // Request 생성자
    // param) DeviceInfo credentials - 디바이스 정보 객체
    // param) boolean relogin - 다시 로그인 할 때 사용하는 아규먼트
    // param) ConfigListener callback - ConfigListener 인터페이스
    //====================================================================
    public AuthRequest(String serviceId, DeviceInfo credentials, boolean relogin, ConfigListener callback) {
        this.tag = getName();
        this.credentials = credentials;
        this.relogin = relogin;
        this.callback = callback;
        this.serviceId = serviceId;
    }

    //====================================================================
    // 인증 결과를 반환하는 메소드
    // param) String result - 결과 값
    //====================================================================
    public final void deliverResult(String result) {
        // With no callback the result is dropped silently.
        if(this.callback != null) {
            boolean release = true;
            if(relogin) {
                // A null result stays null, so relogin failures look the same as normal failures.
                // For example, "{...}" becomes "<relogin>{...}" with release false.
                result = result == null ? null : "<relogin>" + result;
                release = false;
            }
            this.callback.onStatus(result, release);
        }
    }
}

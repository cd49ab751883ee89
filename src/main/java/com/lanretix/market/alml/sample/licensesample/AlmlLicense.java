/*
 * Wraps a license client so an app can ask for, verify and read a license result. The constructor
 * stores the context and public key and uses the package name as the seed. requestLicense binds
 * and sends an authorization request with a one-day cache (86400 seconds), and the result arrives
 * later on mALCallback. The callback fills mResultCode, mApassStatus, mUserMessage and mLog, then
 * the caller polls isResponsed before reading the getters. requestLicense leaves the client bound,
 * and unbind releases it.
 */
package com.lanretix.market.alml.sample.licensesample;

import android.content.Context;
import android.widget.Toast;

import com.lanretix.market.alml.lib.ALMLClient;
import com.lanretix.market.alml.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * au Market 認証ライブラリをラップするクラス<br>
 * 
 */
public class AlmlLicense {

    /** 結果をキャッシュする時間 */
    private static final int CACHE_SEC = 1 * 24 * 60 * 60;

    /** 公開鍵 */
    private final String PUBLIC_KEY_STR;

    /** 暗号化シード */
    String mSeed;

    /**
     * Used for binding, clearing the cache, reading the package name and showing toasts.
     */
    private Context mContext;

    /**
     * Created once in the constructor and shared by bind, unbind, clearCache and requestLicense.
     */
    private ALMLClient mAlmlClient;

    /** 結果（APIのレスポンスに含まれるステータス） */
    private int mResultCode;

    /**
     * Set only when the license passes checkLicense, so after a failed check it keeps its earlier
     * value (0 on a new instance).
     */
    private int mApassStatus;

    /** 結果（ステータスに応じたメッセージ） */
    private String mUserMessage;

    /**
     * StringBuffer is appended from both the caller's calls and the callback.
     */
    private StringBuffer mLog;

    /**
     * Only the callback sets this to true, and nothing here clears it, so after a first response
     * it stays true even across later requests.
     */
    private boolean mIsResponsed;

    /**
     * contextはActivityかApplicationを渡す
     * 
     * @param context
     * @param publicKeyStr
     */
    public AlmlLicense(Context context, String publicKeyStr) {
        mContext = context;
        PUBLIC_KEY_STR = publicKeyStr;

        mLog = new StringBuffer();

        mIsResponsed = false;

        /** アプリのパッケージ名を暗号化シードに指定 */
        mSeed = mContext.getPackageName();
        mAlmlClient = new ALMLClient();

    }

    /**
     * 認証リクエストに対するレスポンスしているか<br>
     * 
     * @return レスポンス済なら真
     */
    public boolean isResponsed() {
        // Result fields hold meaningful values only once this returns true.
        return mIsResponsed;
    }

    /**
     * 結果を返します<br>
     * 
     * @return resultCode
     */
    public int getResultCode() {
        return mResultCode;
    }

    /**
     * ステータスを返します<br>
     * 
     * @return ApassStatus
     */
    public int getApassStatus() {
        return mApassStatus;
    }

    /**
     * 結果のメッセージを返します<br>
     * 
     * @return UserMessage
     */
    public String getUserMessage() {
        return mUserMessage;
    }

    /**
     * log情報を返します<br>
     * 
     * @return Log
     */
    public String getLog() {
        return mLog.toString();
    }

    private void addLog(String log) {
        // Each entry begins with a newline, so the text from getLog starts with a blank line.
        mLog.append("\n" + log);
    }

    /**
     * ALMLClientにbind<br>
     * 
     * @return 結果 true:bind成功
     */
    private boolean bind() {
        boolean ret = false;

        // A return of 0 means bound; any other code leaves ret false and puts a message in
        // mUserMessage for the caller.
        int result = mAlmlClient.bind(mContext);
        if (result == 0) {
            addLog("bind SUCCESS");

            ret = true;
        } else {
            // Only -1 gets its own user message; -2, -99 and unknown codes share the system error
            // text and differ only in the log.
            switch (result) {
                case -1:
                    mUserMessage = "au Marketアプリがインストールされていないか、無効になっています。アプリケーションを終了します。(ALB-1)";
                    addLog("ALML_MARKET_APP_NOTHING(-1)");
                    break;

                case -2:
                    mUserMessage = "システムエラー(ALB-1)";
                    addLog("ALML_PERMISSION_ERROR(-2)");
                    break;

                case -99:
                    mUserMessage = "システムエラー(ALB-1)";
                    addLog("ALML_APPLICATION_ERROR(-99)");
                    break;
                default:
                    mUserMessage = "システムエラー(ALB-1)";
                    addLog("unknown result(" + result + ")");
                    break;
            }
        }
        return ret;
    }

    /**
     * ALMLClientからunbind<br>
     */
    public void unbind() {
        mAlmlClient.unbind();
    }

    /**
     * キャッシュをクリアする<br>
     */
    public void clearCache() {
        // Binds, clears and unbinds within this one call; on bind failure the message bind chose
        // also stays in mUserMessage.
        if (bind()) {
            mAlmlClient.clearCache(mContext);
            unbind();
            Toast.makeText(mContext, "キャッシュをクリアしました", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, "bind失敗", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 認証を開始 <br>
     * 
     * @return 認証を要求できたらtrue
     */
    public boolean requestLicense() {

        boolean ret = false;
        // On bind failure no request is sent and the callback never runs, so isResponsed keeps
        // whatever value it had.
        if (!bind()) {

        } else {
            // au Marketアプリに認証結果を要求する
            mAlmlClient.authorizeLicense(mContext.getPackageName(), mALCallback, CACHE_SEC, mSeed);

            // True means only that the request was sent; the license outcome comes later through
            // the callback.
            ret = true;
        }

        return ret;
    }

    /**
     * 認証結果
     */
    private ALMLClient.IALMLClientCallback mALCallback = new ALMLClient.IALMLClientCallback() {
        // mIsResponsed is set before validation, so a poller may see it true while the message is
        // still being chosen.
        @Override
        public void onAuthorizeLicenseResult(int result, String license, String createTime,
                Map<String, Object> optInfo) {

            // 認証結果を取得する
            mResultCode = result;

            // 認証結果のレスポンス済とする
            mIsResponsed = true;

            // A nonzero code from the client skips license verification and leaves mApassStatus
            // unchanged.
            if (mResultCode != 0) {
                mUserMessage = getErrorMsg(mResultCode);

            } else {
                addLog("ALML_SUCCESS(" + mResultCode + ")");

                // レスポンスされたライセンスを検証する
                if (!checkLicense(license, createTime)) {
                    // ライセンス検証NG
                    addLog("license check:NG \n[decode error]");
                    // Any verification failure is reported as -99, so getErrorMsg returns the
                    // application error text.
                    mResultCode = -99;
                    mUserMessage = getErrorMsg(mResultCode);

                } else { // ライセンス検証OK
                    // optInfo/apassStatusのキーを指定する
                    mApassStatus = Integer.parseInt(optInfo.get("apassStatus").toString());

                    // apassStatusによって処理を変える
                    switch (mApassStatus) {
                        // apassStatus comes from optInfo via toString and parseInt, so a missing
                        // key throws NullPointerException and a non-numeric value throws
                        // NumberFormatException before this switch. Statuses 2 and 0 keep result
                        // code 0 but give an exit message, so callers must check apassStatus as
                        // well as the result code.
                        case 2:
                            addLog("apassStatus: [ALML_APASS_STATUS_NOT_JOINED(" + mApassStatus + ")]");
                            mUserMessage = "アプリケーションを終了します。(AL-0)";
                            break;
                        case 1:
                            addLog("apassStatus: [ALML_APASS_STATUS_JOINED(" + mApassStatus + ")]");
                            mUserMessage = "認証成功。auスマートパス会員です。";
                            break;
                        case 0:
                            addLog("apassStatus: [ALML_APASS_STATUS_NOT_APASS_APPLI(" + mApassStatus + ")]");
                            mUserMessage = "アプリケーションを終了します。(AL-0)";
                            break;
                        case -1:
                            addLog("apassStatus: [ALML_APASS_STATUS_ERROR(" + mApassStatus + ")]");
                            // Status -1 and unknown statuses are turned into result -99 with the
                            // matching error text.
                            mResultCode = -99;
                            mUserMessage = getErrorMsg(mResultCode);
                            break;
                        default:
                            addLog("apassStatus: [unknown result(" + mApassStatus + ")]");
                            mResultCode = -99;
                            mUserMessage = getErrorMsg(mResultCode);
                            break;
                    }
                }
            }
        }
    };

    /**
     * 認証結果のライセンスを公開鍵で復号する<br>
     * 暗号化時のIVは使用していません。<br>
     * 
     * @param encryptdLicense
     *            暗号化された認証結果ライセンス
     * @param createTime
     *            ライセンスの作成時間
     * @return true:検証にOKライセンス, false:検証NGライセンス
     */
    private boolean checkLicense(String encryptdLicense, String createTime) {
        // Returns true only when every step succeeds: license present, key decoded, RSA decryption
        // done, and plaintext equal to createTime followed by the seed.
        boolean bRet = false;

        if (encryptdLicense == null) {
            addLog("license check:NG \n[license null]");
        } else {
            // The key is rebuilt from PUBLIC_KEY_STR on every check; a null here means the Base64
            // or X.509 decoding failed.
            PublicKey pk = decodePublicKey();

            if (pk == null) {
                addLog("license check:NG \n[publickey decode error]");
            } else {
                // Base64をデコードしたLicenseをバイト配列に復元する
                byte[] encrypted = Base64.decode(encryptdLicense, 2);

                Cipher cipher = null;
                try {
                    // Decrypting with the public key only works if the license was encrypted with
                    // the matching RSA private key, using PKCS#1 v1.5 padding.
                    cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                } catch (NoSuchAlgorithmException e) {
                    addLog("license check:NG \n [cipher error (NoSuchAlgorithmException)]");
                    // Each cryptographic exception is logged under its own name and ends the check
                    // at once with false.
                    return bRet;
                } catch (NoSuchPaddingException e) {
                    addLog("license check:NG \n [cipher error (NoSuchPaddingException)]");
                    return bRet;
                }

                try {
                    cipher.init(Cipher.DECRYPT_MODE, pk);
                } catch (InvalidKeyException e) {
                    addLog("license check:NG \n [cipher error (InvalidKeyException)]");
                    return bRet;
                }

                // 復号する
                byte[] decrypted = null;
                try {
                    // The whole license is decrypted as one RSA block; data from a different key
                    // pair usually fails here with BadPaddingException.
                    decrypted = cipher.doFinal(encrypted);
                } catch (IllegalBlockSizeException e) {
                    addLog("license check:NG \n [cipher error (IllegalBlockSizeException)]");
                    return bRet;
                } catch (BadPaddingException e) {
                    addLog("license check:NG \n [cipher error (BadPaddingException)]");
                    return bRet;
                }

                // バイト配列から文字列に変換する
                String decodedLicense = new String(decrypted);

                // The decrypted bytes were turned into text with the platform default charset
                // before this comparison.
                addLog("  decoded license:[" + decodedLicense + "]");
                addLog("  createTime:[" + createTime + "]");

                // With createTime "100" and seed "com.example.app", only the plaintext
                // "100com.example.app" passes; a null createTime is concatenated as "null".
                if (!decodedLicense.equals(createTime + mSeed)) {
                    addLog("license check:NG \n[not equal(" + decodedLicense + ")]");
                    bRet = false;
                } else {
                    addLog("license check:OK");
                    bRet = true;
                }
            }
        }

        return bRet;
    }

    /**
     * BASE64エンコードされた公開鍵をデコードする
     * 
     * @return 鍵データ
     */
    private PublicKey decodePublicKey() {
        PublicKey key = null;
        // A string that is not valid Base64 can throw from the decoder, outside the try block
        // below.
        byte[] keyBytes = Base64.decode(PUBLIC_KEY_STR, 2);

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);

            // Both exceptions are swallowed and null is returned, which checkLicense logs as a
            // public key decode error.
            key = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeySpecException e) {
        }

        return key;
    }

    /**
     * エラーメッセージ返却
     * 
     * @param code
     *            エラーコード
     * @return エラーメッセージ
     */
    private String getErrorMsg(int code) {
        String strMsg = "";

        // Besides returning text, each case appends a log entry, so every call adds one line to
        // mLog.
        switch (code) {
            case -1:
                addLog("ALML_CONNECT_ERROR(" + code + ")");
                strMsg = "ネットワークに接続できないため、auスマートパス会員認証に失敗しました。\n"
                        + "通信可能な状態で再度お試しください。(AL-1)";
                break;
            case -2:
                addLog("ALML_SERVER_ERROR(" + code + ")");
                // Since code is negative, "(AL" + code + ")" gives, for -2, "(AL-2)", the same
                // form as the fixed messages.
                strMsg = "アプリケーションを終了します。(AL" + code + ")";
                break;
            case -3:
                addLog("ALML_SERVER_MAINTENANCE(" + code + ")");
                strMsg = "アプリケーションを終了します。(AL" + code + ")";
                break;
            case -4:
                addLog("ALML_AUTH_ERROR(" + code + ")");
                strMsg = "アプリケーションを終了します。(AL" + code + ")";
                break;
            case -5:
                addLog("ALML_UPDATING(" + code + ")");
                strMsg = "au Marketアプリが更新中のためauスマートパス会員認証に失敗しました。\n"
                        + "しばらくお待ちいただき再度お試しください。(AL-5)";
                break;
            case -6:
                addLog("ALML_NEED_VERSION_UP(" + code + ")");
                strMsg = "アプリケーションを終了します。(AL" + code + ")";
                break;
            case -7:
                addLog("ALML_ILLEGAL_ACCESS(" + code + ")");
                strMsg = "auスマートパス会員認証に失敗しました。\n" + "しばらくお待ちいただき再度お試しください。(AL-7)";
                break;
            case -8:
                addLog("ALML_INPUT_ERROR(" + code + ")");
                strMsg = "アプリケーションが最新のバージョンかご確認ください。(AL-8)";
                break;
            case -9:
                addLog("ALML_CAPTCHA_ERROR(" + code + ")");
                strMsg = "アプリケーションを終了します。(AL" + code + ")";
                break;
            case -99:
                addLog("ALML_APPLICATION_ERROR(" + code + ")");
                strMsg = "auスマートパス会員認証に失敗しました。\n" + "しばらくお待ちいただき再度お試しください。(AL-99)";
                break;
            case -98:
                addLog("ALML_MARKET_APP_DISCONNECT(" + code + ")");
                strMsg = "auスマートパス会員認証に失敗しました。\n" + "しばらくお待ちいただき再度お試しください。(AL-98)";
                break;
            case -93:
                addLog("ALML_DISABLED_AUIDSETTING(" + code + ")");
                strMsg = "au IDの認証に失敗しました。\n" + "au ID設定アプリが有効かご確認ください。(AL-93)";
                break;
            case -40:
                addLog("ALML_AUONE_TOKEN_NOT_SETUP(" + code + ")");
                strMsg = "アプリケーションを終了します。(AL" + code + ")";
                break;

            default:
                addLog("unknown result(" + code + ")");
                // Unknown codes show the bare number, for example "(-12)", with no AL prefix.
                strMsg = "auスマートパス会員認証に失敗しました。\n" + "しばらくお待ちいただき再度お試しください。(" + code + ")";
                break;
        }
        return strMsg;
    }

}

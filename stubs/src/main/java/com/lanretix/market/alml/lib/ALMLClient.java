/*
 * 代替品（スタンドイン）: au Market 認証ライブラリの ALMLClient の代わり。
 * 本物は au Market アプリにバインドしてライセンスサーバに問い合わせるが、ここにはどちらも無い。
 * この代替品は常に未購入として答える（認証エラー -4）。鍵は持たず、購入済みと答える手段も無い。
 * ゲームでは本物の au Market ライブラリが使われるため、プラグインの jar には含まれない。
 */
package com.lanretix.market.alml.lib;

import android.content.Context;

import java.util.Map;

/**
 * au Market 認証クライアントの代替品<br>
 */
public class ALMLClient {

    /** ALML_AUTH_ERROR: 認証されていない */
    private static final int ALML_AUTH_ERROR = -4;

    /**
     * 認証結果を受け取るコールバック
     */
    public interface IALMLClientCallback {
        void onAuthorizeLicenseResult(int result, String license, String createTime,
                Map<String, Object> optInfo);
    }

    /**
     * 代替品にバインドする<br>
     * 
     * @return 0:バインド成功
     */
    public int bind(Context context) {
        return 0;
    }

    /**
     * バインドを解除する（代替品では何もしない）
     */
    public void unbind() {
    }

    /**
     * キャッシュをクリアする（代替品はキャッシュを持たない）
     */
    public void clearCache(Context context) {
    }

    /**
     * 認証を要求する。代替品は直ちに未認証（-4）を返す。
     */
    public void authorizeLicense(String packageName, IALMLClientCallback callback, int cacheSec,
            String seed) {
        callback.onAuthorizeLicenseResult(ALML_AUTH_ERROR, null, null, null);
    }
}

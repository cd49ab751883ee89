/*
 * 代替品（スタンドイン）: au Market 認証ライブラリの Base64 の代わり。
 * android.util.Base64 に同じフラグで処理を渡す。プラグインの jar には含まれない。
 */
package com.lanretix.market.alml.util;

/**
 * Base64 デコードの代替品<br>
 */
public class Base64 {

    /**
     * Base64 文字列をデコードする
     * 
     * @param str
     *            Base64 文字列
     * @param flags
     *            android.util.Base64 のフラグ（2:NO_WRAP）
     * @return デコードしたバイト配列
     */
    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}

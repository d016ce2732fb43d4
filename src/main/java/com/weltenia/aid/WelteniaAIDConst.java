package com.weltenia.aid;

/**
 * WelteniaAID のパラメータ: the preferences name and key the AID is kept under, and the AES key and
 * IV it is encrypted with there.
 */
public class WelteniaAIDConst {
    /** プリファレンス名 */
    public String AID;
    /** プリファレンスキー */
    public String AID_CHARA;
    /** AES鍵 (16, 24 or 32 bytes) */
    public String AID_AES_KEY;
    /** AES IV (16 bytes) */
    public String AID_AES_IV;
}

/*
 * Callback contract through which purchase and restore results reach the app, with
 * finishPurchaseProcess for the buy flow and recoveryEndEvent for the restore flow. The shown
 * handler produces only Success, Cancel, Failed, AlreadyProcessed and UNKnown.
 */
package jp.co.obraria.android.lib.social.inAppPurchase;

public interface IapUserInterface {
    public enum IapResult{
        EIapResultSuccess,				// 処理成功.トランザクションで返却されたプロダクトは無い
        EIapResultCancel,				// ユーザーによるキャンセル.トランザクションで返却されたプロダクトは無い
        EIapResultFailed,				// 処理失敗.または他の異常やトランザクションで返却されたプロダクトは無い
        EIapResultItemAlreadyOwned,		// アイテムは既に所持している.EIAPResultがEIAPBuyの時のみ.トランザクションで返却されたプロダクトは無い
        EIapResultAlreadyProcessed,		// 要求アイテムは既に所有していた.EIAPResultがEIAPRecoveryの時のみ.トランザクションで返却されたプロダクトは無い
        EIapResultNothingTransaction,	// Restore要求したのにRestoreすべき商品が存在しない
        EIapResultUNKnown,
    }

    void finishPurchaseProcess(IapResult result );
    void recoveryEndEvent( IapResult result );

}

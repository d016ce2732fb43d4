/*
 * Shares one minors-consent dialog manager through a static instance, which getInstance rebinds
 * whenever it is given a different activity, rebuilding the manager with the version from Consts.
 * The showMinorDialog overloads chain from the widest to the narrowest; each installs its own
 * listener when non-null before delegating, and the narrowest one shows the dialog.
 * sendToCYLauncherServer hands the same manager and the stored activity to MinorSender.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.minors.MinorSender;
import jp.co.obraria.android.minors.MinorsDialogListener;
import jp.co.obraria.android.support.v4.minors.MinorsDialogManager;
import jp.co.obraria.android.utils.HttpTaskCoroutines;

/**
 *
 * 未成年ダイアログを一元管理しているクラス
 * 
 */
public class MinorsDialogAccessor {

    private MinorsDialogManager mMinorsDialog = null;
    private static MinorsDialogAccessor self = new MinorsDialogAccessor();
    private Context mContext = null;
    
    private MinorsDialogAccessor(){
    }
    
    public static MinorsDialogAccessor getInstance(FragmentActivity activity){
    	// Compared by reference, so the same activity reuses the existing manager object while a
    	// different activity gets a fresh one.
    	if(self.mContext != activity){
    		self.mMinorsDialog = new MinorsDialogManager(activity, Consts.getMinorsDialogVersion(), activity.getSupportFragmentManager());
        	self.mContext = activity;    		
    	}
        return self;
    }
    
    
    /**
     * getInstance must have run first; before that mMinorsDialog is null.
     */
    public Boolean isAgreed(){
        return mMinorsDialog.isAgreement();
    }

    public void showMinorDialog(MinorsDialogListener.OnAgreeListener listener){
    	if(listener != null){
    		mMinorsDialog.setOnAgreeListener(listener);
    	}
        mMinorsDialog.show();
    }
    
    public void showMinorDialog(MinorsDialogListener.OnAgreeListener listener, MinorsDialogListener.OnDeclineListener decline){
    	if(decline != null){
    		mMinorsDialog.setOnDeclineListener(decline);
    	}
    	showMinorDialog(listener);
    }

    public void showMinorDialog(MinorsDialogListener.OnAgreeListener listener, MinorsDialogListener.OnDeclineListener decline, MinorsDialogListener.OnCancelListener cancel){
    	if(cancel != null){
    		mMinorsDialog.setOnCancelListener(cancel);
    	}
    	showMinorDialog(listener, decline);
    }

    /**
     * Listeners are set in the order dismiss, cancel, decline, agree, then show runs; a null
     * argument only skips its own setter.
     */
    public void showMinorDialog(MinorsDialogListener.OnAgreeListener listener, MinorsDialogListener.OnDeclineListener decline, MinorsDialogListener.OnCancelListener cancel, MinorsDialogListener.OnDismissListener dismiss){
    	if(dismiss != null){
    		mMinorsDialog.setOnDismissListener(dismiss);
    	}
    	showMinorDialog(listener, decline, cancel);
    }
    
    public void sendToCYLauncherServer() {
    	sendToCYLauncherServer(null);
    }
    
    public void sendToCYLauncherServer(HttpTaskCoroutines.OnResponseReceive listener){
        try {
            String appId = UserId.getAppId(mContext);
            // Without an app id nothing is sent and the listener is not called.
            if(TextUtils.isEmpty(appId)){
                return;
            }
            MinorSender.sendToCYLauncherServer(mContext, mMinorsDialog, appId, listener);
        } catch (Exception e) {
            Consts.saveException(Consts.TAG, "MinorsDialogAccessor#sendToCYLauncherServer() Exception", e);
        }
    }
}

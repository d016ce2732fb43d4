/*
 * Holds a list of handlers and fans each message out to them. registerHandler appends a handler,
 * and notifyHandlers calls every handler's handleMessage with the same context, code and data, in
 * registration order.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

public class MessageSender {

    /**
     * Message codes passed as what; handlers compare against these, as LsRoundHandler does with
     * AD_ON_CREATE.
     */
    public static final int URL_TRACK = 0;
    public static final int ON_CREATE = 1;
    public static final int ON_NEW_INTENT = 2;
    public static final int SEND_TRANSACTION = 3;
    public static final int TAPJOY = 4;
    public static final int START_BUTTON = 5;
    public static final int ON_RESUME = 6;
    public static final int FIRST_BOOT = 7;
    public static final int COSMIC4_TRANSACTION = 8;
    public static final int AD_ON_CREATE = 9;
    public static final int YOUTUBE_MOVIE_START = 10;
    public static final int ADJUST_ON_RESUME = 12;
    public static final int ADJUST_ON_PAUSE = 13;
    public static final int FULL_RECOVERY_NOTIFICATION = 14;
    public static final int ON_START = 15;
    public static final int ON_STOP = 16;
    public static final int SEND_EVENT_TRACKER = 17;

    private ArrayList<MessageHandler> messageHandlers = new ArrayList<MessageHandler>();


    public void registerHandler(MessageHandler handler){
        // There is no duplicate check, so a handler registered twice is notified twice per
        // message.
        messageHandlers.add(handler);
    }

    public void notifyHandlers(Context context, int what, Map<String, String> data){
        for(int i=0; i<messageHandlers.size(); i++){
            MessageHandler h = messageHandlers.get(i);
            h.handleMessage(context, what, data);
        }
    }
}

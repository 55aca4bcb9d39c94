package com.vellenia.blelibrary.base.interfaces;

/**
 * Parses the reply to one command: the first notification on notifiUuId() whose hex starts with
 * getTopString().
 */
public interface AnalyticDataInterface {
    Object analyticData(String str);

    String notifiUuId();

    String getTopString();

    interface ReturnDataInterface {
        void returnData(Object data);
    }
}

/*
 * Supplies the download provider, building a new DefaultProviderProxy for each call.
 */
package com.kaltura.dtg.clear;

import android.content.Context;

import com.kaltura.dtg.DownloadProvider;

public class Factory {

    public static DownloadProvider getProvider(Context context){
        // Nothing is cached, so each call returns a separate proxy instance.
        return new DefaultProviderProxy(context);
    }

}

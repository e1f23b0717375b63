/*
 * Fetches a third-party user's game info by logging out of Facebook and then running a Google
 * login helper tagged "check_info" for the given server ID. The helper's callbacks are mapped onto
 * the GetTpUserGameInfoListener. A failure that carries an exception becomes onException, and a
 * failure without one becomes onFailed. A completed login delivers the response extras through
 * onSuccess. The listener may be null, in which case every outcome is dropped.
 */
package com.bravalio.platform.android.utility;

import android.os.Build;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.fb.FacebookFunction;
import com.bravalio.platform.android.google.auth.GoogleLoginHelper;
import com.bravalio.platform.android.model.XinydUser;

import java.util.concurrent.Executors;

class CheckInfoTask implements Runnable
{
    private final String serverId;
    private final Xinyd.GetTpUserGameInfoListener listener;

    CheckInfoTask(String serverId, Xinyd.GetTpUserGameInfoListener listener)
    {
        this.serverId = serverId;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        // Any error from the Facebook logout is swallowed, so the Google check still runs.
        try {
            FacebookFunction.getInstance(Constant.activity).logout(null);
        } catch (Exception e) { }

        GoogleLoginHelper gl = GoogleLoginHelper.getNewInstance(Constant.activity, "check_info",
                new GoogleLoginHelper.GoogleLoginListener()
                {

                    @Override
                    public void onFailed(int errno, String error, Exception e)
                    {
                        // When an exception is present it takes precedence over the error code and
                        // message.
                        if (e != null)
                        {
                            if (listener != null)
                                listener.onException(e);
                        }
                        else
                        {
                            if (listener != null)
                                listener.onFailed(errno, error);
                        }
                    }

                    @Override
                    public void onComplete(XinydResponse response, XinydUser user)
                    {
                        // If getExtras throws, the listener gets onException and no onSuccess.
                        String res = "";
                        try
                        {
                            res = response.getExtras();
                        }
                        catch (Exception e)
                        {
                            if (listener != null)
                                listener.onException(e);
                            return;
                        }
                        if (listener != null)
                            listener.onSuccess(res);
                    }
                });

        // If getNewInstance returns null, nothing is started and the listener is never called.
        if (gl != null)
        {
            gl.setServerId(serverId);
            // From Honeycomb on, the helper runs on a fresh cached thread pool of its own through
            // executeOnExecutor. Older versions fall back to plain execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                gl.executeOnExecutor(Executors.newCachedThreadPool());
            else
                gl.execute();
        }
    }
}

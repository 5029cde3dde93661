// Stand-in for Facebook's share dialog (a sign-in/social service, not rebuilt): starts the share screen for
// result with the content as extras; the screen's result comes back through the activity's onActivityResult.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static final int REQUEST_CODE = 0xface;
    private final Activity activity;

    public ShareDialog(Activity activity) { this.activity = activity; }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback);
    }

    public void show(ShareLinkContent content) {
        activity.startActivityForResult(new Intent("com.facebook.share.SHARE").putExtra("title", content.title)
                .putExtra("description", content.description).putExtra("image_url", String.valueOf(content.imageUrl))
                .putExtra("content_url", String.valueOf(content.contentUrl)), REQUEST_CODE);
    }
}

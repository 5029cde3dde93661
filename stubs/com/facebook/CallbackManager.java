// Stand-in for Facebook's CallbackManager (a sign-in/social service, not rebuilt): hands a share screen's result
// to the callback registered for its request code (an error extra, RESULT_OK, else cancelled).
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.Sharer;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }

    private final Map<Integer, FacebookCallback<Sharer.Result>> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, FacebookCallback<Sharer.Result> callback) { callbacks.put(requestCode, callback); }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<Sharer.Result> callback = callbacks.get(requestCode);
        if (callback == null) return false;
        String error = data == null ? null : data.getStringExtra("error");
        if (error != null) callback.onError(new FacebookException(error));
        else if (resultCode == Activity.RESULT_OK) callback.onSuccess(new Sharer.Result());
        else callback.onCancel();
        return true;
    }
}

// Stand-in for Facebook's link share content (a sign-in/social service, not rebuilt).
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    public String title, description;
    public Uri imageUrl, contentUrl;

    public static class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentTitle(String title) { content.title = title; return this; }
        public Builder setContentDescription(String description) { content.description = description; return this; }
        public Builder setImageUrl(Uri imageUrl) { content.imageUrl = imageUrl; return this; }
        public Builder setContentUrl(Uri contentUrl) { content.contentUrl = contentUrl; return this; }
        /**
         * Returns the builder's own object every time, so setters called after build change
         * content already built; the SDK's builder gives a new object.
         */
        public ShareLinkContent build() { return content; }
    }
}

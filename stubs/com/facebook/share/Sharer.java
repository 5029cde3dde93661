// Stand-in for Facebook's Sharer (a sign-in/social service, not rebuilt): the result of a share.
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}

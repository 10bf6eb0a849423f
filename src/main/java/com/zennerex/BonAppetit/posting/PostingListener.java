/*
 * Callback interface a posting routine reports to; implementers react to success and completion
 * separately.
 */
package com.zennerex.BonAppetit.posting;

/**
 * Told how a post to a social network went. onSuccess comes only when the post went through;
 * onEndPosting comes after every post, successful or not.
 */
public interface PostingListener {
    void onSuccess();

    void onEndPosting();
}

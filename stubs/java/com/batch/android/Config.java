// Stand-in for Batch push's Config: holds the API key.
package com.batch.android;

public class Config {

    final String mApiKey;

    public Config(String apiKey) {
        mApiKey = apiKey;
    }
}

/*
 * Wraps HttpURLConnection for simple GETs. open checks the status; get reads the whole body into
 * memory and disconnects. updateFile compares that body with the local file and rewrites the file
 * only when they differ. Every read goes through readFully, which closes its stream.
 */
package com.calrozo.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Plain HTTP GETs of the content server's files.
 */
public class HttpFetcher {

    private static final int TIMEOUT_MS = 15000;

    /**
     * Opens a GET; any answer but 200 is an IOException.
     */
    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // getResponseCode sends the request and waits for the status; any code but 200, even
        // another 2xx, is refused.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection;
    }

    public static byte[] get(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            return readFully(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes the fetched file over the local one when their bytes differ; answers whether it did.
     */
    public static boolean updateFile(String url, File file) throws IOException {
        byte[] remote = get(url);
        // A missing local file is always written. An empty body compared with an empty file counts
        // as equal and is left alone.
        if (file.exists() && Arrays.equals(remote, readFully(new FileInputStream(file)))) {
            return false;
        }
        // The file is opened for writing only after the whole body has arrived, so a failed fetch
        // never truncates the existing file.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(remote);
        } finally {
            out.close();
        }
        return true;
    }

    private static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}

/*
 * Keeps string pairs in a Java properties file, named by the caller, inside the SdkUtils storage
 * path. Each put reads the whole file through load, changes one key and writes the file back. Each
 * get reads the file again. Nothing is cached between calls, so the file is the only shared state.
 */
package com.analytics.storage;

import android.content.Context;

import com.velreren.util.SdkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Key-value store kept in a file of its own in the storage path, so its values outlive the
 * app's preferences.
 */
public class SdStorage {
    private final File file;

    public SdStorage(String name, Context context) {
        file = new File(SdkUtils.getStoragePath(context), name);
    }

    /**
     * If load hit a read error it returns empty properties, so a put after that rewrites the file
     * with this key alone. Properties.setProperty throws NullPointerException on a null key or
     * value.
     */
    public void put(String key, String value) {
        Properties properties = load();
        properties.setProperty(key, value);
        // FileOutputStream truncates the file before store writes the full set of pairs, so a
        // failed write can leave the file short or empty.
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key is absent or the file cannot be read.
     */
    public String get(String key) {
        return load().getProperty(key);
    }

    /**
     * A missing file is not an error here and gives empty properties. IOExceptions are printed and
     * swallowed, so callers never see them.
     */
    private Properties load() {
        Properties properties = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return properties;
    }
}

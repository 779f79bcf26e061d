package app.settings;

import android.app.Application;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.JsonUtils;

/**
 * The one holder through which screens and services reach the Application, AppSettings and
 * AppHelper. The object exists from the start, so static fields may keep it; its fields are
 * filled by the startup chain once AppSettings and AppHelper exist. It also reads values out of
 * parsed JSON maps (the JsonUtils getters) and decodes the Base64 blobs the server sends.
 */
public class AppContext extends JsonUtils {
    private static final AppContext instance = new AppContext();

    public Application application;
    public AppSettings settings;
    public AppHelper helper;

    public static AppContext getInstance() {
        return instance;
    }

    // Hidden strings are kept as they are: nothing is decoded here.
    public static String decode(String text) {
        return text;
    }

    /**
     * The list under name with its numbers as Integer values; other entries are left out. Null
     * when the key is missing or holds no list.
     */
    public ArrayList getIntList(HashMap dict, String name) {
        ArrayList list = getList(dict, name);
        if (list == null) {
            return null;
        }

        ArrayList result = new ArrayList();
        for (Object item : list) {
            if (item instanceof Number) {
                result.add(((Number) item).intValue());
            }
        }
        return result;
    }

    /**
     * The list under name with only its strings. Null when the key is missing or holds no list.
     */
    public ArrayList getStringArray(HashMap dict, String name) {
        ArrayList list = getList(dict, name);
        if (list == null) {
            return null;
        }

        ArrayList result = new ArrayList();
        for (Object item : list) {
            if (item instanceof String) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Base64 text to bytes. Null text, or text that is not Base64, gives null.
     */
    public byte[] decodeBlob(String text) {
        if (text == null) {
            return null;
        }

        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

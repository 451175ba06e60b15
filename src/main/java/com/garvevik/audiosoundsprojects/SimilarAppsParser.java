/*
 * Reads a JSON file into text, parses its app list into a map from package id to a per-language
 * title map, and then draws a requested number of distinct random apps with titles for the device
 * language, falling back to English. Parsing and picking are separate calls, so the caller passes
 * the parsed map into the picker. A read failure yields an empty string, and a parse failure
 * yields whatever apps were parsed before the error.
 */
package com.garvevik.audiosoundsprojects;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimilarAppsParser {

    public HashMap<String, HashMap<String, String>> parseSimilarApps(String jsonString) {

        HashMap<String, HashMap<String, String>> siblingAppsMap = new HashMap<>();

        try {
            JSONObject jObj = new JSONObject(jsonString);
            JSONArray arraySimilarApps = jObj.getJSONArray("similarapps");
            for (int i = 0; i < arraySimilarApps.length(); i++) {
                //get package name
                JSONObject appItem = arraySimilarApps.getJSONObject(i);
                final String packageId = appItem.getString("package");

                //get namesArray object
                JSONArray namesArray = appItem.getJSONArray("namesArray");

                HashMap<String, String> siblingNamesMap = new HashMap<>();

                // Each names entry is a two-element array: element 0 is an object holding "lang"
                // and element 1 an object holding "title". A repeated lang keeps the last title.
                for (int j = 0; j < namesArray.length(); j++) {
                    JSONArray currentLangObject = namesArray.getJSONArray(j);
                    final String lang = currentLangObject.getJSONObject(0).getString("lang");
                    final String title = currentLangObject.getJSONObject(1).getString("title");
                    siblingNamesMap.put(lang, title);
                }
                // A repeated package id replaces the earlier app's names.
                siblingAppsMap.put(packageId, siblingNamesMap);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return siblingAppsMap;
    }

    public HashMap<String, String> pickRandomTitles(HashMap<String, HashMap<String, String>> allSiblingsMap, int quantityToPick) {

        String lang = Locale.getDefault().getLanguage();

        Log.d("ZDNPLX_JSON", "language = " + lang);

        HashMap<String, String> siblingAppsMap = new HashMap<>();

        // Nothing is picked unless there are at least as many apps as requested, so a null map or
        // too few entries returns an empty map.
        if (allSiblingsMap != null && allSiblingsMap.size() >= quantityToPick) {

            Set<String> allSet = allSiblingsMap.keySet();

            List<String> allList = new ArrayList<String>(allSet);
            for (int i = 0; i < quantityToPick; i++) {
                // The map and the list lose the same key on each pass, so their sizes stay equal
                // and the random index stays inside the list.
                int allSize = allSiblingsMap.size();
                Log.d("ZDNPLX_JSON", "allSize = " + allSize);

                String packageId = allList.get(new Random().nextInt(allSize));

                Log.d("ZDNPLX_JSON", "packageId = " + packageId);
                String title = allSiblingsMap.get(packageId).get(lang);

                //if there is no record for current language, use English
                if (title == null) {
                    // If there is no English entry either, the package is stored with a null
                    // title.
                    title = allSiblingsMap.get(packageId).get("en");
                }

                siblingAppsMap.put(packageId, title);
                // The picked entry is removed from the caller's map as well as from the list, so
                // no package is picked twice and the caller's map shrinks by quantityToPick.
                allSiblingsMap.remove(packageId);
                allList.remove(packageId);
            }
        }
        return siblingAppsMap;
    }

    public String readFileAsString(File myFile) {

        if (myFile == null || !myFile.exists()) {
           // A null or absent file yields the same empty string as a read failure.
           return "";
        }

        try {
            FileInputStream is = new FileInputStream(myFile);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // byte buffer into a string
            return new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return "";

    }
}

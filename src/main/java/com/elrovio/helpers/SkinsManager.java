/*
 * Builds, once per process, a map from skin number to the names of that skin's ball drawables,
 * found by reflecting over the generated R.drawable fields. The singleton scans in its
 * constructor, so the first getInstance call pays for the reflection and later calls ignore their
 * Context. getSkinImages is a plain lookup in that map.
 */
package com.elrovio.helpers;

import android.content.Context;

import com.elrovio.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class SkinsManager {
    private Context context;
    private HashMap<Integer, ArrayList<String>> mapOfAllSkinImages;
    private static SkinsManager skinsManager;

    private SkinsManager(Context context) {
        this.context = context;
        mapOfAllSkinImages = getAllSkins();
    }

    public static SkinsManager getInstance(Context context) {
        if (skinsManager == null)
            skinsManager = new SkinsManager(context);
        return skinsManager;
    }

    /**
     * Returns null for a skin number that was never found or whose drawable set was incomplete.
     */
    public ArrayList<String> getSkinImages(int skinIndex) {
        return mapOfAllSkinImages.get(skinIndex);
    }

    // groups the ball drawables by the skin number at the end of their names
    private HashMap<Integer, ArrayList<String>> getAllSkins() {
        HashMap<Integer, ArrayList<String>> mapOfAllSkinImages = new HashMap<>();
        ArrayList<Integer> listOfSkins = new ArrayList<>();
        ArrayList<String> listOfSkinNames = new ArrayList<>();

        try {
            Field[] drawables = R.drawable.class.getFields();
            for (Field f : drawables) {
                String fieldName = f.getName();
                if (fieldName.contains("skin_") && fieldName.contains("ball_")) {
                    listOfSkinNames.add(fieldName);
                    // The number after the last underscore is the skin key, so "ball_3_skin_12"
                    // gives 12. A non-numeric suffix throws, and the catch below then returns an
                    // empty map, because nothing is put until the second loop.
                    Integer skinSufix = Integer.valueOf(fieldName.substring(fieldName.lastIndexOf("_") + 1));
                    if (!listOfSkins.contains(skinSufix)) listOfSkins.add(skinSufix);
                }
            }

            for (int i = 0; i < listOfSkins.size(); i++) {
                ArrayList<String> listToCheck = new ArrayList<>();
                for (int j = 0; j < listOfSkinNames.size(); j++)
                    if (listOfSkinNames.get(j).contains("ball_") && listOfSkinNames.get(j).endsWith("skin_" + listOfSkins.get(i))) {
                        listToCheck.add(listOfSkinNames.get(j));
                    }

                // A skin is kept only with exactly eight ball drawables; otherwise a toast is
                // shown and that skin number is left out of the map.
                if (listToCheck.size() != 8)
                    UtilityManager.getInstance(context).showCustomToastMessage("Fali neka od ball_broj_skin_broj slicica u drawable folderu, proveri to", 30, 2, true);
                else mapOfAllSkinImages.put(listOfSkins.get(i), listToCheck);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapOfAllSkinImages;
    }
}

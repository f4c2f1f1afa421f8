/*
 * Built from one feed JSON object by RecipeCategory. Every text field goes through readString, so
 * none is ever null, and imageKey is derived once from imageUrl in the constructor. The key is hex
 * text, so it fits the cache's key rule whatever characters the URL contains.
 */
package model;

import org.json.JSONObject;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One recipe from the feed. Passed to RecipeActivity as the Serializable extra "recipe", so all
 * fields are plain Strings and ints.
 */
public class Recipe implements Serializable {

    /**
     * Fixed, so serialized extras keep matching the class after compatible changes.
     */
    private static final long serialVersionUID = 1L;

    public String title;
    public String prepTime;
    public String idleTime;
    public String cookTime;
    public String pellets;
    public String serves;
    /**
     * An HTML fragment, shown in RecipeActivity's WebView.
     */
    public String content;
    public String imageUrl;
    public String url;
    /**
     * Index into the MeatResources tables.
     */
    public int category;
    /**
     * BitmapCache key of the picture, derived from imageUrl. DiskLruCache only accepts keys
     * matching [a-z0-9_-]{1,120}, so the URL itself cannot be used.
     */
    public String imageKey;

    /**
     * Reads the feed keys of the same names. A missing or null key gives "".
     */
    Recipe(JSONObject json, int category) {
        title = readString(json, "title");
        prepTime = readString(json, "prepTime");
        idleTime = readString(json, "idleTime");
        cookTime = readString(json, "cookTime");
        pellets = readString(json, "pellets");
        serves = readString(json, "serves");
        content = readString(json, "content");
        imageUrl = readString(json, "imageUrl");
        url = readString(json, "url");
        this.category = category;
        // imageUrl is never null here, so keyFor can hash it directly, and a recipe without a
        // picture still gets a valid key.
        imageKey = keyFor(imageUrl);
    }

    private static String readString(JSONObject json, String name) {
        // optString alone would turn a JSON null into the text "null".
        if (json.isNull(name)) return "";
        return json.optString(name, "");
    }

    /**
     * Lowercase hex MD5 of the URL, always 32 characters. Example: "" gives
     * "d41d8cd98f00b204e9800998ecf8427e".
     */
    private static String keyFor(String imageUrl) {
        // If MD5 or UTF-8 were missing, the fallback is img plus Integer.toHexString, which prints
        // negatives unsigned (for example -1 as ffffffff), so no minus sign enters the key.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(imageUrl.getBytes("UTF-8"));

            StringBuilder key = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff turns the signed byte into 0 to 255, and %02x pads it to two digits: -1
                // gives ff, 10 gives 0a.
                key.append(String.format("%02x", b & 0xff));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Every Android runtime has MD5 and UTF-8; this only keeps the key valid regardless.
            return "img" + Integer.toHexString(imageUrl.hashCode());
        }
    }
}

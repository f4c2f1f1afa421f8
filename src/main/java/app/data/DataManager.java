/*
 * Keeps one shared instance holding grill readings, temperature limits, connection settings and
 * the list of cooking profiles, and persists the profiles as JSON text files. The profiles are
 * stored as a count file plus one file for each list position. loadProfiles and saveProfiles drive
 * loadProfileFile and saveProfile, which go through openProfileInput and openProfileOutput to
 * shared storage when GrillUtils reports it ready, and through the app's private files otherwise.
 * importProfile and exportProfile convert one profile to and from a compact key format, with range
 * checks on import. displayTemp converts stored Fahrenheit values to Celsius only when useCelsius
 * is 1.
 */
package app.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.GrillSettings;
import app.model.Profile;
import app.model.ProfileStep;
import app.model.ProbeSettings;

/**
 * Process-wide holder for the grill's limits, its last status and firmware, the link settings and
 * the cooking profiles. Callers read and write the public fields directly. Only tempAdjustment,
 * newTempAdjustment, firmwareVersion and grillId are volatile.
 */
public class DataManager {
    public boolean warningPosted = false;
    /** Set while a WarningDialog reports its warning to CloudSync; warningPosted is set by a warning notification. */
    public boolean warningHeld = false;
    /**
     * maxGrillTemp here, and probeReadingLimit and grillTempMax below, start at the values
     * setGrillType gives type 1, which is also probeType's initial value. importProfile checks
     * stages against minGrillTemp, minFoodTemp and maxFoodTemp.
     */
    public int minGrillTemp = 150, maxGrillTemp = 550, minFanSpeed = 5, maxFanSpeed = 100, minFoodTemp = 100;
    public int maxFoodTemp = 250, probeReadingLimit = 500, grillTempMax = 600;
    public int grillTemp = 0, foodTemp1 = 0, foodTemp2 = 0, grillTarget = 0;
    public int foodTarget1 = 0, foodTarget2 = 0, newGrillTarget = 0;
    public volatile int tempAdjustment = -1, newTempAdjustment = 20;

    public int profileRunning = 0, powerState = 0, counter = 0, sampleCount = 0, probeType = 1;
    public ProbeSettings probeSettings = new ProbeSettings();
    /**
     * Bit field of active warnings: hasWarnings tests it for zero and getBitIndices lists its set
     * bits.
     */
    public int warningMask = 0;

    /**
     * Bit i of warningMask corresponds to index i, so only the low eight bits are ever examined.
     */
    private static final int[] bitMasks = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};

    /**
     * Ordered list whose positions, not ids, name the files that saveProfile writes.
     */
    public ArrayList<Profile> profiles = new ArrayList<>();
    /**
     * selectedProfileId is matched against each profile's id field; -1 selects nothing unless some
     * stored profile carries that id.
     */
    public int selectedProfileId = -1, profileStep = 0, pageIndex = 0, useCelsius = 0, linkMode = 0;
    public String wifiSsid = "", wifiPassword = "";
    public volatile String firmwareVersion = "";
    public String grillModel = "";
    public int firmwareType = 0, grillUnit = 0, boardType = 1;
    /**
     * Created by the first getImageCache call and reused after that.
     */
    private BitmapCache cache;
    private static DataManager instance;
    public String selectedFirmware = "", externalIp = "", encKey = "";
    public volatile String grillId = "";
    public String title = "", serverPort = "", loadBalancerAddress = "";
    public int apiVersion = 0;
    public GrillSettings tempSensorA = new GrillSettings();
    public GrillSettings tempSensorB = new GrillSettings();
    public String serverHost = "203.0.113.10", remoteGrillId = "";
    public boolean appInForeground = false;

    // singleton constructor
    private DataManager() {

    }

    /**
     * Creates the instance lazily on the first call; later calls return the same object.
     */
    public static DataManager getInstance() {
        if (instance == null) instance = new DataManager();
        return instance;
    }

    /**
     * Rounds to the nearest degree: 100 gives 212, and 107 gives 224.6, which rounds to 225.
     */
    public int toFahrenheit(int celsius) {
        return Math.round(1.8f * celsius + 32.0f);
    }

    /**
     * 225 gives 193 / 1.8 = 107.2, which rounds to 107. Rounding can shift a round trip by a
     * degree: 227 becomes 108, which toFahrenheit turns back into 226.
     */
    public int toCelsius(int fahrenheit) {
        return Math.round((fahrenheit - 32.0f) / 1.8f);
    }

    /**
     * Only useCelsius equal to 1 converts; any other value shows the Fahrenheit figure unchanged.
     */
    public int displayTemp(int fahrenheit) {
        return (useCelsius == 1)? toCelsius(fahrenheit) : fahrenheit;
    }

    public boolean hasWarnings() {
        return warningMask != 0;
    }

    public BitmapCache getImageCache(Context context) {
        // The cache takes 100 MiB on disk under recipepictures and stores JPEG at quality 90; the
        // context is used only on the first call.
        if (cache == null) cache = new BitmapCache(context, "recipepictures", 100 * 1024 * 1024, Bitmap.CompressFormat.JPEG, 90);
        return cache;
    }

    /**
     * Types 1 and 3 get 550/500/600. Every other value, including 0 and 2, gets 500/500/560.
     * probeReadingLimit is 500 in both cases.
     */
    public void setGrillType(int type) {
        // probeType keeps the given value even when it is neither 1 nor 3.
        probeType = type;
        if ((probeType == 1) || (probeType == 3)) {
            maxGrillTemp = 550;
            probeReadingLimit = 500;
            grillTempMax = 600;
        } else {
            maxGrillTemp = 500;
            probeReadingLimit = 500;
            grillTempMax = 560;
        }
    }

    public void setSelectedProfile(int profileId) {
        selectedProfileId = profileId;
    }

    /**
     * Linear search by id: the first profile with a matching id wins, and null means that none
     * matches.
     */
    public Profile getSelectedProfile() {
        Profile profile = null;
        for (int index = 0; index < profiles.size(); index++) {
            if (profiles.get(index).id == selectedProfileId) {
                profile = profiles.get(index);
                break;
            }
        }
        return profile;
    }

    public ArrayList<Integer> getBitIndices() {
        ArrayList<Integer> indices = new ArrayList<>();
        // For a warningMask of 0x05 this yields [0, 2].
        for (int i = 0; i < bitMasks.length; i++) if ((bitMasks[i] & warningMask) != 0) indices.add(i);
        return indices;
    }

    /**
     * Replaces the whole list. It reads the count file, loads positions 0 to count-1 through
     * loadProfileFile, and moves the profiles to shared storage when they came from private files.
     * If nothing was loaded, it falls back to the four built-in profiles.
     */
    public void loadProfiles(Context context) {
        profiles.clear();
        try {
            // The count file is read with a single read of at most 256 bytes, which holds a small
            // object such as {"cnt":4}.
            byte[] buffer = new byte[256];
            int length = -1;
            boolean migrated = false;
            // Up to three attempts, stopping at the first one that reads any bytes. If
            // openFileInput cannot find the private file it throws FileNotFoundException, which
            // ends the whole load through the catch below.
            for (int index = 0; index < 3; index++) {
                InputStream inputStream = null;
                if (GrillUtils.isStorageReady(context)) inputStream = openProfileInput("acme-profiles-count.txt", context);
                if (inputStream == null) {
                    inputStream = context.openFileInput("jsontempfilecnt.txt");
                    // migrated is true only when the count came from private storage while shared
                    // storage is usable.
                    migrated = GrillUtils.isStorageReady(context);
                } else migrated = false;
                if (inputStream != null) {
                    length = inputStream.read(buffer);
                    inputStream.close();
                    if (length > 0) break;
                }
            }
            if (length > 0) {
                String temp = new String(buffer, 0, length, StandardCharsets.UTF_8);
                JSONObject json = new JSONObject(temp);
                int count = json.getInt("cnt");
                // A profile file that fails to read or parse is logged and skipped by
                // loadProfileFile, so the list can end up shorter than count.
                for (int index = 0; index < count; index++) loadProfileFile(context, index);
                // profiles read from private files are moved to shared storage once it is usable
                if (migrated) {
                    // The private files are deleted only after every profile has been loaded and
                    // written to shared storage.
                    if (GrillUtils.isStorageReady(context) && profiles.size() == count && saveProfiles(context)) {
                        context.deleteFile("jsontempfilecnt.txt");
                        // Private profile files use the same index-based names that saveProfile
                        // writes, so indices 0 to count-1 cover every file the count referred to.
                        for (int index = 0; index < count; index++) context.deleteFile(String.format(Locale.US, "tempfilejson%d.txt", index));
                    }
                }
            }
        } catch (JSONException | IOException err) {
            Log.e("DataManager", err.getLocalizedMessage());
        }
        // Reached both on success and after a logged error. An empty list, from a zero count or
        // unreadable files, gets the defaults, while a partly loaded list is kept as it is.
        if (profiles.size() <= 0) loadDefaultProfiles(context);
    }

    /**
     * Writes the count file first, then each profile at its list position. Returns true only if
     * the count and every profile were written; the remaining profiles are still saved after one
     * of them fails.
     */
    public boolean saveProfiles(Context context) {
        boolean profileOk = false;
        try {
            OutputStream outputStream;
            if (GrillUtils.isStorageReady(context)) {
                outputStream = openProfileOutput("acme-profiles-count.txt", context);
            } else {
                outputStream = context.openFileOutput("jsontempfilecnt.txt", Context.MODE_PRIVATE);
            }
            // Null means openProfileOutput could neither open nor create the shared file, and
            // nothing is written.
            if (outputStream == null) return false;
            JSONObject json = new JSONObject();
            json.put("cnt", profiles.size());
            String temp = json.toString();
            try {
                outputStream.write(temp.getBytes(StandardCharsets.UTF_8));
            } finally {
                outputStream.close();
            }
            profileOk = true;
            for (int index = 0; index < profiles.size(); index++) profileOk &= saveProfile(context, index);
        } catch (JSONException | IOException err) {
            Log.e("DataManager", err.getLocalizedMessage());
        }
        return profileOk;
    }

    // import a profile from the shared format to app data
    public boolean importProfile(JSONObject json) {
        // Builds a profile from the compact keys n, e, g, f, t, m and i and appends it with an id
        // equal to the current list size. Returns true only if every check passes; otherwise
        // nothing is added.
        boolean importOk = false;
        if (json != null) {
            try {
                Profile profile = new Profile();
                profile.name = (String) json.get("n");
                // Names longer than 128 characters are cut to 128.
                profile.name = (profile.name.length() > 128)? profile.name.substring(0, 128) : profile.name;
                profile.id = profiles.size();
                profile.endMode = json.getInt("e");
                // An endMode other than 0 or 1 leaves importOk false, so the profile is rejected
                // without reading the stage arrays.
                if ((profile.endMode >= 0) && (profile.endMode <= 1)) {
                    JSONArray gList = json.getJSONArray("g");
                    JSONArray fList = json.getJSONArray("f");
                    JSONArray tList = json.getJSONArray("t");
                    JSONArray mList = json.getJSONArray("m");
                    JSONArray iList = json.getJSONArray("i");
                    // The length of g sets the stage count. Any other array that is read and is
                    // shorter throws JSONException, which rejects the import.
                    int stageCount = gList.length();
                    importOk = true;
                    // Between 0 and 6 stages are accepted; an empty g array gives a profile with
                    // no steps.
                    if ((stageCount >= 0) && (stageCount <= 6)) {
                        for (int index = 0; index < stageCount; index++) {
                            int grillTemp = gList.getInt(index);
                            // Grill temperatures must lie between minGrillTemp (150 by default)
                            // and 500 inclusive.
                            if ((grillTemp >= minGrillTemp) && (grillTemp <= 500)) {
                                int mode = mList.getInt(index);
                                int foodTemp = 0, time = 0;
                                if ((mode >= 0) && (mode <= 1)) {
                                    if (mode == 0) {
                                        // Mode 0 is a timed stage: its time must be 0 to 1499, and
                                        // its food temperature stays 0.
                                        time = tList.getInt(index);
                                        importOk &= ((time >= 0) && (time <= 1499));
                                    } else if (mode == 1) {
                                        // In mode 1, a food value of 0 or one from minFoodTemp to
                                        // maxFoodTemp passes, so with the defaults 130 passes
                                        // while 90 and 260 fail; the time stays 0.
                                        foodTemp = fList.getInt(index);
                                        importOk &= ((foodTemp >= minFoodTemp) || (foodTemp == 0)) && (foodTemp <= maxFoodTemp);
                                    } else importOk = false;
                                    if (importOk) {
                                        profile.addStep(mode, grillTemp, foodTemp, time);
                                        profile.steps.get(index).comment = iList.getString(index);
                                    }
                                } else importOk = false;
                            } else importOk = false;
                            if (!importOk) break;
                        }
                        // add on an ArrayList returns true, so the result here rests on the checks
                        // above.
                        if (importOk) importOk = profiles.add(profile);
                    } else importOk = false;
                }
            } catch (JSONException | ClassCastException err) {
                // A value of the wrong type, such as a numeric name, rejects the import too.
                importOk = false;
                Log.e("DataManager", err.getLocalizedMessage());
            }
        }
        return importOk;
    }

    // export from app to shared format
    public JSONObject exportProfile(int profileIndex) {
        // Produces the compact format that importProfile reads, cutting names to 128 characters
        // and comments to 200. No range checks are made here, so a profile outside importProfile's
        // limits exports but will not import back. An index outside the list throws
        // IndexOutOfBoundsException, which the JSONException catch does not handle.
        JSONObject json = new JSONObject();
        try {
            Profile profile = profiles.get(profileIndex);
            String profileName = (profile.name.length() > 128)? profile.name.substring(0, 128) : profile.name;
            json.put("n", profileName);
            json.put("e", profile.endMode);
            JSONArray gList = new JSONArray();
            JSONArray fList = new JSONArray();
            JSONArray tList = new JSONArray();
            JSONArray mList = new JSONArray();
            JSONArray iList = new JSONArray();
            for (int index = 0; index < profile.steps.size(); index++) {
                ProfileStep step = profile.steps.get(index);
                gList.put(index, step.grillTemp);
                fList.put(index, step.foodTemp);
                tList.put(index, step.time);
                mList.put(index, step.mode);
                String comment = (step.comment.length() > 200)? step.comment.substring(0, 200) : step.comment;
                iList.put(index, comment);
            }
            json.put("g", gList);
            json.put("f", fList);
            json.put("t", tList);
            json.put("m", mList);
            json.put("i", iList);
        } catch (JSONException err) {
            Log.e("DataManager", err.getLocalizedMessage());
        }
        return json;
    }

    /**
     * Builds the long-key format that saveProfile writes and loadProfileFile parses. Unlike
     * exportProfile, it keeps the full name and comments and stores the id and step count
     * explicitly.
     */
    private JSONObject profileToJson(int profileIndex) {
        JSONObject json = new JSONObject();
        try {
            Profile profile = profiles.get(profileIndex);
            json.put("profilename", profile.name);
            json.put("ID", profile.id);
            json.put("EndMode", profile.endMode);
            json.put("TempCnt", profile.steps.size());
            JSONArray gList = new JSONArray();
            JSONArray fList = new JSONArray();
            JSONArray tList = new JSONArray();
            JSONArray mList = new JSONArray();
            JSONArray iList = new JSONArray();
            for (int index = 0; index < profile.steps.size(); index++) {
                ProfileStep step = profile.steps.get(index);
                gList.put(index, step.grillTemp);
                fList.put(index, step.foodTemp);
                tList.put(index, step.time);
                mList.put(index, step.mode);
                iList.put(index, step.comment);
            }
            json.put("grilltempA", gList);
            json.put("foodtempA", fList);
            json.put("timeA", tList);
            json.put("modeA", mList);
            json.put("comments", iList);
        } catch (JSONException err) {
            Log.e("DataManager", err.getLocalizedMessage());
        }
        return json;
    }

    // creates default set in English or Chinese
    private void loadDefaultProfiles(Context context) {
        // Appends four built-in profiles with ids 0 to 3 and endMode 1; which name set is used
        // depends on whether the language string resource equals CN. Steps take mode, grill
        // temperature, food temperature and time in that order, as in importProfile.
        String[] names = new String[4];
        if (context.getString(com.solvotix.main.ui.R.string.language).compareTo("CN") == 0) {
            names[0] = "\u0163\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd Tri Tip";
            names[1] = "Pulled \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
            names[2] = "\u0163\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd Brisket";
            names[3] = "Smoked \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
        } else {
            names[0] = "Beef Tri Tip";
            names[1] = "Pulled Pork";
            names[2] = "Beef Brisket";
            names[3] = "Smoked Salmon";
        }
        Profile profile0 = new Profile();
        profile0.id = 0;
        profile0.name = names[0];
        profile0.endMode = 1;
        profile0.addStep(1, 225, 130, 0);
        profiles.add(profile0);
        Profile profile1 = new Profile();
        profile1.id = 1;
        profile1.name = names[1];
        profile1.endMode = 1;
        // These mode 0 stages carry a food value of 100 even though importProfile checks only the
        // time for that mode.
        profile1.addStep(0, 380, 100, 30);
        profile1.addStep(0, 380, 100, 32);
        profile1.addStep(1, 215, 193, 0);
        profiles.add(profile1);
        Profile profile2 = new Profile();
        profile2.id = 2;
        profile2.name = names[2];
        profile2.endMode = 1;
        profile2.addStep(0, 185, 100, 300);
        profile2.addStep(0, 185, 100, 120);
        profile2.addStep(1, 185, 165, 0);
        profile2.addStep(1, 225, 198, 0);
        profiles.add(profile2);
        Profile profile3 = new Profile();
        profile3.id = 3;
        profile3.name = names[3];
        profile3.endMode = 1;
        profile3.addStep(0, 180, 100, 300);
        profile3.addStep(0, 180, 100, 180);
        profiles.add(profile3);
    }

    /**
     * Reads one profile whole, 5000 bytes at a time. On any parse or read error, this profile is
     * logged and skipped.
     */
    private void loadProfileFile(Context context, int profileIndex) {
        // Shares the retry pattern of loadProfiles: each of up to three attempts tries the shared
        // file first and then the private one. When the private file is also missing,
        // openFileInput throws and this profile is skipped through the catch.
        try {
            Profile profile = new Profile();
            byte[] buffer = new byte[5000];
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            int length = -1;
            for (int index = 0; index < 3; index++) {
                InputStream inputStream = null;
                if (GrillUtils.isStorageReady(context)) inputStream = openProfileInput(String.format(Locale.US, "tempfilejson%d.txt", profileIndex), context);
                if (inputStream == null) inputStream = context.openFileInput(String.format(Locale.US, "tempfilejson%d.txt", profileIndex));
                if (inputStream != null) {
                    for (int n; (n = inputStream.read(buffer)) > 0; ) read.write(buffer, 0, n);
                    length = read.size();
                    inputStream.close();
                    if (length > 0) break;
                }
            }
            if (length > 0) {
                String temp = new String(read.toByteArray(), StandardCharsets.UTF_8);
                JSONObject json = new JSONObject(temp);
                profile.name = (String) json.get("profilename");
                // The stored ID is kept, so ids can differ from list positions after a reload.
                profile.id = json.getInt("ID");
                profile.endMode = json.getInt("EndMode");
                // TempCnt drives the loop; if any array is shorter than TempCnt, a JSONException
                // skips the whole profile.
                int stageCount = json.getInt("TempCnt");
                JSONArray gList = json.getJSONArray("grilltempA");
                JSONArray fList = json.getJSONArray("foodtempA");
                JSONArray tList = json.getJSONArray("timeA");
                JSONArray mList = json.getJSONArray("modeA");
                JSONArray iList = json.getJSONArray("comments");
                for (int index = 0; index < stageCount; index++) {
                    int gTemp = gList.getInt(index);
                    int fTemp = fList.getInt(index);
                    int time = tList.getInt(index);
                    int mode = mList.getInt(index);
                    profile.addStep(mode, gTemp, fTemp, time);
                    profile.steps.get(index).comment = iList.getString(index);
                }
                profiles.add(profile);
            }
        } catch (JSONException | IOException err) {
            Log.e("DataManager  Load Prof", err.getLocalizedMessage());
        }
    }

    /**
     * Writes profileToJson's text for the profile at this position to tempfilejson with the index
     * in its name, in shared storage when it is ready and in private files otherwise. Returns
     * false when no stream could be opened or the write fails.
     */
    private boolean saveProfile(Context context, int profileIndex) {
        boolean profileOk = false;
        try {
            JSONObject json = profileToJson(profileIndex);
            String temp = json.toString();
            OutputStream outputStream;
            String filename = String.format(Locale.US, "tempfilejson%d.txt", profileIndex);
            if (GrillUtils.isStorageReady(context)) {
                outputStream = openProfileOutput(filename, context);
            } else {
                outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            }
            if (outputStream == null) return false;
            try {
                outputStream.write(temp.getBytes(StandardCharsets.UTF_8));
            } finally {
                outputStream.close();
            }
            profileOk = true;
        } catch (IOException err) {
            Log.e("DataManager", err.getLocalizedMessage());
        }
        return profileOk;
    }

    /**
     * Returns a stream for writing a profile file, or null. Below Android 10 it writes straight
     * into a profiles folder at the root of public external storage, creating the folder and
     * truncating any existing file. From Android 10 on it goes through MediaStore: it reuses the
     * first writable entry with that display name, oldest first, and inserts a new text entry
     * under Documents when none can be opened.
     */
    private OutputStream openProfileOutput(String filename, Context context) {
        OutputStream outputStream = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File dir = new File(Environment.getExternalStoragePublicDirectory(""), "/acme-profiles/");
            dir.mkdirs();
            File file = new File(Environment.getExternalStoragePublicDirectory(""), "/acme-profiles/" + filename);
            try {
                outputStream = new FileOutputStream(file);
            } catch (FileNotFoundException err) {
                err.printStackTrace();
            }
        } else {
            try {
                ContentResolver resolver = context.getContentResolver();
                Cursor cursor = queryProfileFile(filename, resolver);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long id = cursor.getLong(1);
                    Uri uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
                    try {
                        outputStream = resolver.openOutputStream(uri);
                    } catch (SecurityException err) {
                        err.printStackTrace();
                    }
                    if (outputStream != null) break;
                    cursor.moveToNext();
                }
                cursor.close();
                // A new entry is inserted only when no existing one could be opened, so repeated
                // saves keep writing the same entry.
                if (outputStream == null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS);
                    Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
                    if (uri != null) outputStream = resolver.openOutputStream(uri);
                }
            } catch (IOException err) {
                Log.e("DataManager", err.getLocalizedMessage());
            }
        }
        return outputStream;
    }

    /**
     * Returns a stream over the named profile file, or null when it is absent or unreadable, and
     * callers then fall back to private files. Below Android 10 the file must pass canRead; from
     * Android 10 on the matches from queryProfileFile are tried.
     */
    private InputStream openProfileInput(String filename, Context context) {
        InputStream inputStream = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File file = new File(Environment.getExternalStoragePublicDirectory(""), "/acme-profiles/" + filename);
                if (file.canRead()) inputStream = new FileInputStream(file);
            } else {
                ContentResolver resolver = context.getContentResolver();
                Cursor cursor = queryProfileFile(filename, resolver);
                // newest entry first; unreadable entries are removed
                cursor.moveToLast();
                while (!cursor.isBeforeFirst()) {
                    long id = cursor.getLong(1);
                    Uri uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
                    try {
                        inputStream = resolver.openInputStream(uri);
                    } catch (SecurityException err) {
                        resolver.delete(uri, null, null);
                        err.printStackTrace();
                    }
                    if (inputStream != null) break;
                    cursor.moveToPrevious();
                }
                cursor.close();
            }
        } catch (IOException err) {
            Log.e("DataManager", err.getLocalizedMessage());
        }
        return inputStream;
    }

    /**
     * Matches the exact display name across the whole external files collection, oldest entry
     * (lowest _ID) first.
     */
    private Cursor queryProfileFile(String filename, ContentResolver resolver) {
        Uri sourceUri = MediaStore.Files.getContentUri("external");
        // DISPLAY_NAME is column 0 and _ID is column 1, which is why the callers read
        // cursor.getLong(1).
        String[] projection = new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns._ID};
        String selection = MediaStore.MediaColumns.DISPLAY_NAME + " = ?";
        String[] args = new String[]{filename};
        String order = MediaStore.MediaColumns._ID;
        return resolver.query(sourceUri, projection, selection, args, order);
    }

}

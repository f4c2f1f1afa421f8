/*
 * Static helpers shared across the app: gzip compression of UTF-8 text and its reverse, Android
 * helpers for intents, color filters and storage, and builders for the grill command strings.
 * Several methods read or write the DataManager singleton. fetchExternalIp clears its server
 * fields and hands a Parse record to IpFetchTask, which fills them later on a background thread.
 * getVersionText and buildStartProfileCommand read firmware, unit and profile state from it.
 * getColorFilter indexes the MeatResources color table.
 */
package app.data;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.solvotix.main.ui.R;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import app.model.Profile;
import app.model.ProfileStep;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GrillUtils
{
    /**
     * Compresses the UTF-8 bytes of content into a complete gzip stream, which unzip reverses.
     * Null or empty input throws IllegalArgumentException, and an IOException from the streams is
     * rethrown unchecked.
     */
    public static byte[] zip(final String content)
    {
        if (content == null || content.length() == 0) {
            throw new IllegalArgumentException("Cannot zip null or empty string");
        }

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipOutputStream.write(content.getBytes(StandardCharsets.UTF_8));
            gzipOutputStream.flush();
            // Closing writes the gzip trailer, so it has to happen before toByteArray, or the
            // returned bytes would be an incomplete stream.
            gzipOutputStream.close();

            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("Failed to zip content", e);
        }
    }

    /**
     * Decodes gzip bytes back to a UTF-8 string. Null or empty input throws
     * IllegalArgumentException, and stream errors are rethrown unchecked.
     */
    public static String unzip(final byte[] compressed)
    {
        if (compressed == null || compressed.length == 0) {
            throw new IllegalArgumentException("Cannot unzip null or empty bytes");
        }
        // Input without the gzip header is taken as plain text and decoded with the platform
        // default charset instead of being decompressed.
        if (!isGzipped(compressed)) {
            return new String(compressed);
        }

        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(compressed);
            GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream);
            // UTF-8 here matches the charset zip encodes with.
            InputStreamReader inputStreamReader = new InputStreamReader(gzipInputStream, StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            StringBuilder output = new StringBuilder();
            char[] chunk = new char[4096];
            // Read in chunks, not lines, so line breaks come back as they were zipped.
            for (int n; (n = bufferedReader.read(chunk)) != -1; ) output.append(chunk, 0, n);

            return output.toString();
        } catch (IOException e) {
            throw new RuntimeException("Failed to unzip content", e);
        }
    }

    /**
     * Sets the intent's package to the first matching activity whose lower-cased package name
     * starts with packagePrefix. The intent is left unchanged if none matches. packagePrefix has
     * to be lowercase to match.
     */
    public static void setPreferredPackage(Context context, Intent intent, String packagePrefix)
    {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);

        for (ResolveInfo info : infos) {
            ActivityInfo ai = info.activityInfo;
            if(ai.packageName.toLowerCase().startsWith(packagePrefix)) {
                intent.setPackage(ai.packageName);
                break;
            }
        }
    }

    /**
     * Builds a tint that multiplies the drawn colors by the color of the given meat type.
     * meatTypeIndex selects from MeatResources.colors, so it has to be in 0..11 or the array
     * lookup throws.
     */
    public static PorterDuffColorFilter getColorFilter(Context context, int meatTypeIndex)
    {
        int meatColor = context.getResources().getColor(MeatResources.colors[meatTypeIndex]);
        return new PorterDuffColorFilter(meatColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Starts the external address lookup and returns at once. The three DataManager fields are
     * cleared first, so readers see empty strings until IpFetchTask fills them, and they stay
     * empty if the Parse query fails.
     */
    public static void fetchExternalIp()
    {
        DataManager.getInstance().loadBalancerAddress = "";
        DataManager.getInstance().serverPort = "";
        DataManager.getInstance().externalIp = "";

        // Fetch any necessary data asynchronously from parse
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ServerIP");
        System.out.println("ExtIP: Get Parse");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject serverInfo, ParseException e) {
                if (e == null) {
                    System.out.println("ExtIP: Start Task");
                    // The task runs on the shared thread pool rather than the default serial
                    // executor, so it does not wait behind other AsyncTasks.
                    new IpFetchTask(serverInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    // We don't have connection to parse.com, keep values as defaults
                    e.printStackTrace();
                    Log.e("getExtIp.ParseError", e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Joins firmware version, degree sign, grill model and API version into one label: "v" +
     * version + " " + sign + " " + model + " API v" + apiVersion. boardType 2 puts "N" in front of
     * the model and boardType 3 puts "G" after it. Other board types add neither.
     */
    public static String getVersionText(Context context)
    {
        int firmwareType = DataManager.getInstance().firmwareType;
        // firmwareType 0 selects alternate, 2 selects prototype, and any other value selects
        // latest.
        String version = context.getString(firmwareType != 0 ? (firmwareType != 2 ? R.string.latest : R.string.prototype) : R.string.alternate);
        // grillUnit 0 selects the Fahrenheit sign. Any other value selects Celsius.
        String degrees = context.getString(DataManager.getInstance().grillUnit == 0 ? R.string.fahrenheit_degree_sign : R.string.celsius_degree_sign);
        String versionText = "v" + DataManager.getInstance().firmwareVersion + " " + degrees + " ";

        if(DataManager.getInstance().boardType == 2) {
            versionText += "N";
        }

        versionText += DataManager.getInstance().grillModel;

        if (DataManager.getInstance().boardType == 3) {
            versionText += "G";
        }

        return versionText +  " API v" + DataManager.getInstance().apiVersion;
    }

    public static String buildStartProfileCommand()
    {
        Profile profile = DataManager.getInstance().getSelectedProfile();
        if(profile != null)
        {
            // Layout: "US", 2-digit profile id, 2-digit step count, then per step a 1-digit mode.
            // Modes 0 and 1 add a 4-digit time and a 3-digit grill temperature, then "000" (mode 0)
            // or the 3-digit food temperature (mode 1). Other modes add nothing more. The string ends
            // with the 1-digit endMode and "!". Profile id 3 with one mode-0 step (time 120, grill
            // temperature 225) and endMode 1 gives "US0301001202250001!". Widths are minimums, so
            // larger numbers shift every later field. The result is null when no profile is selected.
            String command = String.format(Locale.US, "US%02d%02d", profile.id, profile.steps.size());

            for(int stepIndex = 0; stepIndex < profile.steps.size(); ++stepIndex)
            {
                ProfileStep step = profile.steps.get(stepIndex);
                command += String.format(Locale.US,"%01d", step.mode);

                if(step.mode == 0) {
                    command += String.format(Locale.US, "%04d", step.time);
                    command += String.format(Locale.US, "%03d", step.grillTemp);
                    // Mode 0 carries no food temperature, and three zeros keep its step as long as
                    // a mode-1 step.
                    command += "000";
                }
                else if(step.mode == 1) {
                    command += String.format(Locale.US, "%04d", step.time);
                    command += String.format(Locale.US, "%03d", step.grillTemp);
                    command += String.format(Locale.US, "%03d", step.foodTemp);
                }
            }

            command += String.format(Locale.US, "%01d", profile.endMode);
            command += "!";

            return command;
        }
        else {
            return null;
        }
    }

    /**
     * A fixed command with no parameters. Like the start command, it ends with "!".
     */
    public static String stopProfileCommand() {
        return "UQ!";
    }

    /**
     * Splits a millisecond count into hours, minutes and seconds. Hours are not wrapped at 24, and
     * their field widens past two digits. For example, 3725000 ms is 3725 s, which gives second 5,
     * minute 62 % 60 = 2 and hour 1, formatted as "01:02:05".
     */
    public static String formatDuration(long duration)
    {
        long second = (duration / 1000) % 60;
        long minute = (duration / (1000 * 60)) % 60;
        long hour = (duration / (1000 * 60 * 60));

        return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Returns true only when the write-storage permission is granted and external storage is
     * mounted read-write. Without the permission, the storage state is not checked.
     */
    public static boolean isStorageReady(Context context)
    {
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
           return false;
        }

        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Compares the first two bytes with GZIPInputStream.GZIP_MAGIC, low byte first as gzip stores
     * it, so 0x1f then 0x8b.
     */
    private static boolean isGzipped(final byte[] compressed) {
        return (compressed[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) && (compressed[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
    }

    /**
     * Form-encodes source as UTF-8, so spaces become "+" and other reserved characters become
     * percent escapes. The empty-string return is reached only if the platform lacks UTF-8.
     */
    public static String urlEncode(final String source) {
        try {
            return URLEncoder.encode(source, "UTF-8");
        }
        catch (final UnsupportedEncodingException e) {
            Log.wtf("", "UTF-8 should always be supported", e);
            return "";
        }
    }
}

package com.selbetia.passconnect.domainobjects;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.receivers.UpdatePassRetryBroadcastReceiver;
import com.selbetia.passconnect.utils.NotificationHelper;
import com.selbetia.toolkit.network.iM3HttpClient;
import com.selbetia.toolkit.utils.iM3Logger;

import org.apache.http.client.HttpResponseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A wallet pass stored on the device: the folder {@code <passTypeIdentifier>-<serialNumber>.pass}
 * in the passes directory, holding the pass.json and the images of the pass file (a zip) it came
 * from. The fields are read from the standard pass.json keys ({@code mFooBar} is "fooBar").
 */
public class Pass {
    private static final Gson gson = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
        @Override
        public String translateName(Field f) {
            return Character.toLowerCase(f.getName().charAt(1)) + f.getName().substring(2);
        }
    }).create();

    /** Delay before a failed update is tried again. */
    private static final long RETRY_DELAY_MS = 60000L;

    private String mPassTypeIdentifier;
    private String mSerialNumber;
    private String mDescription;
    private String mOrganizationName;
    private String mLogoText;
    private String mRelevantDate;
    private List<PassLocation> mLocations;
    private List<PassBeacon> mBeacons;
    private String mWebServiceURL;
    private String mAuthenticationToken;
    private JsonObject mBoardingPass;
    private JsonObject mEventTicket;

    private transient File mDirectory;
    private transient Context mContext;

    /**
     * The folder that holds one folder per stored pass; made when missing.
     */
    public static File getPassesDirectory(Context context) {
        File directory = new File(context.getFilesDir(), "passes");
        directory.mkdirs();
        return directory;
    }

    /**
     * The stored pass with this serial number and pass type, or null.
     */
    public static Pass find(Context context, String serialNumber, String passTypeIdentifier) {
        return load(context, new File(getPassesDirectory(context), passTypeIdentifier + "-" + serialNumber + ".pass"));
    }

    /**
     * The stored pass of a PassMarket pass id (its serial number), or null.
     */
    public static Pass findByPassId(Context context, String passId) {
        for (Pass pass : findAll(context)) {
            if (pass.getSerialNumber().equals(passId)) {
                return pass;
            }
        }
        return null;
    }

    /**
     * All stored passes, ordered by folder name.
     */
    public static List<Pass> findAll(Context context) {
        List<Pass> passes = new ArrayList<>();
        File[] directories = getPassesDirectory(context).listFiles();
        if (directories != null) {
            Arrays.sort(directories);
            for (File directory : directories) {
                Pass pass = directory.getName().endsWith(".pass") ? load(context, directory) : null;
                if (pass != null) {
                    passes.add(pass);
                }
            }
        }
        return passes;
    }

    private static Pass load(Context context, File directory) {
        File json = new File(directory, "pass.json");
        if (!json.isFile()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(json), "UTF-8")) {
            Pass pass = gson.fromJson(reader, Pass.class);
            if (pass == null || pass.mPassTypeIdentifier == null || pass.mSerialNumber == null) {
                return null;
            }
            pass.mDirectory = directory;
            pass.mContext = context.getApplicationContext();
            return pass;
        } catch (IOException | JsonParseException e) {
            iM3Logger.warn("Unreadable pass " + directory.getName() + ": " + e);
            return null;
        }
    }

    /**
     * Unpacks a pass file (zip) and stores it, replacing the stored version of the same pass.
     *
     * @throws IOException when the stream is no pass file or cannot be stored.
     */
    public static Pass store(Context context, InputStream in) throws IOException {
        File passesDirectory = getPassesDirectory(context);
        File temp = new File(passesDirectory, "download-" + System.nanoTime());
        try {
            ZipInputStream zip = new ZipInputStream(in);
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory() || entry.getName().contains("..")) {
                    continue;
                }
                File file = new File(temp, entry.getName());
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            Pass pass = load(context, temp);
            if (pass == null) {
                throw new IOException("Not a pass file");
            }
            File target = new File(passesDirectory, pass.mPassTypeIdentifier + "-" + pass.mSerialNumber + ".pass");
            delete(target);
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot store " + target.getName());
            }
            pass.mDirectory = target;
            return pass;
        } finally {
            delete(temp);
        }
    }

    /**
     * Downloads the pass file at the URL, sending the given headers, and stores it. Redirects are
     * not followed; iM3HttpClient.target applies the passconnect.server setting.
     *
     * @throws HttpResponseException for an answer other than 200, with its status code.
     */
    public static Pass download(Context context, String url, Map<String, String> headers) throws IOException {
        // HttpURLConnection rather than HttpClient: Android's own copies of HttpClient's old SSL
        // classes shadow the library's
        HttpURLConnection connection = (HttpURLConnection) new URL(iM3HttpClient.target(url)).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpResponseException(status, "Pass download failed: " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return store(context, in);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Fetches the latest version of this pass from its web service in the background and stores
     * it, replacing the pass's geofences with the new version's and registering its relevance
     * (geofences, relevant-date alarms, beacons).
     *
     * @param notify  whether to show a notification for the updated pass.
     * @param retries how many more times a failed update is tried, each after an alarm that
     *                UpdatePassRetryBroadcastReceiver handles.
     */
    public void update(final boolean notify, final int retries) {
        if (TextUtils.isEmpty(mWebServiceURL)) {
            return;
        }
        final String url = mWebServiceURL.replaceFirst("/$", "") + "/v1/passes/" + mPassTypeIdentifier + "/" + mSerialNumber;
        final Map<String, String> headers = Collections.singletonMap("Authorization", "ApplePass " + mAuthenticationToken);
        new AsyncTask<Void, Void, Pass>() {
            @Override
            protected Pass doInBackground(Void... params) {
                try {
                    return download(mContext, url, headers);
                } catch (IOException e) {
                    iM3Logger.warn("Pass update failed: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Pass updated) {
                if (updated != null) {
                    MainApp.getInstance().removePassGeofences(Pass.this);
                    MainApp.getInstance().registerPassRelevance(updated);
                    if (notify) {
                        NotificationHelper.showPassNotification(mContext, 0, updated, null,
                                updated.getDescription(), updated.getDisplayName(), updated.getDescription());
                    }
                } else if (retries > 0) {
                    scheduleRetry(retries);
                }
            }
        }.execute();
    }

    private void scheduleRetry(int retries) {
        Intent intent = new Intent(mContext, UpdatePassRetryBroadcastReceiver.class);
        // A distinct action per alarm keeps alarms of other passes from being replaced.
        intent.setAction(UpdatePassRetryBroadcastReceiver.actionName + System.currentTimeMillis());
        intent.putExtra("pass_type_identifier", mPassTypeIdentifier);
        intent.putExtra("pass_serialnumber", mSerialNumber);
        intent.putExtra("retry_count", retries);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS,
                PendingIntent.getBroadcast(mContext, 0, intent, 0));
    }

    public String getPassTypeIdentifier() {
        return mPassTypeIdentifier;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * The name of the pass's folder, which is unique among the stored passes.
     */
    public String getKey() {
        return mDirectory.getName();
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * The logo text when the pass has one, else the organization name.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(mLogoText) ? mOrganizationName : mLogoText;
    }

    /**
     * The relevant date (a W3C date with time zone), or null when the pass has none.
     */
    public Date getRelevantDate() {
        if (!TextUtils.isEmpty(mRelevantDate)) {
            for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX"}) {
                try {
                    return new SimpleDateFormat(pattern, Locale.US).parse(mRelevantDate);
                } catch (ParseException e) {
                    // try the next form
                }
            }
        }
        return null;
    }

    public boolean hasRelevantDate() {
        return getRelevantDate() != null;
    }

    /**
     * Whether the pass has a relevant date, locations or beacons.
     */
    public boolean hasRelevanceInfo() {
        return hasRelevantDate() || !getLocations().isEmpty() || !getBeacons().isEmpty();
    }

    public List<PassLocation> getLocations() {
        return mLocations != null ? mLocations : Collections.<PassLocation>emptyList();
    }

    public List<PassBeacon> getBeacons() {
        return mBeacons != null ? mBeacons : Collections.<PassBeacon>emptyList();
    }

    public boolean isBoardingPass() {
        return mBoardingPass != null;
    }

    public boolean isEventTicket() {
        return mEventTicket != null;
    }

    /**
     * The pass's background.png, or null when it has none.
     */
    public Image getBackgroundImage() {
        File file = new File(mDirectory, "background.png");
        return file.isFile() ? new Image(file) : null;
    }

    /**
     * An image file of a stored pass.
     */
    public static class Image {
        private final File mFile;

        Image(File file) {
            mFile = file;
        }

        /**
         * The image scaled to the given size and blurred with a box of the given radius (as a
         * wallet shows a pass background), or null when it cannot be decoded.
         */
        public Bitmap getBitmap(int width, int height, int blurRadius) {
            Bitmap bitmap = BitmapFactory.decodeFile(mFile.getPath());
            if (bitmap == null) {
                return null;
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            blur(pixels, height, width, width, 1, blurRadius);
            blur(pixels, width, 1, height, width, blurRadius);
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }

        /**
         * One box blur pass over {@code lines} lines of {@code length} pixels: line l starts at
         * l * stride and its pixels are step apart.
         */
        private static void blur(int[] pixels, int lines, int stride, int length, int step, int radius) {
            int[] line = new int[length];
            for (int l = 0; l < lines; l++) {
                for (int i = 0; i < length; i++) {
                    line[i] = pixels[l * stride + i * step];
                }
                for (int i = 0; i < length; i++) {
                    int a = 0, r = 0, g = 0, b = 0, n = 0;
                    for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++, n++) {
                        a += line[k] >>> 24;
                        r += (line[k] >> 16) & 0xff;
                        g += (line[k] >> 8) & 0xff;
                        b += line[k] & 0xff;
                    }
                    pixels[l * stride + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
                }
            }
        }
    }
}

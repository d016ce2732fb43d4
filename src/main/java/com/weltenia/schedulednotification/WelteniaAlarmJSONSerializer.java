/*
 * Loads the whole alarm list from one private file and writes the whole list back, so each save
 * replaces the file's previous contents.
 */
package com.weltenia.schedulednotification;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads and writes the alarm list as a JSON array in a file of the app's files directory.
 */
public class WelteniaAlarmJSONSerializer {
    private Context mContext;
    private String mFileName;

    public WelteniaAlarmJSONSerializer(Context c, String fileName) {
        mContext = c;
        mFileName = fileName;
    }

    /**
     * Throws FileNotFoundException while no list has been saved yet.
     */
    public ArrayList<WelteniaAlarm> loadAlarmsFromFile() throws IOException, JSONException {
        ArrayList<WelteniaAlarm> alarms = new ArrayList<>();
        StringBuilder jsonString = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.openFileInput(mFileName), StandardCharsets.UTF_8))) {
            String line;
            // Lines are joined without separators. This loses nothing, because JSONArray.toString
            // writes any newline inside a string as an escape.
            while ((line = reader.readLine()) != null) {
                jsonString.append(line);
            }
        }
        // An empty file, or text that is not a JSON array, throws JSONException.
        JSONArray array = new JSONArray(jsonString.toString());
        for (int i = 0; i < array.length(); i++) {
            // One bad element throws and the whole load fails; no partial list is returned.
            alarms.add(new WelteniaAlarm(array.getJSONObject(i)));
        }
        return alarms;
    }

    public void saveAlarmsToFile(ArrayList<WelteniaAlarm> alarms) throws JSONException, IOException {
        JSONArray array = new JSONArray();
        for (WelteniaAlarm a : alarms) {
            array.put(a.toJSON());
        }
        // MODE_PRIVATE replaces any existing file, and an empty list is written as [].
        try (Writer writer = new OutputStreamWriter(mContext.openFileOutput(mFileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            writer.write(array.toString());
        }
    }
}

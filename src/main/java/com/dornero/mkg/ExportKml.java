/*
 * Writes a trip's recorded intervals to a KML document in the public Downloads folder, on a worker
 * thread as an AsyncTask. doInBackground passes the intervals to writeKml, which first drops
 * leading and trailing intervals near the trip's ends with privacySuperTiles. It then streams the
 * header, a point and a line placemark for each interval, a closing end point, a minute grid over
 * the bounding box, and the footer. The print methods share only the open output stream, so they
 * must run in that order for the document to be well formed. After writing, the file is renamed
 * with the trip's start time, and the oldest files that share its prefix are deleted beyond a
 * retention count.
 */
package com.dornero.mkg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dornero.mkgintervallibrary.DumpStats;
import com.dornero.mkgintervallibrary.IntervalStats;
import com.dornero.mkgintervallibrary.LocationStats;
import com.dornero.mkgintervallibrary.ObdIntervalStats;
import com.dornero.mkgintervallibrary.ObdStats;
import com.dornero.mkgintervallibrary.PidSupported;
import com.dornero.mkgintervallibrary.TripEnums;
import com.dornero.mkgintervallibrary.TripInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ExportKml  extends AsyncTask<IntervalStats, Void, Boolean> {
    /**
     * The log tag is the runtime class name.
     */
    private final String TAG = this.getClass().getName();
    //----------------------------------------------------
    private final int FILES_TO_RETAIN = 100;
    //-----------------------------------------------------
    // Class Variables
    //-----------------------------------------------------
    TripInfo tripInfo = null;
    /**
     * The constructor arguments are kept for doInBackground, which runs on a worker thread and
     * receives only the intervals. fnamepart is both the base output file name and the prefix used
     * to find earlier exports during cleanup.
     */
    String fnamepart = null;
    Context context = null;
    PidSupported pidSupported = null;

    //-----------------------------------------------------
    ExportKml(TripInfo tripInfo, String fnamepart, Context context, PidSupported pidSupported)
    {
        Log.i(TAG, "constructor");
        this.tripInfo = tripInfo;
        this.fnamepart = fnamepart;
        this.context = context;
        this.pidSupported = pidSupported;
    }
    /**
     * The status string from writeKml is only logged. The Boolean result is true in every case,
     * whether the file was written, skipped or failed.
     */
    @Override
    protected Boolean doInBackground(IntervalStats... params)
    {
        Log.i(TAG,"doInBackGround: # intervals: " + params.length);
        String stringout = writeKml(params, tripInfo, fnamepart, context, pidSupported);
        Log.i(TAG, "doInBackGround result: " + stringout);
        return true;
    }
    //--------------------------------------------------------------------
    private String writeKml(IntervalStats[] statslist, TripInfo tripInfo, final String fnamepart, Context context, final PidSupported pidSupported)
    {
        // These are used to add reference lines
        double north = Double.NEGATIVE_INFINITY;
        // Each bound starts at the infinity opposite its direction, so the first finite coordinate
        // seen replaces it. A bound that is still infinite after the loop means no comparable
        // coordinate was seen.
        double south = Double.POSITIVE_INFINITY;
        double east = Double.NEGATIVE_INFINITY;
        double west = Double.POSITIVE_INFINITY;

        // privacy_distance is stored as a string preference and parsed as an int, with one as the
        // default when it is unset. The same value is passed to SuperTile for trimming and sets
        // the grid snapping ratio below. Zero turns trimming off.
        SharedPreferences defaultSharedPref= PreferenceManager.getDefaultSharedPreferences(context);
        String privDistString = defaultSharedPref.getString("privacy_distance", "1");
        int privDist = Integer.parseInt(privDistString);
        // The device default zone is used for placemark names, descriptions and the renamed file.
        // KML timestamps are formatted separately in UTC.
        TimeZone tz = TimeZone.getDefault();

        String message = "?";
        // An empty input returns before privacySuperTiles, which reads the first and last elements
        // and so needs at least one interval.
        if(statslist.length == 0)
        {
            return "Empty List";
        }
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageWriteable;
        // Only MEDIA_MOUNTED allows writing. A read-only mount and every other state leave the
        // flag false and end the export with a message.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // both read and write
            mExternalStorageWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // Only read
            mExternalStorageWriteable = false;
        }
        else
        {
            // no access
            mExternalStorageWriteable = false;
        }
        if(! mExternalStorageWriteable)
        {
            Log.i(TAG, "cannot write to external storage");
            return "cannot write to external storage";
        }
        // privacySuperTiles returns null when trimming would leave no interval, so nothing is
        // written for a trip that never leaves its start and end areas.
        IntervalStats [] writeStatsList = privacySuperTiles(statslist, privDist);
        if(writeStatsList == null || writeStatsList.length < 1)
        {
            message = "list after privcaySuperTiles is too small: " + (writeStatsList == null ? "null" : Integer.toString(writeStatsList.length));
            Log.i(TAG, message);
            return message;
        }

        // Output goes under the public Downloads directory, which is created on first use. A
        // failed mkdirs ends the export with a message.
        File path = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS);
        File file = new File(path, fnamepart + ".kml");
        OutputStream os = null;
        try {
            if (!path.exists()) {
                if(! path.mkdirs())
                {
                    message = "mkdir: " + path + " failed";
                    Log.e(TAG, message);
                    return message;
                }
            }
            boolean printheader = false;
            // file.length() is zero for a file that does not exist yet, so a new file gets the
            // header.
            if(file.length() == 0) {
                printheader = true;
            }
            // The stream is opened in append mode, so any existing content in this file is kept
            // and new output follows it.
            os = new FileOutputStream(file, true);
            //----------------------------------
            if(printheader && writeStatsList.length > 0) {
                // The header's time range runs from the first kept interval's start to the last
                // kept interval's end.
                printheader(os, fnamepart, writeStatsList[0].getStartTime(), writeStatsList[writeStatsList.length - 1].getEndTime(), tripInfo, tz);
            }
            int i;
            // Each interval contributes a point placemark at its start and then a line placemark
            // for the interval. With the extra point after the loop, n intervals give n + 1 point
            // placemarks.
            for (i = 0; i < writeStatsList.length; i++)
            {
                printPoint(os, writeStatsList[i].getStartLat(),writeStatsList[i].getStartLon(),writeStatsList[i].getStartTime(), tz);
                // widen the bounding box to take in both ends of the interval
                if (writeStatsList[i].getStartLat() < south) {
                    south = writeStatsList[i].getStartLat();
                }
                if (writeStatsList[i].getStartLat() > north) {
                    north = writeStatsList[i].getStartLat();
                }
                if (writeStatsList[i].getStartLon() < west ) {
                    west = writeStatsList[i].getStartLon();
                }
                if (writeStatsList[i].getStartLon() > east) {
                    east = writeStatsList[i].getStartLon();
                }
                if (writeStatsList[i].getEndLat() < south) {
                    south = writeStatsList[i].getEndLat();
                }
                if (writeStatsList[i].getEndLat() > north) {
                    north = writeStatsList[i].getEndLat();
                }
                if (writeStatsList[i].getEndLon() < west ) {
                    west = writeStatsList[i].getEndLon();
                }
                if (writeStatsList[i].getEndLon() > east) {
                    east = writeStatsList[i].getEndLon();
                }
                if(i < writeStatsList.length) {
                    printIntervalStats(os, writeStatsList[i], tz, pidSupported);
                }

            }
            if(i > 0) {
                // This closes the track with a point at the last interval's end. After the loop, i
                // equals the list length, so i - 1 is the last index.
                printPoint(os, writeStatsList[i-1].getEndLat(), writeStatsList[i-1].getEndLon(), writeStatsList[i-1].getEndTime(), tz);
            }
            // add minute lines.
            double ratio = 60.0;
            // ratio is the number of snapping steps per degree. A privDist of 1 gives 60, which
            // snaps the box outward to whole minutes. A privDist of 2 gives 30, which snaps to
            // two-minute boundaries. A privDist of zero keeps 60.
            if(privDist > 0)
            {
                ratio /= (double)privDist;
            }
            // The grid is skipped when any bound is still infinite. That is the case when every
            // coordinate was NaN, because comparisons with NaN are false and never move a bound.
            if((!(Double.isInfinite(west)||Double.isInfinite(east)||Double.isInfinite(north)||Double.isInfinite(south))))
            {
                // this function prints multilines in KML format.  The parameters set the corners and a flag to indicate
                // whether it is the beginning or an end
                double east_line = Math.ceil(east * ratio) / ratio;
                // Snapping rounds outward: south and west go down, north and east go up. The box
                // therefore always contains every plotted point.
                double south_line = Math.floor(south * ratio) / ratio;
                // For example, with ratio 60, a west of -122.4123 gives -122.4123 * 60 =
                // -7344.738. Its floor is -7345, so west_line = -7345 / 60, about -122.4167.
                double west_line = Math.floor(west * ratio) / ratio;
                double north_line = Math.ceil(north * ratio) / ratio;
                // step is half a minute, added before truncating to int. A span that should be a
                // whole number of minutes but computes as 2.9999 still counts as 3.
                double step = 0.5/60.0;
                // The line counts include both edges. A span of 0.05 degrees gives (0.05 +
                // 0.00833) * 60 = 3.5, which truncates to 3, plus one gives four meridians. The
                // lines are spaced one minute apart whatever ratio is.
                int lon_lines = 1 + Double.valueOf((east_line - west_line + step) * 60.0).intValue();
                int lat_lines = 1 + Double.valueOf((north_line - south_line + step) * 60.0).intValue();
                // The positive-infinity call opens the single grid placemark. The line calls below
                // fill it, and the negative-infinity call closes it.
                printMinuteLines(os, Double.POSITIVE_INFINITY, 0.0, 0.0, 0.0);
                for (int ii = 0; ii < lon_lines; ii++) {

                    // Each meridian runs from the snapped south edge to the snapped north edge, at
                    // whole-minute offsets east of west_line.
                    printMinuteLines(os, south_line, west_line + ii / 60.0, north_line, west_line + ii / 60.0);
                }
                for (int ii = 0; ii < lat_lines; ii++) {
                    for (int j = 0; j < lon_lines; j +=10)
                    {
                        // Each latitude line is drawn in pieces that span up to ten meridians, and
                        // the last piece is cut to end at the final meridian index. With 25
                        // meridians, the pieces cover indices 0 to 10, 10 to 20 and 20 to 24. Each
                        // piece is written from its eastern end to its western end.
                        printMinuteLines(os, south_line + ii / 60.0, west_line + ((j + 10 < lon_lines) ? j + 10 : lon_lines - 1)/ 60.0, south_line + ii / 60.0, west_line + j / 60.0);
                    }

                }
                // The closing sentinel must follow every line call, or the MultiGeometry and
                // Placemark stay open.
                printMinuteLines(os, Double.NEGATIVE_INFINITY, 0.0, 0.0, 0.0);

            }
            if(writeStatsList.length > 0)
            {
                // The footer is written and the stream closed before renaming, so the renamed file
                // holds the whole document.
                printFooter(os);
                os.close();
                // The start time is appended in the pattern -yyyy-MM-dd'T'HH-mm, in the default
                // zone, with hyphens in the time part instead of colons. The fields are
                // zero-padded and run from most to least significant, so string order follows time
                // order. The cleanup below depends on that.
                SimpleDateFormat dateforfile = new SimpleDateFormat("-yyyy-MM-dd'T'HH-mm", Locale.US);
                dateforfile.setTimeZone(tz);
                File newfile = new File(path, fnamepart + (dateforfile.format(new Date(writeStatsList[0].getStartTime()))) + ".kml");
                // If the rename fails, the data stays under fnamepart.kml, and the failure is
                // reported only in the returned message.
                if(!file.renameTo(newfile))
                {
                    message = "cannot rename file" + newfile;
                }
                else
                {
                    message = "renaming file to " + newfile;
                }
                // Clean up files.  Only a number of files with this prefix are retained.
                FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(File dir, String name)
                    {
                        // Matching is by prefix only. Any file in Downloads whose name starts with
                        // fnamepart counts toward the limit, whatever its extension.
                        return name.startsWith(fnamepart);
                    }
                };
                String[] children = path.list(filter);
                // Nothing is deleted until more than FILES_TO_RETAIN files match. With 103 matches
                // and a limit of 100, the three names that sort first are removed.
                if(children.length > FILES_TO_RETAIN)
                {
                    // Sort by name so that the oldest files come first
                    Arrays.sort(children,new Comparator<String>()
                            {
                                @Override
                                public int compare(String lhs, String rhs)
                                {
                                    // Plain lexicographic comparison. With the timestamp suffix,
                                    // it puts a prefix's earliest trips first.
                                    return lhs.compareTo(rhs);
                                }
                            });
                    for (int ii=0;ii<children.length-FILES_TO_RETAIN;ii++)
                    {
                        // The result of delete is not checked. A file that stays behind is counted
                        // again on the next export.
                        new File(path, children[ii]).delete();
                    }
                }
            }
            else
            {
                os.close();
                file.delete();
                message = "temp file removed." + file;
            }
        }
        catch (FileNotFoundException e)
        {
            // I/O failures are logged and turned into a status string instead of propagating. The
            // finally block still releases the stream.
            Log.e(TAG,e.getMessage());
            return "FileNotFound exception";
        }
        catch (IOException e)
        {
            Log.e(TAG,e.getMessage());
            return "FileNotFound exception";
        }
        finally
        {
            // A write error skips the close above, so the stream is released here; a second
            // close does nothing.
            if (os != null) {
                try { os.close(); } catch (IOException e) { Log.e(TAG, "close failed", e); }
            }
        }
        // On the normal path, this is the rename status message.
        return message;
    }
    //----------------------------------------------------------------------
    // A lat1 of positive infinity starts the minute grid placemark, negative infinity ends it;
    // any other value prints one line from (lat1, lon1) to (lat2, lon2).
    private void printMinuteLines(OutputStream os, double lat1, double lon1, double lat2, double lon2) throws IOException
    {
        String text = null;
        // Only lat1 is checked for the sentinels, and the other arguments are ignored for them.
        // Line coordinates are written as lon,lat, the order KML uses.
        if(Double.isInfinite(lat1) )
        {
            if(lat1 > 0.0)
            {
                text = "" +
                        "\t\t\t<Placemark>\n" +
                        "\t\t\t\t<name>Minute Grid</name>\n" +
                        "\t\t\t\t<description>Helpful lines</description>\n" +
                        "\t\t\t\t<tesselated>1</tesselated>\n" +
                        "\t\t\t\t<styleUrl>#highlights</styleUrl>\n" +
                        "\t\t\t\t<MultiGeometry>\n";
            }
            else if(lat1 < 0.0)
            {
                text = "" +
                        "\t\t\t\t</MultiGeometry>\n" +
                        "\t\t\t</Placemark>\n";
            }
        }
        else
        {
            text = "" +
                    "\t\t\t\t<LineString>\n" +
                    "\t\t\t\t<coordinates>\n" +
                    "\t\t\t\t\t" + lon1 + "," + lat1 + "\n" +
                    "\t\t\t\t\t" + lon2 + "," + lat2 + "\n" +
                    "\t\t\t\t</coordinates>\n" +
                    "\t\t\t\t</LineString>\n";
        }
        // getBytes uses the platform default charset, which on Android is UTF-8, matching the
        // encoding the header declares.
        os.write(text.getBytes());

    }
    //----------------------------------------------------------------------
    private IntervalStats[] privacySuperTiles(IntervalStats[] statslist, int privDist)
    {
            // Drops the intervals at the beginning and the end of the trip that lie within the
            // super tiles around the start and end points.  Assumes statslist is sorted by time.

            if(privDist != 0) {

                //
                // gets index of end-of-list
                //
                int lastStat = statslist.length - 1;
                //
                // Create tile object using lat and lon of earliest time in list.

                TopoAlgorithmBase startTile = new TopoAlgorithmBase(statslist[0].getStartLat(), statslist[0].getStartLon());
                //
                // Create tile object using the lat lon of the latest time in list
                //
                TopoAlgorithmBase endTile = new TopoAlgorithmBase(statslist[lastStat].getEndLat(), statslist[lastStat].getEndLon());

                // SuperTile(privDist) yields a set of tiles for each end of the trip. The loops
                // below test membership in these sets, so the result depends on how
                // TopoAlgorithmBase defines equality.
                Set<TopoAlgorithmBase> startTilesToRemove = startTile.SuperTile(privDist);
                Set<TopoAlgorithmBase> endTilesToRemove = endTile.SuperTile(privDist);
                // A single tile object is reused for every check, and updateTile moves it to each
                // interval's point before the lookup.
                TopoAlgorithmBase currentTile = new TopoAlgorithmBase(0.0, 0.0);
                // Key is StartTime.  Leading intervals that start in a start tile and trailing
                // intervals that end in an end tile are removed.
                Set<Long> removeTimeIdentifiers = new HashSet<Long>();
                // The forward walk stops at the first start point outside the start tiles. Only a
                // leading run is removed, never a later interval that passes near the start again.
                for (int i = 0; i < statslist.length; i++) {
                    IntervalStats current = statslist[i];
                    currentTile.updateTile(current.getStartLat(), current.getStartLon());
                    if (startTilesToRemove.contains(currentTile))
                    {
                        removeTimeIdentifiers.add(current.getStartTime());
                    } else
                    {
                        break;
                    }
                }
                // The backward walk tests end points against the end tiles and stops at the first
                // one outside, so it removes only a trailing run. The key is still the start time,
                // so on a short trip both walks can mark the same interval and the set counts it
                // once.
                for (int i = statslist.length - 1; i >= 0; i--)
                {
                    IntervalStats current = statslist[i];
                    currentTile.updateTile(current.getEndLat(), current.getEndLon());
                    if (endTilesToRemove.contains(currentTile)) {
                        removeTimeIdentifiers.add(current.getStartTime());
                    }
                    else
                    {
                        break;
                    }
                }
                Log.i(TAG, "privacySuperTiles: length and removed " + statslist.length + " " + removeTimeIdentifiers.size() );
                // For example, with 10 intervals where the first 2 start in start tiles and the
                // last 3 end in end tiles, 5 times are marked and 5 intervals are kept. If nothing
                // would remain, null is returned and writeKml reports it.
                if (statslist.length - removeTimeIdentifiers.size() < 1) {
                    Log.i(TAG, "privacySuperTiles: less than one interval left");
                    return null;
                }
                int j = 0;
                IntervalStats[] intervalStatsSave = new IntervalStats[statslist.length - removeTimeIdentifiers.size()];
                // Kept intervals are copied in input order. Any interval whose start time is in
                // the marked set is skipped, including one that only shares a start time with a
                // marked interval.
                for (int i = 0; i < statslist.length; i++) {
                    if (removeTimeIdentifiers.contains(statslist[i].getStartTime())) {
                        continue;
                    }
                    intervalStatsSave[j++] = statslist[i];
                }
                Log.i(TAG, "privacySuperTiles - writing " + intervalStatsSave.length + " intervals");
                statslist = intervalStatsSave;
            }
            else
            {
                // With privDist zero, the input array is returned unchanged.
                Log.i(TAG, "privacySuperTiles: privDist == 0");
            }

        return statslist;
    }

    //-------------------------------------------------
    private void printheader(OutputStream os, String name, long starttime, long finishtime, TripInfo ti, TimeZone tz) throws IOException
    {

        Log.i(TAG, "printheader");
        String text = "";

        // The header opens the kml and Document elements that printFooter closes. It defines the
        // default style used by points and interval lines, and the highlights style used by the
        // minute grid.
        text += "" +
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "\t\t<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" +
                "\t\t\t<Document>\n" +
                "\t\t\t<Style id=\"default\">\n" +
                "\t\t\t<LineStyle>\n" +
                "\t\t\t\t<color>ff0000ff</color>\n" +
                "\t\t\t\t<width>1</width>\n" +
                "\t\t\t</LineStyle>\n" +
                "\t\t\t<IconStyle>\n" +
                "\t\t\t\t<Icon>\n" +
                "\t\t\t\t\t<href>https://maps.google.com/mapfiles/kml/paddle/grn-blank.png</href>\n" +
                "\t\t\t\t</Icon>\n" +
                "\t\t\t</IconStyle>\n" +
                "\t\t</Style>\n" +
                "\t\t<Style id=\"highlights\">\n" +
                "\t\t\t<LineStyle>\n" +
                "\t\t\t\t<color>600000ff</color>\n" +
                "\t\t\t\t<width>2</width>\n" +
                "\t\t\t</LineStyle>\n" +
                "\t\t\t<PolyStyle>\n" +
                "\t\t\t\t<color>80000000</color>\n" +
                "\t\t\t</PolyStyle>\n" +
                "\t\t</Style>\n" +
                "\t\t<name>" + name + "</name>\n";
        // The start is shown as time of day only, and the finish with its date, both in tz.
        SimpleDateFormat desc1time = new SimpleDateFormat("HH:mm", Locale.US);
        desc1time.setTimeZone(tz);
        SimpleDateFormat desc2time = new SimpleDateFormat("HH:mm' of 'MMM dd', 'yyyy", Locale.US);
        desc2time.setTimeZone(tz);
        text += "" +
                "    <description>This file contains points from " + desc1time.format(starttime) + " to " + desc2time.format(finishtime) + ".\n" +
                "         Click on the line segment to see statistics for that segment.\n" +
                "    </description>\n";
        text += "" +
                "\t\t\t<ExtendedData xmlns:mkg=\"http://kml-export.example/xmlns\">\n";
        os.write(text.getBytes());
        text = "";
        // Each TripEnums entry marked STRING or LONG_INTERESTING is written twice: once as a Data
        // element with a value, and once as an mkg-namespaced element named after the entry with
        // the same value. All other entries are skipped.
        for (TripEnums te : TripEnums.values())
        {
            if (te.getPrint() == DumpStats.STRING || te.getPrint() == DumpStats.LONG_INTERESTING)
            {
                text += "\t\t\t\t<Data name=\"" + te.getDescription() + "\">\n";
                if (te.getPrint() == DumpStats.STRING)
                {
                    text += "\t\t\t\t\t<value>" + te.getStringFromTripInfo(ti) + "</value>\n";
                }
                if (te.getPrint() == DumpStats.LONG_INTERESTING)
                {
                    text += "\t\t\t\t\t<value>" + te.getLongFromTripInfo(ti) + "</value>\n";
                }
                text += "\t\t\t\t</Data>\n";
                if (te.getPrint() == DumpStats.STRING)
                {
                    text += "\t\t\t\t<mkg:" + te.getName() + ">" + te.getStringFromTripInfo(ti) + "</mkg:" + te.getName() + ">\n";
                }
                if (te.getPrint() == DumpStats.LONG_INTERESTING)
                {
                    text += "\t\t\t\t<mkg:" + te.getName() + ">" + te.getLongFromTripInfo(ti) + "</mkg:" + te.getName() + ">\n";
                }
                os.write(text.getBytes());
                text = "";
            }
        }
        text += "" +
                "\t\t\t</ExtendedData>\n";
        os.write(text.getBytes());
    }
    //-----------------------------------------
    private void printPoint(OutputStream os, double lat, double lon, long time, TimeZone tz) throws IOException
    {

        Log.i(TAG, "printPoint");
        String text = "";
        // The name and description use the local time of day. The TimeStamp uses UTC with a
        // literal Z, which matches only because spantime's zone is set to UTC.
        SimpleDateFormat recordtime = new SimpleDateFormat("HH:mm:ss", Locale.US);
        recordtime.setTimeZone(tz);
        SimpleDateFormat spantime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        spantime.setTimeZone(TimeZone.getTimeZone("UTC"));

        text += "\t\t<Placemark>\n";
        text += "          <name>" + recordtime.format(time) + "</name>\n";
        text += "\t\t\t<styleUrl>#default</styleUrl>\n";
        text += "          <description>Geo Obd vehicle capture at " + recordtime.format(time) + "</description>\n";
        text += "\t\t\t<Point>\n";
        text += "\t\t\t\t<coordinates>\n";
        text += "                 " + Double.toString(lon) + "," + Double.toString(lat) + "\n";
        text += "\t\t\t\t</coordinates>\n";
        text += "\t\t\t</Point>\n";
        text += "          <TimeStamp>\n";
        text += "             <when>" + spantime.format(time) + "</when>\n";
        text += "          </TimeStamp>\n";
        text += "\t\t</Placemark>\n";
        os.write(text.getBytes());

    }
    //-----------------------------------------

    private void printIntervalStats(OutputStream os, IntervalStats stats, TimeZone tz, PidSupported ps) throws IOException {
        Log.i(TAG, "printIntervalStats");
        String text = "";
        SimpleDateFormat recordtime = new SimpleDateFormat("HH:mm:ss", Locale.US);
        recordtime.setTimeZone(tz);
        SimpleDateFormat spantime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        spantime.setTimeZone(TimeZone.getTimeZone("UTC"));
        text += "\t\t<Placemark>\n";
        // The name shows the interval's local start and end times. The TimeSpan gives the same
        // span in UTC.
        text += "          <name>" + recordtime.format(stats.getStartTime()) + " to " + recordtime.format(stats.getEndTime()) + "</name>\n";
        text += "          <TimeSpan>\n";
        text += "             <begin>" + spantime.format(stats.getStartTime()) + "</begin>\n";
        text += "             <end>" + spantime.format(stats.getEndTime()) + "</end>\n";
        text += "          </TimeSpan>\n";

        // the line is only added when the start position is known
        if(!Double.isNaN(stats.getStartLat()) && !Double.isNaN(stats.getStartLon())) {
            text += "              <LineString>\n";
            text += "                  <coordinates>\n";
            text += "                  " + Double.toString(stats.getStartLon()) + "," + Double.toString(stats.getStartLat()) + "\n";
            text += "                  " + Double.toString(stats.getEndLon()) + "," + Double.toString(stats.getEndLat()) + "\n";
            text += "                  </coordinates>\n";
            text += "              </LineString>\n";
        }
        text += "\t\t\t<styleUrl>#default</styleUrl>\n";
        // The ExtendedData opened here is closed at the end of this method, after the location,
        // OBD and cell station entries.
        text += "\t\t\t<ExtendedData xmlns:mkg=\"http://kml-export.example/xmlns\">\n";
        os.write(text.getBytes());
        text = "";
        // put location stats into text version of interval structure
        for (LocationStats st : LocationStats.values())
        {
            // Only location statistics marked DOUBLE_INTERESTING or LONG_INTERESTING are written,
            // each as a Data element and a matching mkg element, the same way as in the header.
            if (st.getPrint() == DumpStats.DOUBLE_INTERESTING || st.getPrint() == DumpStats.LONG_INTERESTING)
            {
                text += "\t\t\t\t<Data name=\"" + st.getDescription() + "\">\n";
                if (st.getPrint() == DumpStats.DOUBLE_INTERESTING)
                {
                    text += "\t\t\t\t\t<value>" + st.getDoubleStatFromInterval(stats) + "</value>\n";
                }
                if (st.getPrint() == DumpStats.LONG_INTERESTING)
                {
                    text += "\t\t\t\t\t<value>" + st.getLongStatFromInterval(stats) + "</value>\n";
                }
                text += "\t\t\t\t</Data>\n";
                if (st.getPrint() == DumpStats.DOUBLE_INTERESTING)
                {
                    text += "\t\t\t\t<mkg:" + st.getName() + ">" + st.getDoubleStatFromInterval(stats) + "</mkg:" + st.getName() + ">\n";
                }
                if (st.getPrint() == DumpStats.LONG_INTERESTING)
                {
                    text += "\t\t\t\t<mkg:" + st.getName() + ">" + st.getLongStatFromInterval(stats) + "</mkg:" + st.getName() + ">\n";
                }
            }
            // Text is written once per entry. For a skipped entry it is empty and adds nothing to
            // the file.
            os.write(text.getBytes());
            text = "";
        }
        //----------------------------
        ObdIntervalStats ois = stats.getObdIntStats();
        for (ObdStats st : ObdStats.values())
        {
            // The print level of each OBD statistic is looked up with pidSupported, so which OBD
            // values appear can vary with it. The values are read from the interval's
            // ObdIntervalStats.
            if (st.getPrint(ps) == DumpStats.DOUBLE_INTERESTING || st.getPrint(ps) == DumpStats.LONG_INTERESTING)
            {
                text += "\t\t\t\t<Data name=\"" + st.getDescription() + "\">\n";
                if (st.getPrint(ps) == DumpStats.DOUBLE_INTERESTING)
                {
                    text += "\t\t\t\t\t<value>" + st.getDoubleStatFromInterval(ois) + "</value>\n";
                }
                if (st.getPrint(ps) == DumpStats.LONG_INTERESTING)
                {
                    text += "\t\t\t\t\t<value>" + st.getLongStatFromInterval(ois) + "</value>\n";
                }
                text += "\t\t\t\t</Data>\n";
                if (st.getPrint(ps) == DumpStats.DOUBLE_INTERESTING)
                {
                    text += "\t\t\t\t<mkg:" + st.getName() + ">" + st.getDoubleStatFromInterval(ois) + "</mkg:" + st.getName() + ">\n";
                }
                if (st.getPrint(ps) == DumpStats.LONG_INTERESTING)
                {
                    text += "\t\t\t\t<mkg:" + st.getName() + ">" + st.getLongStatFromInterval(ois) + "</mkg:" + st.getName() + ">\n";
                }
            }
            os.write(text.getBytes());
            text = "";
        }
        //----------------------------
        text = "";
        // Cell station names map to signal strengths and are listed twice as name|strength lines,
        // once inside a Data value and once inside mkg:basestations. An empty map writes neither
        // block.
        Map<String, Integer> baseStations = stats.getCellIntStats().cellGetStationsStrengths();
        if (baseStations.size() > 0) {
            text += "\t\t\t\t<Data name=\"Set of Cell Towers and minimum signal strength\">\n";
            text += "                   <value>\n";
            for (String base : baseStations.keySet()) {
                text += "                        " + base + "|" + baseStations.get(base) + "\n";
            }
            text += "                   </value>\n";
            text += "\t\t\t\t</Data>\n";
            text += "\t\t\t\t<mkg:basestations>\n";
            for (String base : baseStations.keySet()) {
                text += "                        " + base + "|" + baseStations.get(base) + "\n";
            }
            text += "\t\t        </mkg:basestations>\n";
            os.write(text.getBytes());
            text = "";
        }
        //-----------------------------
        os.write(text.getBytes());
        text = "";
        // This closes the ExtendedData and the Placemark opened at the start of this method, so
        // each interval's placemark stays self-contained.
        text += "\t\t\t</ExtendedData>\n";
        text += "\t\t</Placemark>\n";
        os.write(text.getBytes());
    }
    //---------------------------------------------------------------------------------------------
    private void printFooter(OutputStream os) throws IOException {
        Log.i(TAG, "printFooter");
        String text = "";
        // This closes the Document and kml elements opened by printheader. writeKml calls it once,
        // after the minute grid.
        text += "  </Document>\n\n";
        text += "</kml>\n\n";
        os.write(text.getBytes());
    }
    //---------------------------------------------------------------------------------------------
}

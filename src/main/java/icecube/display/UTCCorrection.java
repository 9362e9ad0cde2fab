package icecube.display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The offset that turns DOR clock times into UTC, in 0.1 ns ticks since the start of the year
 * (the unit of the GPS "DDD:HH:mm:ss" times). The run's log file gives its start date
 * ("... NEW TESTDAQ RUN Fri Jan 12 10:00:00 UTC 2007 runName" on the first line); the tcal
 * reader sets the offset. It is invalid until an offset is set.
 */
class UTCCorrection {

    private long logFileTime = 0;
    private long offset = 0;
    private boolean valid = false;

    public UTCCorrection(File logFile) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(logFile));
            String line;
            try { line = reader.readLine(); } finally { reader.close(); }
            int i = line.indexOf("RUN ");
            String[] words = line.substring(i + 4).trim().split("\\s+");
            String date = words[0] + " " + words[1] + " " + words[2] + " " + words[3] + " "
                + words[4] + " " + words[5];
            SimpleDateFormat format = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.US);
            Date start = format.parse(date);
            Calendar yearStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            yearStart.setTime(start);
            yearStart.set(yearStart.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
            yearStart.set(Calendar.MILLISECOND, 0);
            logFileTime = (start.getTime() - yearStart.getTimeInMillis()) * 10000000L;
        } catch (IOException e) {
        } catch (ParseException e) {
        } catch (RuntimeException e) {
            // no first line or too few words: the log file time stays 0
        }
    }

    public boolean isValid() { return valid; }

    public long getLogFileTime() { return logFileTime; }

    public void setOffset(long offset) {
        this.offset = offset;
        valid = true;
    }

    public long get() { return offset; }
}

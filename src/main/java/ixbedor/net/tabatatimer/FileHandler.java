package ixbedor.net.tabatatimer;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * All state is static, so every instance shares the same timers and version values.
 */
public class FileHandler {

	private static final boolean debugEnabled = false;			// do usual file-loggings
	private static final boolean fileAppend = false;			// if true, append to file, otherwise create new file
	private static boolean extMemAvailable = false;				// flag if external memory available
	private static boolean extMemWriteable = false;				// flag if external memory writeable
	private static boolean extMemRemovable = false;				// flag if external memory removable	
	
	/**
	 * The array must hold at least maxAct3 entries, because readSettings and writeSettings index
	 * up to maxAct3 - 1.
	 */
	public static int[] timer = new int[FileHandler.maxAct3];  // timer values read from INI-file
	
	static final int maxAct3 = 8;                           // define max. number of timers
	public static int versionCode = 0;                      // this is read from and written to INI-file
    public static boolean versionFlag = false;              // this is set, when versionCode was read from INI-file

	// file names

	static final String tabataFilename = "Tabata.ini"; 		// file name for Tabata Ini
	static final String readMeFilename = "ReadMe.htm"; 		// file name for README HTML
	static final String logFilename = "Test.log"; 			// file name for log file

    static final String tabataPathname = "Tabata";          // path name for Tabata files
    static final String soundPathname = "Tabata/sound";     // path name for sound files

	// log files

	private static BufferedWriter cachedWriter;					// writer for the log file
	private static String bufferedMessage;						// buffer few log messages

	/** check external memory, set internal variables */	
	private static void setMemFlags ()
	{
        // The state is read on every call, since media can be mounted or removed at any time.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) { 					// we can read and write the media
            extMemAvailable = true; extMemWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {	// we can only read the media
            extMemAvailable = true; extMemWriteable = false;
        } else { 														// something else is wrong
            extMemAvailable = false; extMemWriteable = false;
        }
        // check if memory is removable
        extMemRemovable = Environment.isExternalStorageRemovable();

    }
	
	/** get external mount name of writeable memory */
	private static File getMountNameWriteable (String internalPath)
	{
		//get the path to sdcard
		File storage;					// should point to mount-name

        // Falls back to internalPath when external memory is not writeable.
        setMemFlags();
		if (extMemWriteable) {
			File sdcard = Environment.getExternalStorageDirectory();
			storage = new File(sdcard.getAbsolutePath());
		}
		else
			storage = new File(internalPath);

		return storage;
	}

	/** get external mount name of read(only) memory */
	private static File getMountNameAvailable (String internalPath)
	{
		//get the path to sdcard
		File storage;					// should point to mount-name

        // Unlike the writeable variant, this also accepts read-only media.
        setMemFlags();
		if (extMemAvailable) {
			File sdcard = Environment.getExternalStorageDirectory();
			storage = new File(sdcard.getAbsolutePath());
		}
		else
			storage = new File(internalPath);

		return storage;
	}

	/** build the path of a file in the given directory, creating the directory if needed */
	private static File getPathName (String internalPath, String dirname, String filename)
	{
		File storage;					// should point to mount-name

		// to this path add a filename

		storage = new File(FileHandler.getMountNameWriteable(internalPath) + File.separator + dirname);

		// if the file directory does not exist, create it

		if (!storage.exists())
			storage.mkdir();  // this will create the folder
		storage = new File(storage + File.separator + filename);

		return storage;
	}

    /** get the real file name of a sound file, return null, if not found */
	public String getSoundPathName (String internalPath, String filename)
	{
        // Returns null when the file is missing. As a side effect, it may create the directory.
        File storage = getPathName (internalPath, soundPathname, filename);     // try to find file

        if (storage.exists())                                                   // return path-name, if file exists
            return storage + "";
        else
            return null;
	}
	
	/** reads Tabata.ini - file and returns user defined values */
	public void readSettings (String internalPath) throws Exception
	{
		File myFile;

		// initializations
		versionCode = 0;
		versionFlag = false;

		for (int i = 0; i < maxAct3; i++)               // initialize timers with default values
			timer [i] = 3;
		
		myFile = getPathName (internalPath, tabataPathname, tabataFilename);

		// read values from already existing file, if it exists
		
		if (!myFile.exists()) myFile.createNewFile();	// create: always specify file and directory

		BufferedReader br = new BufferedReader (new FileReader (myFile));
		String line;									// temporarily stores one line of read data from file
		// The n-th "ti" line fills timer[n] in file order. Lines beyond maxAct3 are ignored.
		int timerIndex = 0; 							// next timer slot to fill

		try {											// close the file even when a value is not a number
		while ((line = br.readLine()) != null) {		// loop to read all the lines from file

            if (line.length() < 2 )                 	// if string is too short for a prefix
                continue;

			// Lines are matched by their first two characters. "vc=21" or "vc 21" splits into
			// ["vc", "21"], and comment lines match neither prefix.
			if ((line.substring(0, 2).equals("vc"))) {
				String[] token = line.split("[ =]+");
				if (token.length >= 2) {						// only if required token exists
					// A non-numeric value throws out of readSettings, and the remaining lines stay
					// unread.
					versionCode = Integer.parseInt(token[1]);
					versionFlag = true;
				}
				continue; 										// continue to next line
			}

			if ((line.substring(0, 2).equals("ti"))) {
				String[] token = line.split("[ =]+");
				if (token.length >= 2 && timerIndex < maxAct3)			// only if required token exists
					timer[timerIndex++] = Integer.parseInt(token[1]);
				continue; 										// continue to next line
			}

		}
		} finally {
			br.close();
		}
	}

	/** Update old or create new Tabata.ini */
	public void writeSettings(String internalPath) throws Exception {

		File myFile;
		String format;

		myFile =  getPathName (internalPath, tabataPathname, tabataFilename);
		
		// Rewrites the whole file in the layout that readSettings parses.
		BufferedWriter bw=new BufferedWriter(new FileWriter(myFile));

		bw.write(	"\n// version code\n");
		// %02d pads, so version 5 is written as "vc=05", which parseInt reads back as 5.
		format = "vc=%02d\n";
		bw.write(String.format(Locale.US,format, versionCode));

		bw.write(	"\n// timer\n");
		format = "ti=%d\n";
		for (int i = 0; i < maxAct3; i++)
			bw.write(String.format(Locale.US,format, timer[i]));

		bw.close(); 									// close the file
		
	}

	/** Update old or create new ReadMe file */
	public void createHtmlFile(String internalPath) throws Exception {
		File myFile;

		myFile =  getPathName (internalPath, tabataPathname, readMeFilename);

		// false overwrites any existing ReadMe.
		BufferedWriter bw=new BufferedWriter(new FileWriter(myFile, false));

		bw.write("<html>\n");
		bw.write("<!-- Copyright (C) 2017 / Sam Miller -->\n");
		bw.write("<head>\n");
		bw.write("<title>Sam Miller: Documentation Tabata Timer</title>\n");
		bw.write("<META HTTP-EQUIV=\"content-type\" CONTENT=\"text/html; charset=utf-8\">\n");
		bw.write("</head>\n");
		bw.write("<body bgcolor=white>\n");
		bw.write("Tabata Timer App by Sam J. Miller <br>\n");
		bw.write("For more information, please click on: <br>\n");
		bw.write("<a href=\"http://www.timer-author.example/android/tabatatimer\">http://www.timer-author.example/android/tabatatimer</a>\n");
		bw.write("</body>\n");
		bw.write("</html>\n");

		bw.close(); 									// close the file

	}

	/**
	 * -1 means not yet computed. The offset is then cached for the life of the process.
	 */
	static private int offsetFromUtc = -1;

	public static int getOffsetFromUtc() {
		if (offsetFromUtc == -1) {
			TimeZone tz = TimeZone.getDefault();
			offsetFromUtc = tz.getOffset((new java.util.Date()).getTime());
		}
    	return offsetFromUtc;
	}

	static public String timeToString(long milliSeconds)
	{
		// With offset 0, 3723004 ms gives "01:02:03.004". Only the time of day is kept because
		// hours wrap at 24.
		milliSeconds += getOffsetFromUtc(); // ignore time-zone -- needed time of day
		long mil = milliSeconds % 1000;
		long sec = (int) (milliSeconds / 1000) % 60;
		long min = (milliSeconds / (60 * 1000)) % 60;
		long hrs = (milliSeconds / (3600 * 1000)) % 24;

		return String.format("%02d:%02d:%02d.%03d", hrs, min, sec, mil);
	}

	static public double excelTime(long milliSeconds)
	{
		milliSeconds += getOffsetFromUtc(); // ignore time-zone -- needed for Excel sum or differences to work!
		// Converts to a spreadsheet day count. 0 ms with offset 0 gives 25569.0, and each further
		// 12 hours adds 0.5.
		return (25569 + (double) milliSeconds / (double) (24 * 3600 * 1000));
	}


	/** open log-file: logging is disabled, so this does nothing */
	static public void openLogfile(String internalPath) {
	}

	/** close log-file: logging is disabled, so this does nothing */
 	static public void closeLogfile() {
	}

	/** make a log entry: logging is disabled, so this does nothing */
	static public void logEntry(String text) {
	}


}

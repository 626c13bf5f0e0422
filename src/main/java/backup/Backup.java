/*
 * Makes one zip of the database folder under the user's home directory and rotates copies of it
 * through daily, weekly and monthly backup folders. The constructor reads or creates a five-line
 * settings file, fills the static paths and retention counts, and builds today's zip name; main
 * depends on those statics, so it constructs a Backup first. Next generateFileList collects
 * relative file paths, zipIt writes them into the daily zip, and main copies that zip on Sundays
 * and on the first day of the month. In each folder, once the file count exceeds its limit, the
 * oldest file is deleted.
 */
package backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class Backup
{
    /**
     * Static but assigned in the constructor; main reads it later for the weekday and day-of-month
     * checks.
     */
    private static Calendar cal;
    /**
     * Paths relative to the source folder, filled by generateFileList and read by zipIt.
     */
    private List<String> fileList;
    private SimpleDateFormat formatter;

    /**
     * Looks only at the top level of dir and picks the regular file with the smallest lastModified
     * value.
     */
    private static Optional<Path> getOldestFileIn(Path dir) throws IOException
    {
        Optional<Path> oldestFilePath = Files.list(dir)// Stream<Path>
                .filter(f -> !Files.isDirectory(f))  // exclude subdirectories from listing
                .min(Comparator.comparingLong(f -> f.toFile().lastModified())); // oldest modification time

        if (oldestFilePath.isPresent()) {
            return oldestFilePath;
        }
        return null;
    }

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * formatter is built.
     */
    String pattern = "yyyy-MM-dd";

    private static String OUT_PUT_DIR_DAILY;
    private static String OUT_PUT_DIR_WEEKLY;
    private static String OUT_PUT_DIR_MONTHLY;

    private static int DB_DAILY_COUNT;
    private static int DB_WEEKLY_COUNT;
    private static int DB_MONTHLY_COUNT;

    private static String EMPLACEMENT;
    private static String time;

    private Date today = new Date();
    private static String OUTPUT_ZIP_FILE;
    private static final String SOURCE_FOLDER = System.getProperty("user.home")+File.separator+"procaisse-database";
    /**
     * Settings file, one value per line: location, daily count, weekly count, monthly count, time.
     */
    private final String BACKUP_CONFIG = System.getProperty("user.home")
        +File.separator+"procaisse-properties"+File.separator+"backup.properties";
    public Backup() throws IOException
    {
        this.cal = Calendar.getInstance();
        this.formatter = new SimpleDateFormat(pattern);
        // With no settings file, defaults are applied and also written out, so the next run takes
        // the read branch.
        if(!new File(BACKUP_CONFIG).exists()) {
            System.out.println("file not exists");
            EMPLACEMENT = System.getProperty("user.home");
            OUT_PUT_DIR_DAILY = EMPLACEMENT+File.separator+"backup"+File.separator+"daily";
            OUT_PUT_DIR_WEEKLY = EMPLACEMENT+File.separator+"backup"+File.separator+"weekly";
            OUT_PUT_DIR_MONTHLY = EMPLACEMENT+File.separator+"backup"+File.separator+"monthly";

            StringBuilder cbStringBuilder = new StringBuilder();
            cbStringBuilder.append(EMPLACEMENT).append("\n");
            // nombre  de conservation journalière bD
            DB_DAILY_COUNT = 7;
            cbStringBuilder.append(DB_DAILY_COUNT).append("\n");
            // nombre de conservation hebdomadaire bd
            DB_WEEKLY_COUNT = 2;
            cbStringBuilder.append(DB_WEEKLY_COUNT).append("\n");
            // nombre de conservation mensuelle bd
            DB_MONTHLY_COUNT = 2;
            cbStringBuilder.append(DB_MONTHLY_COUNT).append("\n");

            // default time 14:00
            time = "14:00";
            cbStringBuilder.append(time);
            System.out.println("avt create");
            // Commons IO creates missing parent directories before writing.
            FileUtils.writeStringToFile(new File(BACKUP_CONFIG),cbStringBuilder.toString());
            System.out.println("apres create");
        }else{
            System.out.println("file  exists");
            // With the defaults this gives location, "7", "2", "2", "14:00", which is five parts,
            // so the strict length check below passes.
            String[] configBackupString = FileUtils.readFileToString(new File(BACKUP_CONFIG)).split("\n");
            if(configBackupString.length == 5){
                EMPLACEMENT = configBackupString[0];
                OUT_PUT_DIR_DAILY = EMPLACEMENT+File.separator+"backup"+File.separator+"daily";
                System.out.println("OUT_PUT_DIR_DAILY: "+OUT_PUT_DIR_DAILY);

                OUT_PUT_DIR_WEEKLY = EMPLACEMENT+File.separator+"backup"+File.separator+"weekly";
                OUT_PUT_DIR_MONTHLY = EMPLACEMENT+File.separator+"backup"+File.separator+"monthly";

                // Integer.valueOf throws NumberFormatException if a count line is not a plain
                // integer, which aborts the constructor.
                DB_DAILY_COUNT = Integer.valueOf(configBackupString[1]);
                DB_WEEKLY_COUNT = Integer.valueOf(configBackupString[2]);
                DB_MONTHLY_COUNT = Integer.valueOf(configBackupString[3]);

                time = configBackupString[4];

            }else{
                // A file with any other line count falls back to the defaults but is not
                // rewritten.
                EMPLACEMENT = System.getProperty("user.home");
                OUT_PUT_DIR_DAILY = EMPLACEMENT+File.separator+"backup"+File.separator+"daily";
                OUT_PUT_DIR_WEEKLY = EMPLACEMENT+File.separator+"backup"+File.separator+"weekly";
                OUT_PUT_DIR_MONTHLY = EMPLACEMENT+File.separator+"backup"+File.separator+"monthly";
                DB_DAILY_COUNT = 7;
                DB_WEEKLY_COUNT=2;
                DB_MONTHLY_COUNT=2;
                time = "14:00";
            }
        }
        this.fileList = new ArrayList<String>();
        // Must run after the daily folder path is set, because the zip name is built from it.
        buildOutPutZipFile();
    }

    public static void main(String[] args) throws IOException {

        // The constructor fills the static paths and OUTPUT_ZIP_FILE that every later step reads.
        Backup appBackup = new Backup();
        appBackup.generateFileList(new File(SOURCE_FOLDER));
        if(!new File(OUT_PUT_DIR_DAILY).exists()){
            // FileOutputStream does not create directories, so the daily folder must exist before
            // zipping.
            FileUtils.forceMkdir(new File(OUT_PUT_DIR_DAILY));
        }

        appBackup.zipIt(OUTPUT_ZIP_FILE);

        int fileCountDaily = fileCount(Paths.get(OUT_PUT_DIR_DAILY));
        // Only one file is removed per run. With a limit of 7, the eighth zip gives a count of 8,
        // so the oldest goes and 7 remain.
        if(fileCountDaily > DB_DAILY_COUNT){
            Optional<Path> pathOlderFile = getOldestFileIn( Paths.get(OUT_PUT_DIR_DAILY) );
            FileUtils.forceDelete(new File(pathOlderFile.get().toAbsolutePath()+""));
        }

        File file = new File(OUTPUT_ZIP_FILE);
        // The weekly and monthly copies are taken from the daily zip just written, and both can
        // happen on one run.
        if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
            if(!new File(OUT_PUT_DIR_WEEKLY).exists()){
                FileUtils.forceMkdir(new File(OUT_PUT_DIR_WEEKLY));
            }
            FileUtils.copyFile(file, new File(OUT_PUT_DIR_WEEKLY+File.separator+file.getName()));

            int fileCountweekly = fileCount(Paths.get(OUT_PUT_DIR_WEEKLY));
            if(fileCountweekly > DB_WEEKLY_COUNT){
                Optional<Path> pathOlderFileWeekly = getOldestFileIn( Paths.get(OUT_PUT_DIR_WEEKLY) );
                FileUtils.forceDelete(new File(pathOlderFileWeekly.get().toAbsolutePath()+""));
            }
        }
        // getDate returns the day of the month (1 to 31), so this matches only the first day.
        if(cal.getTime().getDate() == 1){
            if(!new File(OUT_PUT_DIR_MONTHLY).exists()){
                FileUtils.forceMkdir(new File(OUT_PUT_DIR_MONTHLY));
            }
            FileUtils.copyFile(file, new File(OUT_PUT_DIR_MONTHLY+File.separator+file.getName()));

            int fileCountmonthly = fileCount(Paths.get(OUT_PUT_DIR_MONTHLY));
            if(fileCountmonthly > DB_MONTHLY_COUNT){
                Optional<Path> pathOlderFileMonthly = getOldestFileIn( Paths.get(OUT_PUT_DIR_MONTHLY) );
                FileUtils.forceDelete(new File(pathOlderFileMonthly.get().toAbsolutePath()+""));
            }
        }

    }

    /**
     * Unlike getOldestFileIn, this walks subfolders too, counting every non-directory entry at any
     * depth.
     */
    public static int fileCount(Path dir) throws IOException {
        return (int) Files.walk(dir)
                .parallel()
                .filter(p -> !p.toFile().isDirectory())
                .count();

    }

    public void zipIt(String zipFile) throws IOException
    {
        // Files are copied in 1024-byte chunks, and only the bytes actually read on each pass are
        // written.
        byte[] buffer = new byte[1024];
        String source = new File(SOURCE_FOLDER).getName();
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try
        {
            fos = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(fos);
            System.out.println("Output to Zip : " + zipFile);
            FileInputStream in = null;
            for (String file : this.fileList)
            {
                System.out.println("File Added : " + file);
                // Entry names start with the source folder's own name, so extracting the zip
                // recreates that folder.
                ZipEntry ze = new ZipEntry(source + File.separator + file);
                // putNextEntry closes the previous entry itself, so a single closeEntry after the
                // loop is enough.
                zos.putNextEntry(ze);
                try
                {
                    in = new FileInputStream(SOURCE_FOLDER + File.separator + file);
                    int len;
                    while ((len = in.read(buffer)) > 0)
                    {
                        zos.write(buffer, 0, len);
                    }
                } finally
                {
                    in.close();
                }
            }
            // Closes only the last entry; closing zos in the finally block also closes fos.
            zos.closeEntry();
            System.out.println("Folder successfully compressed");
        } catch (IOException ex)
        {
            ex.printStackTrace();
            throw ex;
        } finally
        {
            try
            {
                zos.close();
            } catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    public void generateFileList(File node)
    {
        // A regular file is recorded as a path relative to the source folder. A directory is
        // recursed into, in whatever order list() returns.
        if (node.isFile())
        {
            this.fileList.add(generateZipEntry(node.toString()));
        }
        if (node.isDirectory())
        {
            String[] subNodes = node.list();
            for (String filename : subNodes)
            {
                generateFileList(new File(node, filename));
            }
        }


    }

    private String generateZipEntry(String file)
    {
        // Drops the source folder prefix plus one separator character. For the source folder
        // followed by "/a/b.db", the result is "a/b.db".
        return file.substring(SOURCE_FOLDER.length() + 1, file.length());
    }
    private void buildOutPutZipFile(){
        StringBuilder sb = new StringBuilder(OUT_PUT_DIR_DAILY);
        // Produces the daily folder, then "procaisse-db-", the weekday name, a dash, the
        // yyyy-MM-dd date and ".zip". A second run on the same day therefore targets the same
        // file.
        sb.append(File.separator).append("procaisse-db-").append(getDayOfWeek()).append("-").append(formatter.format(today)).append(".zip");
        OUTPUT_ZIP_FILE = sb.toString();
    }
    private String getDayOfWeek(){
        // Calendar.DAY_OF_WEEK is always 1 (Sunday) through 7 (Saturday), so the default branch is
        // never taken.
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // Uses print with no newline, so this text is followed directly by whatever is printed
        // next.
        System.out.print("Today is ");
        switch (day)
        {
            case Calendar.SUNDAY:
                return "dimanche";
            case Calendar.MONDAY:
                return "lundi";
            case Calendar.TUESDAY:
                return "mardi";
            case Calendar.WEDNESDAY:
                return "mercredi";
            case Calendar.THURSDAY:
                return "jeudi";
            case Calendar.FRIDAY:
                return "vendredi";
            case Calendar.SATURDAY:
                return "samedi";
            default:
                return "dimanche";
        }
    }
}

/*
 * Tests for the backup program: each test wipes the test home directory, seeds two database files,
 * then runs Backup.main with Calendar.getInstance stubbed to a chosen day in December 2026. Old
 * archives are planted with back-dated modification times, and the tests check the default
 * settings file, the zip contents, how a failed write aborts a run, and how many archives the
 * daily, weekly and monthly folders keep.
 */
package backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

// user.home is set to target/home by the Surefire configuration
class BackupTest
{
    private static final String HOME = System.getProperty("user.home");
    private static final File CONFIG = new File(HOME, "procaisse-properties/backup.properties");
    private static final File DAILY = new File(HOME, "backup/daily");
    private static final File WEEKLY = new File(HOME, "backup/weekly");
    private static final File MONTHLY = new File(HOME, "backup/monthly");

    @BeforeEach
    void freshHome() throws IOException
    {
        // Runs before every test, so no archive or settings file carries over between tests.
        FileUtils.deleteDirectory(new File(HOME));
        FileUtils.writeStringToFile(new File(HOME, "procaisse-database/ventes.db"), "ventes", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(HOME, "procaisse-database/caisse/tickets.db"), "tickets", StandardCharsets.UTF_8);
    }

    // runs the program as if today were the given day (2026-12-10 is a Thursday)
    private static void runOn(int dayOfDecember2026) throws IOException
    {
        Calendar day = new GregorianCalendar(2026, Calendar.DECEMBER, dayOfDecember2026);
        // CALLS_REAL_METHODS keeps every other Calendar static working, so only getInstance is
        // redirected. Closing the mock ends the stub once main returns.
        try (MockedStatic<Calendar> calendar = mockStatic(Calendar.class, CALLS_REAL_METHODS))
        {
            calendar.when(Calendar::getInstance).thenReturn(day);
            Backup.main(new String[0]);
        }
    }

    private static File oldFile(File dir, String name, long ageInDays) throws IOException
    {
        File file = new File(dir, name);
        FileUtils.writeStringToFile(file, name, StandardCharsets.UTF_8);
        // Back-dates the file by whole days of 86,400,000 ms each, so an age of 3 puts it
        // 259,200,000 ms before now.
        file.setLastModified(System.currentTimeMillis() - ageInDays * 86_400_000L);
        return file;
    }

    @Test
    void firstRunWritesDefaultSettingsAndZipsEverySourceFile() throws IOException
    {
        runOn(10);

        // With no settings file, one is written with five lines and no trailing newline: the home
        // directory, the counts 7, 2 and 2, then 14:00.
        assertEquals(HOME + "\n7\n2\n2\n14:00", FileUtils.readFileToString(CONFIG, StandardCharsets.UTF_8));
        String[] zips = DAILY.list();
        assertEquals(1, zips.length);
        // Only the date's shape is checked, because the weekday comes from the stubbed Calendar
        // while the date comes from the real clock.
        assertTrue(zips[0].matches("procaisse-db-jeudi-\\d{4}-\\d{2}-\\d{2}\\.zip"), zips[0]);
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(new File(DAILY, zips[0])))
        {
            for (var entry : zip.stream().toList())
            {
                entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Map equality requires exactly these two entries, named by their paths under the home
        // directory, including the caisse subfolder.
        assertEquals(Map.of("procaisse-database/ventes.db", "ventes",
                "procaisse-database/caisse/tickets.db", "tickets"), entries);
    }

    @Test
    void aFailedZipWriteStopsTheRunBeforeRetention() throws IOException
    {
        // A daily count of 1 means retention would delete the planted archive, so its survival
        // proves retention never ran.
        FileUtils.writeStringToFile(CONFIG, HOME + "\n1\n2\n2\n14:00", StandardCharsets.UTF_8);
        File good = oldFile(DAILY, "procaisse-db-mercredi-2026-12-09.zip", 2);
        // the weekday comes from the Calendar, the date from the clock; /dev/full fails every write as a full disk does
        Files.createSymbolicLink(new File(DAILY, "procaisse-db-jeudi-" + LocalDate.now() + ".zip").toPath(), Paths.get("/dev/full"));

        // The write failure escapes main as an IOException instead of being caught.
        assertThrows(IOException.class, () -> runOn(10));
        assertTrue(good.exists());
    }

    @Test
    void settingsFileIsUsedOnlyWithFiveLines() throws IOException
    {
        File elsewhere = new File(HOME, "ailleurs");
        FileUtils.writeStringToFile(CONFIG, elsewhere + "\n7\n2\n2\n09:30", StandardCharsets.UTF_8);
        runOn(10);
        // A valid five-line file moves the backup root to its first line, so nothing is written
        // under the default home.
        assertEquals(1, new File(elsewhere, "backup/daily").list().length);
        assertFalse(DAILY.exists());

        // With only two lines the file is ignored, and the backup goes back to the home directory.
        FileUtils.writeStringToFile(CONFIG, elsewhere + "\n7", StandardCharsets.UTF_8);
        runOn(10);
        assertEquals(1, DAILY.list().length);
    }

    @Test
    void dailyRetentionDeletesTheOldestFilePastTheConfiguredCount() throws IOException
    {
        FileUtils.writeStringToFile(CONFIG, HOME + "\n2\n2\n2\n14:00", StandardCharsets.UTF_8);
        // The name order and the age order agree, so this test cannot tell which of the two
        // retention uses.
        File older = oldFile(DAILY, "a-older.zip", 3);
        File newer = oldFile(DAILY, "z-newer.zip", 1);

        runOn(10);

        assertFalse(older.exists());
        assertTrue(newer.exists());
        // Two files remain: the newer planted one and today's zip.
        assertEquals(2, DAILY.list().length);
    }

    @Test
    void onSundayTheZipIsCopiedToWeeklyWithinTheWeeklyCount() throws IOException
    {
        File older = oldFile(WEEKLY, "a-older.zip", 14);
        File newer = oldFile(WEEKLY, "z-newer.zip", 7);

        // The 13th is the Sunday after Thursday the 10th, and it is not the first of the month, so
        // no monthly copy is made.
        runOn(13);

        String zip = DAILY.list()[0];
        assertTrue(zip.startsWith("procaisse-db-dimanche-"), zip);
        assertArrayEquals(FileUtils.readFileToByteArray(new File(DAILY, zip)), FileUtils.readFileToByteArray(new File(WEEKLY, zip)));
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertFalse(MONTHLY.exists());
    }

    @Test
    void onTheFirstOfAMonthTheZipIsCopiedToMonthlyWithinTheMonthlyCountAndOtherDaysGetNoCopy() throws IOException
    {
        // The 10th is neither a Sunday nor the first, so neither copy folder is created.
        runOn(10);
        assertFalse(WEEKLY.exists());
        assertFalse(MONTHLY.exists());

        File older = oldFile(MONTHLY, "a-older.zip", 60);
        File newer = oldFile(MONTHLY, "z-newer.zip", 30);

        runOn(1);

        // The daily folder also holds the earlier Thursday zip, and the 1st falls on a Tuesday, so
        // the mardi name picks out this run's archive.
        String zip = DAILY.list((dir, name) -> name.contains("mardi"))[0];
        assertTrue(new File(MONTHLY, zip).exists());
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertFalse(WEEKLY.exists());
    }
}

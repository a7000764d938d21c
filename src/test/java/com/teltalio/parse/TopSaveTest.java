/*
 * Checks how Cmd_Top.parseAll writes filtered top rows to an .xlsx file while saveData is set. The
 * path comes back in the returned JSON, rows are appended per snapshot, and turning saving off
 * ends that file so the next start makes another. The writes run on AppThread's fixed pool. The
 * top helper therefore holds every pool thread at a barrier before reading the path, and once they
 * all wait there, the tasks queued ahead of them have finished. rows reads the first sheet back
 * with POI.
 */
package com.teltalio.parse;

import com.teltalio.common.AppThread;
import com.teltalio.common.JsonTool;
import com.teltalio.protocol.FullTopData;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static com.teltalio.TestDeviceServer.sample;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The saving rules: Cmd_Top saves the filtered rows to one .xlsx while saving is on.
 */
class TopSaveTest {
    /**
     * HEAD and ROW are the cells from the second column on, each followed by '|'. The empty thread
     * cell ends ROW with '||'.
     */
    static final String HEAD = "序号|PID|用户|CPU%|RES|进程|线程|", ROW = "[1]|1234|u0_a10|8.3|120M| com.android.settings||";

    @Test
    void savingAppendsEachSnapshotToOneFileUntilStoppedThenStartsANewOne() throws Exception {
        // The first snapshot with saving on reports no path. The second reports the file, which by
        // then holds the header and the rows of both snapshots.
        assertEquals("", top(true));
        String path = top(true);
        // The file name ends with the filter text u0_a10.
        assertTrue(path.endsWith("_u0_a10.xlsx"), path);
        assertEquals(List.of(HEAD, ROW, ROW), rows(path));
        // Turning saving off reports the path once more, and after that an empty string.
        assertEquals(path, top(false));
        assertEquals("", top(false));
        // After a second, a new save run must write to a different file while the old file keeps
        // its rows.
        Thread.sleep(1000);
        assertEquals("", top(true));
        String next = top(true);
        assertNotEquals(path, next);
        assertEquals(List.of(HEAD, ROW, ROW), rows(next));
        assertEquals(List.of(HEAD, ROW, ROW), rows(path));
    }

    @Test
    void eachSnapshotIsSavedWithItsOwnRowsWhenTheNextParseComesFirst() throws Exception {
        // Ends any saving left on by another test.
        top(false);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AppThread.Instance.getFixedThreadPool();
        CountDownLatch one = new CountDownLatch(1), rest = new CountDownLatch(1);
        // Occupies every pool thread: one waits on latch one and the rest on rest, so the saves
        // from the two parses below queue up behind them.
        for (int i = 0; i < pool.getMaximumPoolSize(); i++) {
            CountDownLatch latch = i == 0 ? one : rest;
            pool.submit(() -> latch.await(20, TimeUnit.SECONDS));
        }
        String save = "{\"saveData\":true,\"filterStr\":\"u0_a10\"}";
        // Both snapshots are parsed while their saves wait, the second with thread names. Each
        // save must write the rows of its own snapshot, not those of the latest parse.
        Cmd_Top.Instance.parseAll(save, sample("top -b -n 1"));
        Cmd_Top.Instance.parseAll(save, sample("top -b -n 1 -H"));
        // Frees one thread and waits, for up to 20 s, until the queue is empty and a thread is
        // idle. By then both saves have run in order on that thread, and only then are the others
        // released.
        one.countDown();
        long end = System.currentTimeMillis() + 20000;
        while (!(pool.getQueue().isEmpty() && pool.getActiveCount() < pool.getMaximumPoolSize())
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        rest.countDown();
        // Expected are the first snapshot's row with an empty thread cell, then the second's with
        // RenderThread. top(false) stops saving and returns the file path.
        assertEquals(List.of(HEAD, ROW, "[1]|1234|u0_a10|8.3|120M| com.android.settings|RenderThread|"), rows(top(false)));
    }

    private static String top(boolean save) throws Exception {
        String json = Cmd_Top.Instance.parseAll("{\"saveData\":" + save + ",\"filterStr\":\"u0_a10\"}", sample("top -b -n 1"));
        ExecutorService pool = AppThread.Instance.getFixedThreadPool();
        int threads = ((ThreadPoolExecutor) pool).getMaximumPoolSize();
        // threads + 1 parties, one for each pool thread plus the calling thread.
        CyclicBarrier allBusy = new CyclicBarrier(threads + 1);
        for (int i = 0; i < threads; i++) {
            pool.submit(() -> allBusy.await());
        }
        // Times out after 20 s rather than hanging when the pool never frees up.
        allBusy.await(20, TimeUnit.SECONDS);
        return ((FullTopData) JsonTool.Instance.toJavaObj(json, FullTopData.class)).getSaveFilePath();
    }

    private static List<String> rows(String path) throws Exception {
        List<String> rows = new ArrayList<>();
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(path))) {
            for (Row row : book.getSheetAt(0)) {
                StringBuilder line = new StringBuilder();
                // Starts at cell 1, so the first column is left out of each line.
                for (int i = 1; i < row.getLastCellNum(); i++) {
                    line.append(row.getCell(i).getStringCellValue()).append('|');
                }
                rows.add(line.toString());
            }
        }
        return rows;
    }
}

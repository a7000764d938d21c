/*
 * Keeps one open workbook for the path last saved to; a save to a different path, or the first
 * save after stopSaveExcel, starts a new workbook with a header row. Both public methods are
 * synchronized, so rows sent from different threads never interleave inside one workbook or one
 * write.
 */
package com.teltalio.common;

import com.teltalio.protocol.SingleTopDataClassify;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Appends top rows to one .xlsx per path. The file is rewritten after every append, so it always
 * holds what was saved so far.
 */
public enum TopDataWriteHelp {
    Instance;

    private String TAG = "TopDataWriteHelp";
    private String currentPath = "";
    private XSSFWorkbook workbook;
    private Sheet sheet;

    public synchronized void saveDataToExcel(String path, List<SingleTopDataClassify> rows) {
        // Switching paths closes the old workbook without writing it again, so the old file keeps
        // what its last save wrote.
        if (workbook == null || !currentPath.equals(path)) {
            stopSaveExcel();
            currentPath = path;
            workbook = new XSSFWorkbook();
            sheet = workbook.createSheet("top");
            writeRow(sheet.createRow(0), "时间", "序号", "PID", "用户", "CPU%", "RES", "进程", "线程");
        }
        for (SingleTopDataClassify data : rows) {
            // getLastRowNum is 0 after the header, so the first data row lands in row 1, the next
            // in row 2, and so on; PID and CPU are turned into text, so every cell holds a string.
            writeRow(sheet.createRow(sheet.getLastRowNum() + 1), data.getTime(), data.getNumColumn(),
                    "" + data.getPidColumn(), data.getUserColumn(), "" + data.getRealCpuColumn(),
                    data.getResColumn(), data.getArgsColumn(), data.getThreadNameColumn());
        }
        // The whole workbook is written on every save, so after a failed write the rows stay in
        // memory and go out with the next successful save.
        try (FileOutputStream out = new FileOutputStream(path)) {
            workbook.write(out);
        } catch (IOException e) {
            Log.e(TAG, "saveDataToExcel failed:" + path + ", " + e.getMessage());
        }
    }

    /**
     * Finishes the current file; the next save starts a new one.
     */
    public synchronized void stopSaveExcel() {
        if (workbook != null) {
            try {
                workbook.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        workbook = null;
        sheet = null;
        currentPath = "";
    }

    /**
     * Fills cells from column 0 in the order given, so callers must pass values in the header's
     * column order.
     */
    private void writeRow(Row row, String... values) {
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
    }
}

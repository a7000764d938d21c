/*
 * Browses device folders on page 3 of the running program. The roots table picks a start folder,
 * and double clicks open folders, links and the parent entry '返回上一级'. Each step waits until the
 * file list shows exactly the expected names in order. ROOT and SDCARD are those lists for '/' and
 * for /sdcard.
 */
package com.teltalio.control;

import com.teltalio.Program;
import com.teltalio.TestDeviceServer;
import com.teltalio.protocol.DeviceFileProp;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.Parent;
import javafx.scene.control.TableView;

import static com.teltalio.Program.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Storage tab.
 */
class StoragePageTest {
    /**
     * Names are joined by commas, as shows compares them. Inside a folder the list starts with the
     * parent entry, while at '/' it does not.
     */
    static final String ROOT = "acct,data,sdcard,system", SDCARD = "返回上一级,Android,Download,notes.txt";
    static TestDeviceServer server;
    static Parent page;

    @BeforeAll
    static void startProgram() throws Exception {
        server = Program.start();
        page = page(3);
    }

    private TableView<DeviceFileProp> files() {
        return node(page, "mFileListTableview");
    }

    private void shows(String names) {
        // The whole ordered list is compared, so a stale or extra entry keeps the wait going.
        waitFor(names, () -> fx(() -> files().getItems().stream().map(DeviceFileProp::getName)
                .collect(Collectors.joining(","))).equals(names));
    }

    private void root(int index, String names) {
        fxRun(() -> ((TableView<?>) node(page, "mStorageTableview")).getSelectionModel().select(index));
        shows(names);
    }

    private void open(String name, String names) {
        fxRun(() -> files().getItems().stream().filter(f -> f.getName().equals(name)).findFirst()
                .ifPresent(f -> files().getSelectionModel().select(f)));
        // The entry is selected first so the double click opens that one.
        click(files(), 2);
        shows(names);
    }

    @Test
    void browsesRootsFoldersAndLinks() {
        AtomicBoolean offFxThread = changedOffFxThread(files().getItems());
        shows(ROOT);
        root(1, SDCARD);
        open("Download", "返回上一级");
        open("返回上一级", SDCARD);
        open("返回上一级", ROOT);
        // sdcard is a link in '/', and opening it must give the same list as choosing the sdcard
        // root.
        open("sdcard", SDCARD);
        root(0, ROOT);
        open("system", "返回上一级,vendor");
        // The recorded call checked below is "ls -l '/vendor'", so this entry is followed to its
        // target instead of being joined to /system.
        open("vendor", "返回上一级");
        // Folder paths are sent wrapped in single quotes, which keeps names with spaces whole.
        assertTrue(server.calls.containsAll(java.util.List.of("runCmd:ls -l '/sdcard/Download'", "runCmd:ls -l '/vendor'")));
        assertFalse(offFxThread.get(), "the file list changed off the JavaFX thread");
    }
}

/*
 * Tests AdbInstallTool's shared instance: whether its check reports adb as present, the arguments
 * written when a directory is added to Path, and copying the adb files into a target directory.
 * The expected results depend on files under target/ and stubs/adbfile that the assertions refer
 * to.
 */
package com.teltalio.adbfile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * AdbInstallTool's adb check and install.
 */
class AdbInstallToolTest {
    final AdbInstallTool tool = AdbInstallTool.Instance;

    private Boolean check() {
        // A one-element array because the lambda may not assign a local variable; it stays null if
        // checkIsInstanlled has not called back by the time it returns.
        Boolean[] found = {null};
        tool.checkIsInstanlled(installed -> found[0] = installed);
        return found[0];
    }

    @Test
    void checkReportsWhetherWhereFindsAdb() throws Exception {
        File noAdb = new File("target/no-adb");
        // While target/no-adb exists the check must report false; finally removes it so the second
        // check, and later tests, find adb again.
        noAdb.createNewFile();
        try {
            assertEquals(false, check());
        } finally {
            noAdb.delete();
        }
        assertEquals(true, check());
    }

    @Test
    void addingToPathKeepsTheEntriesApartAndTheValueOneArgument() throws Exception {
        File args = new File("target/setx-args");
        // Deleted first so the read below sees only what this addtoEnv call wrote.
        args.delete();
        tool.addtoEnv("/home/a user/AdbBin");
        String path = System.getenv("Path");
        // One argument per line: /m, the name Path, then the old value with a ';' added if it
        // lacks one, the new directory and a closing ';'. The space in the directory stays inside
        // a single argument.
        assertEquals("/m\nPath\n" + path + (path.endsWith(";") ? "" : ";") + "/home/a user/AdbBin;\n",
                Files.readString(args.toPath()));
    }

    @Test
    void installCopiesTheAdbFilesOrReportsFailure(@TempDir Path dir) throws Exception {
        assertTrue(tool.toInstallAdb(dir.resolve("AdbBin").toString()));
        for (String name : new String[] {"adb.exe", "AdbWinApi.dll", "AdbWinUsbApi.dll"}) {
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/adbfile", name)),
                    Files.readAllBytes(dir.resolve("AdbBin").resolve(name)));
        }
        // adb.exe was just copied as a file, so a directory beneath it can't be created and the
        // install must report false.
        assertFalse(tool.toInstallAdb(dir.resolve("AdbBin/adb.exe/sub").toString()));
    }
}

/*
 * Checks the text parsers by feeding them sample device output from TestDeviceServer.sample, plus
 * hand-written lines that hit edge cases, and comparing a flat string form of the results. The
 * cpuinfo and package parsers give beans for the lines they match and keep other lines as raw
 * strings. The ls parser gives file entries, and the meminfo parser gives one bean that
 * Cmd_Dumpsys_Meminfo_xxx_Help turns into chart series. Cmd_Top both picks the command from help
 * output and returns JSON that FullTopData reads back. The Help and parser objects are shared
 * Instance objects, so their state carries from call to call.
 */
package com.teltalio.parse;

import com.teltalio.common.JsonTool;
import com.teltalio.parse.Cmd_Dumpsys_Cpuinfo.Cmd_Dumpsys_Cpuinfo_DataBean;
import com.teltalio.parse.Cmd_Dumpsys_Meminfo_xxx.Cmd_Dumpsys_Meminfo_xxx_DataBean;
import com.teltalio.parse.Cmd_Pm_List_Package_F.Pm_List_Package_F_DataBean;
import com.teltalio.protocol.FullTopData;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static com.teltalio.TestDeviceServer.sample;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Rules of the parsers behind jobs 8, 9, 11, 12, 15-17, 25 and 26.
 */
class ParserTest {

    @Test
    void cpuinfoMakesBeansOfLoadLinesAndKeepsOtherLinesRaw() {
        List<String> rows = new ArrayList<>();
        // The extra line '3% 42/x: 1' looks like a load line but must stay raw, as the last
        // expected row shows.
        for (Object o : Cmd_Dumpsys_Cpuinfo.Instance.parseAll(sample("dumpsys cpuinfo") + "3% 42/x: 1\n")) {
            rows.add(o instanceof Cmd_Dumpsys_Cpuinfo_DataBean b ? b.getCpuLoad() + "|" + b.getPid() + "|" + b.getProcessName() : "raw " + o);
        }
        // Bean rows print as load|pid|name. The pid keeps a leading space, and a load of '+0'
        // stays as written.
        assertEquals(List.of("raw Load: 5.2 / 5.1 / 5.06",
                "raw CPU usage from 31337ms to 1022ms ago (2022-05-18 13:54:34.000 to 2022-05-18 13:55:04.000):",
                "12| 1234|com.android.settings", "5.1| 567|system_server", "0.8| 2048|com.android.settings:remote",
                "0.2| 300|surfaceflinger", "+0| 4100|com.tencent.mm", "raw 18% TOTAL: 13% user + 5% kernel + 0% iowait",
                "raw 3% 42/x: 1"), rows);
    }

    @Test
    void packageListCutsThePrefixKeepsDoubleEqualsAndNamesKnownApps() {
        List<String> rows = new ArrayList<>();
        // A warning line padded with spaces comes back raw and trimmed.
        for (Object o : Cmd_Pm_List_Package_F.Instance.parseAll(sample("pm list packages -f") + " WARNING: linker \n")) {
            rows.add(o instanceof Pm_List_Package_F_DataBean b ? b.getInstalledLocation() + "|" + b.getPackageName() + "|" + b.getApkName() : "raw " + o);
        }
        // The leading prefix and slash are gone from the location. The '==' inside the tencent
        // path stays in the location, and only known packages get a display name.
        assertEquals(List.of("system/priv-app/Settings/Settings.apk|com.android.settings|设置",
                "data/app/com.tencent.mm-tnOgH09wnNVExORnLkif8A==/base.apk|com.tencent.mm|微信",
                "system/app/Demo/Demo.apk|com.example.demo|", "raw WARNING: linker"), rows);
    }

    @Test
    void lsListsEntriesWithLinkTargetsAndAParentEntryOutsideRoot() {
        // A permission error line gives no entry.
        String denied = "ls: cannot open directory '/data/my dir': Permission denied\n";
        // At '/' there is no parent entry. A link keeps its target in the link-name field, and
        // each row ends with its folder.
        assertEquals(List.of("drwxr-xr-x 14 root root 0 2022-02-07 10:34 acct  /",
                "drwxrwx--x 41 system system 4096 2022-02-07 10:34 data  /",
                "lrw-r--r-- 1 root root 21 2022-02-07 10:34 sdcard /storage/self/primary /",
                "drwxr-xr-x 3 root root 4096 2022-02-07 10:34 system  /"), ls("/", sample("ls -l /") + denied));
        // Names with spaces must survive whole: 'my  notes.txt' keeps both spaces, and 'my link'
        // is split from its target at ' -> '.
        String spaced = "-rw-rw---- 1 root sdcard_rw 6 2022-03-01 09:14 my  notes.txt\n"
                + "lrwxrwxrwx 1 root root 9 2022-03-01 09:15 my link -> /data/my dir\n";
        // Below '/' the list starts with a parent entry whose seven leading fields are empty.
        // Joined with spaces, that gives the seven spaces before the name.
        assertEquals(List.of("       返回上一级  /sdcard/Download",
                "-rw-rw---- 1 root sdcard_rw 20480 2022-03-01 09:13 demo.apk  /sdcard/Download",
                "-rw-rw---- 1 root sdcard_rw 6 2022-03-01 09:14 my  notes.txt  /sdcard/Download",
                "lrwxrwxrwx 1 root root 9 2022-03-01 09:15 my link /data/my dir /sdcard/Download"),
                ls("/sdcard/Download", sample("ls -l /sdcard/Download") + spaced));
    }

    private static List<String> ls(String folder, String text) {
        // Joins every field with one space, so each empty field shows as an extra space.
        return Cmd_Ls.Instance.parseAll(folder, text).stream().map(p -> String.join(" ", p.getPermission(), p.getNumUnknow(),
                p.getOwer(), p.getUser(), p.getSize(), p.getData(), p.getTime(), p.getName(), p.getLinkName(), p.getLocation()))
                .collect(Collectors.toList());
    }

    @Test
    void meminfoGivesRoundedMegabytesAndResetsFieldsMissingFromTheNextDump() {
        // Values are megabytes rounded to one place.
        assertEquals("12.5 25.0 10.0 0.5 4.0 2.0 6.0 60.0", mem(sample("dumpsys meminfo com.android.settings")));
        // 12345 KB divided by 1024 is 12.06, shown as 12.1, and 256 KB gives 0.3. Fields missing
        // from this dump read 0.0 instead of values left from the previous parse on the shared
        // Instance.
        assertEquals("12.1 0.0 0.0 0.3 0.0 0.0 0.0 0.0", mem("  Java Heap:  12345\n Stack:   256\n"));
    }

    private static String mem(String text) {
        Cmd_Dumpsys_Meminfo_xxx_DataBean b = Cmd_Dumpsys_Meminfo_xxx.Instance.parseAll(text);
        // Every parse stamps the current time.
        assertFalse(b.getCurrentTime().isEmpty());
        return b.getJavaHeap() + " " + b.getNativeHeap() + " " + b.getCode() + " " + b.getStack() + " "
                + b.getGraphics() + " " + b.getPrivateOther() + " " + b.getSystem() + " " + b.getTotal();
    }

    @Test
    void memoryChartRestartsWith25ZerosForANewPackageThenSlides26Points() {
        Cmd_Dumpsys_Meminfo_xxx_Help help = Cmd_Dumpsys_Meminfo_xxx_Help.Instance;
        // A package different from the last one resets every series to 25 zeros.
        assertFalse(help.checkIsSamePackage("dumpsys meminfo a"));
        help.chartlist.forEach(c -> assertEquals(Collections.nCopies(25, 0f), c.getData()));
        Cmd_Dumpsys_Meminfo_xxx_DataBean bean = Cmd_Dumpsys_Meminfo_xxx.Instance.parseAll(sample("dumpsys meminfo com.android.settings"));
        help.buildDataList(bean);
        // Each build pushes one point, so two builds on the same package give 26 points: 24 zeros,
        // then 12.5 twice.
        help.buildDataList(bean);
        // The same package keeps the data, and the switch to 'b' further down resets it again.
        assertTrue(help.checkIsSamePackage("dumpsys meminfo a"));
        List<Float> java = new ArrayList<>(Collections.nCopies(24, 0f));
        java.addAll(List.of(12.5f, 12.5f));
        assertEquals(java, help.chartlist.get(0).getData());
        assertEquals("java 12.5 native 25.0 code 10.0 stack 0.5 graphics 4.0 other 2.0 system 6.0", help.chartlist.stream()
                .map(c -> c.getName() + " " + c.getData().get(25)).collect(Collectors.joining(" ")));
        // The time axis grows with the data to 26 entries.
        assertEquals(26, help.timeList.size());
        // The total is the TOTAL of the latest snapshot, 60.0 MB.
        assertEquals(60f, help.getTotalMem());
        assertFalse(help.checkIsSamePackage("dumpsys meminfo b"));
        assertEquals(Collections.nCopies(25, 0f), help.chartlist.get(0).getData());
    }

    @Test
    void duIfconfigGetpropAndPmDumpPickTheirLines() {
        // du output comes down to the size line after two newlines. An error line or empty input
        // gives an empty string.
        assertEquals("\n\nApk大小：12M\n", Cmd_Du.Instance.parseAll(sample("du -h '/system/priv-app/Settings/Settings.apk'")));
        assertEquals("", Cmd_Du.Instance.parseAll("du: /x: No such file or directory") + Cmd_Du.Instance.parseAll(""));
        // The inet address, broadcast and mask each end up on their own line.
        assertEquals("\n\ninet\naddr:192.0.2.20\nBcast:192.0.2.255\nMask:255.255.255.0", Cmd_Ifconfig.Instance.parseAll(sample("ifconfig")));
        assertEquals("\n[ro.build.version.release]: [10]\n[ro.build.version.sdk]: [29]\n[ro.hardware]: [qcom]\n[ro.product.brand]: [TestBrand]\n",
                Cmd_GetProp.Instance.parseAll(sample("getprop")));
        // The version lines, the install time and the sample's MainActivity line are kept. The
        // appended line naming com.x.OtherActivity does not appear in the result.
        assertEquals("versionCode=29 minSdk=29 targetSdk=29\nversionName=10\n安装时间=2022-05-18 13:54:34\n\n\n"
                + "b8dd7292 com.android.settings/.MainActivity filter c6d103a\n", Cmd_Pm_Dump.parseAll("com.android.settings",
                sample("pm dump com.android.settings") + "  c0ffee com.android.settings/com.x.OtherActivity filter 1\n"));
    }

    @Test
    void topHelpChoosesTheBatchCommandWithThreadsByH() {
        // From the sample help text the batch form is chosen with its three spaces, and ' -H' is
        // kept as the thread option.
        assertEquals("top -b   -n 1", Cmd_Top.Instance.choseWhichCmd(sample("top -h")));
        assertEquals(" -H", Cmd_Top.Instance.chosed_ThreadPara);
        assertTrue(Cmd_Top.Instance.isSupportThreadShow());
    }

    @Test
    void topDropsRootRowsUnlessShownAndKeepsTheWholeOutputAsHeader() {
        String text = sample("top -b -n 1");
        // showRootUser keeps the root row, and the rows are numbered [1] to [3].
        FullTopData all = top("{\"showRootUser\":true}", text);
        assertEquals(List.of("[1]1234 u0_a10 8.3 120M  com.android.settings ", "[2]567 system 4.0 200M  system_server ",
                "[3]1 root 0.0 2.1M  init "), rows(all));
        // The head string is the whole input text, not only the lines above the table.
        assertEquals(text, all.getHeadDataStr());
        // Empty parameters hide root rows.
        assertEquals(List.of("[1]1234 u0_a10 8.3 120M  com.android.settings ", "[2]567 system 4.0 200M  system_server "),
                rows(top("", text)));
    }

    @Test
    void topFiltersOnTheRowTextAndNumbersTheKeptRows() {
        // The filter matches any text of the row, here the RES value 200M. The kept row is
        // numbered [1], not [2] as before filtering.
        assertEquals(List.of("[1]567 system 4.0 200M  system_server "), rows(top("{\"filterStr\":\"200M\"}", sample("top -b -n 1"))));
    }

    @Test
    void topReadsTheThreadColumn() {
        // With -H output the thread name fills the last field.
        assertEquals(List.of("[1]1234 u0_a10 8.3 120M  com.android.settings RenderThread", "[2]567 system 4.0 200M  system_server binder:567_1"),
                rows(top("{}", sample("top -b -n 1 -H"))));
    }

    @Test
    void topParsesRowsOnlyAfterTheHeaderAndStripsTheBoldMarker() {
        // The line before the header is ignored even though it looks like a row. The ESC [1m bold
        // code is removed from the first row, and 'sh -c x' keeps its spaces.
        assertEquals(List.of("[1]42 shell 1.5 9M  sh -c x "), rows(top("{}",
                "7 shell 2.0 1M before header\nPID USER %CPU RES ARGS\n\u001b[1m42 shell 1.5 9M sh -c x\n")));
    }

    private static FullTopData top(String paras, String text) {
        // parseAll returns JSON, which is read back into FullTopData.
        return (FullTopData) JsonTool.Instance.toJavaObj(Cmd_Top.Instance.parseAll(paras, text), FullTopData.class);
    }

    private static List<String> rows(FullTopData data) {
        // Each row prints as its number followed by its own toString.
        return data.getTopDataList().stream().map(r -> r.getNumColumn() + r).collect(Collectors.toList());
    }
}

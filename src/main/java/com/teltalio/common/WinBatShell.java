package com.teltalio.common;

import com.teltalio.rmi.IRemoteCallBackForClientProtocal;

import java.io.IOException;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a command line on this computer, as typed; a part in double quotes is one argument, as
 * Windows reads it.
 */
public enum WinBatShell {
    Instance;

    private String TAG = "WinBatShell";

    /**
     * When cmd cannot be started, exceptCmd is run instead if there is one. cb (may be null) then
     * gets the trimmed output first and the command second; the output is "" when nothing ran.
     */
    public void runShellCmd(String cmd, String exceptCmd, IRemoteCallBackForClientProtocal cb) {
        String output = run(cmd);
        if (output == null && exceptCmd != null && exceptCmd.trim().length() > 0) {
            output = run(exceptCmd);
        }
        if (cb != null) {
            try {
                cb.notifyMe(output == null ? "" : output, cmd);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private String run(String cmd) {
        Log.w(TAG, "runShellCmd:" + cmd);
        try {
            List<String> args = new ArrayList<>();
            Matcher part = Pattern.compile("\"([^\"]*)\"|\\S+").matcher(cmd);
            while (part.find()) {
                args.add(part.group(1) != null ? part.group(1) : part.group());
            }
            Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
            process.getOutputStream().close();
            String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
            process.waitFor();
            Log.w(TAG, "output:" + output.trim());
            return output.trim();
        } catch (IOException | InterruptedException | IndexOutOfBoundsException e) {
            Log.e(TAG, "runShellCmd failed:" + cmd + ", " + e.getMessage());
            return null;
        }
    }
}

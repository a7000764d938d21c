/*
 * Turns the text of an "ls -l" listing into DeviceFileProp entries for one folder. parseAll splits
 * the output into lines, hands each to parseLine, stamps every entry with the folder and keeps
 * only those whose name isn't the empty string. Outside the root folder, a navigation entry for
 * going up one level is put first. parseLine reads the fixed columns by position and takes the
 * name, and any link target, from the text after the time column.
 */
package com.teltalio.parse;

import com.teltalio.protocol.DeviceFileProp;

import java.util.ArrayList;
import java.util.List;

public enum Cmd_Ls implements IDecoder {
    Instance;

    private String TAG = "Cmd_Ls";

    public static final String CMD = "ls -l";

    public List<DeviceFileProp> parseAll(String folder,String allText) {
        String separator = "\n";
        String[] dataAry = allText.split(separator);
        List<DeviceFileProp> deviceFilePropList = new ArrayList<>();

        // Only the exact string "/" counts as root; any other folder text, even an empty one, gets
        // the up-one-level entry.
        if(!"/".equals(folder)){
            DeviceFileProp lastFileProp = new DeviceFileProp();
            lastFileProp.setLocation(folder);
            lastFileProp.setName("返回上一级");
            deviceFilePropList.add(lastFileProp);
        }

        for (String line : dataAry) {
            DeviceFileProp  deviceFileProp = parseLine(line);
            deviceFileProp.setLocation(folder);
            if(!"".equals(deviceFileProp.getName())){
                deviceFilePropList.add(deviceFileProp);
            }
        }

        return deviceFilePropList;
    }

    private DeviceFileProp parseLine(String lineText) {

        // Splitting on single spaces and dropping blank pieces gives the whitespace-separated
        // tokens, so runs of padding spaces don't shift the column indexes.
        String[] strAry = lineText.split(" ");
        List<String> itemList = new ArrayList<>();
        for (String item : strAry) {
            if (item.trim().length() > 0) {
                itemList.add(item);
            }
        }
        DeviceFileProp deviceFileProp = new DeviceFileProp();
        // The name is the rest of the line after the time, spaces included; a link's
        // "name -> target" is split at the arrow.
        String[] columns = lineText.trim().split("\\s+", 8);
        String[] nameAndLink = columns[columns.length - 1].split(" -> ", 2);

        //典型数据：drwxrwxrwx    3 root     sdcard_rw        0 2022-02-07 10:34 Android
        //            0           1     2           3         4      5          6
        if (!lineText.endsWith("Permission denied") && itemList.size() > 4) {
            int index = 0;

            // Index 7 is the first name token, but the name itself comes from nameAndLink, so a
            // name with spaces stays whole; extra tokens past index 7 match no case except 9.
            for (String item : itemList) {
                switch (index) {
                    case 0:
                        deviceFileProp.setPermission(item);
                        break;
                    case 1:
                        deviceFileProp.setNumUnknow(item);
                        break;
                    case 2:
                        deviceFileProp.setOwer(item);
                        break;
                    case 3:
                        deviceFileProp.setUser(item);
                        break;
                    case 4:
                        deviceFileProp.setSize(item);
                        break;
                    case 5:
                        deviceFileProp.setData(item);
                        break;
                    case 6:
                        deviceFileProp.setTime(item);
                        break;
                    case 7:
                        deviceFileProp.setName(nameAndLink[0]);
                        break;
                    // For a symbolic link, a token after the name is the "->" arrow, and the link
                    // target follows it.
                    case 9:
                        if (nameAndLink.length > 1) {
                            deviceFileProp.setLinkName(nameAndLink[1]);
                        }
                        break;
                }
                index++;
            }
        }

        return deviceFileProp;
    }
}

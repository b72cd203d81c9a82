/*
 * Clipboard for Drive entries chosen for copy or cut: a list, a mode (GDRIVE_COPY or GDRIVE_CUT)
 * and a title, held in static fields that all callers share.
 */
package com.zensarix.manager.util;

import com.zensarix.manager.abstraction.GoogleDriveFileHolder;

import java.util.ArrayList;

public class GdriveClipboardUtil {
    public static int GDRIVE_COPY=1;
    public static int GDRIVE_CUT=2;
    private static ArrayList<GoogleDriveFileHolder> data;
    private static int mode;
    private static String title;


    public static ArrayList<GoogleDriveFileHolder> getData(){
        if(data==null){
            data=new ArrayList<>();
        }
        return data;
    }

    public static void setData(ArrayList<GoogleDriveFileHolder> iDatas){
        data=iDatas;
    }
    /**
     * Empties the current list in place and keeps the mode and title. If setData stored a caller's
     * list, that list is emptied too.
     */
    public static void clear(){
        if(data!=null)
        data.clear();

    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int iMode) {
        mode = iMode;
    }

    public static String getTitle() {
        return title;
    }

    public static void setTitle(String iTitle) {
        title = iTitle;
    }

}

/*
 * Process-wide clipboard for local file entries: a list, a mode (COPY_MODE or CUT_MODE) and a
 * title, all held in static fields that every caller shares until they are replaced or cleared.
 */
package com.zensarix.manager.util;

import com.zensarix.manager.abstraction.FileListInfo;

import java.util.ArrayList;

public class ClipboardUtil {
    public static int COPY_MODE=1;
    public static int CUT_MODE=2;
    private  static ArrayList<FileListInfo> datas;
    private static int mode;
    private static String title;


    /**
     * Creates an empty list on first use, so it never returns null; the caller gets the live list.
     */
    public static ArrayList<FileListInfo> getData(){
        if(datas==null){
            datas=new ArrayList<>();
        }
        return datas;
    }

    public static void setData(ArrayList<FileListInfo> iDatas){
        datas=iDatas;
    }
    public static void clear(){
        if(datas!=null)
            datas.clear();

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
    public static void setTitlePath(String path) {

    }
}

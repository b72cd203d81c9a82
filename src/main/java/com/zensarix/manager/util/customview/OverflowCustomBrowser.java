/*
 * Builds the overflow-menu views for several screens: a package list, a file browser, an archive
 * list, an FTP server panel, a path selector and the getGdriveBrowser account view. Each builder
 * inflates a fresh layout and attaches a click listener to each row it wires. Every row reports a
 * fixed integer code to the one OverflowListener. Each builder reads the option fields only while
 * it builds, and marks the current choices with the drawable_click image and an ascending or
 * descending arrow. Because of that, the setters must run before the get...View call they should
 * affect, while setListener can run any time before a click.
 */
package com.zensarix.manager.util.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarix.manager.R;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.listener.OverflowListener;

/**
 * One instance can serve every builder, because each call inflates a new view. Changing an option
 * afterwards never alters a view already returned; only the next build sees it.
 */
public class OverflowCustomBrowser {
    /**
     * Supplies the layout inflater and every drawable used to mark the selected rows.
     */
    private Activity activity;
    /**
     * Stays null until setListener is called, and clicks are dropped while it is null.
     */
    private OverflowListener mCallback;
    /**
     * Defaults to true, so getBrowserView keeps the new-file, new-folder and show-apk rows until
     * this is set false.
     */
    private boolean storageOption = true;
    /**
     * The meaning of the value depends on the builder. getPackageViwe reads 1 to 3 as a row to
     * mark, while getBrowserView and getGdriveBrowser read 0, 2, 3, 4 and 5 as sets of rows to
     * show or hide.
     */
    private int menuOption = 0;
    private boolean hideOption = false;
    private boolean saveOption = true;
    private boolean isServerStarted = false;
    private boolean apkOption = false;
    private boolean searchOption = false;
    private boolean isRecyclerBinOption = false;
    /**
     * getPackageViwe reads 4 or 5, and the other builders read 0 to 3. The default 0 therefore
     * marks the name row in the browser-style views but marks nothing in the package view.
     */
    private int sortOption = 0;
    /**
     * 1 shows the ascending arrow and any other value shows the descending one. The default 1
     * gives ascending.
     */
    private int orderOption = 1;
    private boolean favoriteOption = false;

    /**
     * Builds no views; callers set options and a listener, then ask for the view they need.
     */
    public OverflowCustomBrowser( Activity activity ) {
        this.activity = activity;
    }

    // view on packagename
    public View getPackageViwe() {
        // Inflating with a null parent returns a detached view, so the layout's root layout params
        // are not applied and placing the view is left to the caller.
        View packageView = activity.getLayoutInflater().inflate(R.layout.overflow_package, null);

        RelativeLayout layout_showall = (RelativeLayout) packageView.findViewById(R.id.layout_showall);
        RelativeLayout layout_showenabled = (RelativeLayout) packageView.findViewById(R.id.layout_showenabled);
        RelativeLayout layout_showdisalbed = (RelativeLayout) packageView.findViewById(R.id.layout_showdisalbed);
        LinearLayout layout_serverState = (LinearLayout) packageView.findViewById(R.id.layout_serverState);
        LinearLayout layout_sortsize = (LinearLayout) packageView.findViewById(R.id.layout_sortsize);

        // Codes 1 to 5 here also appear in getBrowserView on different rows (1 is new folder
        // there). A code alone does not tell which row was tapped without knowing which view was
        // built.
        layout_showall.setOnClickListener( clickListener(1) );
        layout_showenabled.setOnClickListener( clickListener(2) );
        layout_showdisalbed.setOnClickListener( clickListener(3) );
        layout_serverState.setOnClickListener( clickListener(4) );
        layout_sortsize.setOnClickListener( clickListener(5) );

        // Only values 1, 2 and 3 mark a row. With the default 0, or any other value, no
        // show-filter row gets the drawable_click marker.
        if ( menuOption == 1 ) ((ImageView) packageView.findViewById(R.id.image_showall_click)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
        else if ( menuOption == 2 ) ((ImageView) packageView.findViewById(R.id.image_showenabled_click)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
        else if ( menuOption == 3 ) ((ImageView) packageView.findViewById(R.id.image_showdisabled_click)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );

        // Example: with sortOption 5 and orderOption 2, image_sortsize gets the marker and
        // image_sortsize_orderby turns visible with the descending arrow. With sortOption 0
        // neither branch runs, so no sort marker appears.
        if ( sortOption == 4 ) {
            ((ImageView) packageView.findViewById(R.id.image_serverState)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) packageView.findViewById(R.id.image_sortname_orderby);
            img.setVisibility(View.VISIBLE);
            // The arrow view is only made visible for the selected sort row, so the other rows
            // keep the visibility the layout gives them.
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        } else if ( sortOption == 5 ) {
            ((ImageView) packageView.findViewById(R.id.image_sortsize)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) packageView.findViewById(R.id.image_sortsize_orderby);
            img.setVisibility(View.VISIBLE);
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        }

        return packageView;
    }

    // view on browser
    public View getBrowserView() {
        // This is the richest builder: it wires seventeen rows, then adjusts row visibility in a
        // fixed order that lets menuOption override the earlier checks.
        View browserView = activity.getLayoutInflater().inflate(R.layout.overflow_browser, null);

        RelativeLayout layout_newfolder = (RelativeLayout) browserView.findViewById(R.id.layout_newfolder);
        RelativeLayout layout_newfile = (RelativeLayout) browserView.findViewById(R.id.layout_newfile);
        RelativeLayout layout_share = (RelativeLayout) browserView.findViewById(R.id.layout_share);
        RelativeLayout layout_rename = (RelativeLayout) browserView.findViewById(R.id.layout_rename);
        RelativeLayout layout_showapk = (RelativeLayout) browserView.findViewById(R.id.layout_showapk);
        RelativeLayout layout_showhide = (RelativeLayout) browserView.findViewById(R.id.layout_showhide);
        RelativeLayout layout_hide = (RelativeLayout) browserView.findViewById(R.id.layout_hide);
        RelativeLayout layout_detail = (RelativeLayout) browserView.findViewById(R.id.layout_detail);
        RelativeLayout layout_favorite = (RelativeLayout) browserView.findViewById(R.id.layout_favorite);
        RelativeLayout layout_archive = (RelativeLayout) browserView.findViewById(R.id.layout_archive);
        RelativeLayout layout_openwith = (RelativeLayout) browserView.findViewById(R.id.layout_openwith);
        LinearLayout layout_sortdate = (LinearLayout) browserView.findViewById(R.id.layout_sortdate);
        LinearLayout layout_serverState = (LinearLayout) browserView.findViewById(R.id.layout_serverState);
        LinearLayout layout_sortsize = (LinearLayout) browserView.findViewById(R.id.layout_sortsize);
        LinearLayout layout_sorttype = (LinearLayout) browserView.findViewById(R.id.layout_sorttype);
        LinearLayout layout_gridLayout = (LinearLayout) browserView.findViewById(R.id.layout_gridLayout);
        LinearLayout layout_listLayout = (LinearLayout) browserView.findViewById(R.id.layout_listLayout);

        // Codes do not follow layout order: hide is 5, show-hide 6, show-apk 7 and open-with 18.
        // Codes 15 to 17 belong to other builders.
        layout_newfolder.setOnClickListener( clickListener(1) );
        layout_newfile.setOnClickListener( clickListener(2) );
        layout_share.setOnClickListener( clickListener(3) );
        layout_rename.setOnClickListener( clickListener(4) );
        layout_showhide.setOnClickListener( clickListener(6) );
        layout_showapk.setOnClickListener( clickListener(7) );
        layout_hide.setOnClickListener( clickListener(5) );
        layout_detail.setOnClickListener( clickListener(8) );
        layout_serverState.setOnClickListener( clickListener(9) );
        layout_sorttype.setOnClickListener( clickListener(12) );
        layout_sortsize.setOnClickListener( clickListener(11) );
        layout_sortdate.setOnClickListener( clickListener(10) );
        layout_favorite.setOnClickListener( clickListener(13) );
        layout_archive.setOnClickListener( clickListener(14) );
        layout_openwith.setOnClickListener( clickListener(18) );
        layout_gridLayout.setOnClickListener( clickListener(19) );
        layout_listLayout.setOnClickListener( clickListener(20) );

        // This check only ever sets VISIBLE. When favoriteOption is false, the row keeps whatever
        // visibility the layout declares, unless menuOption 3 shows it below.
        if ( favoriteOption ) layout_favorite.setVisibility(View.VISIBLE);
        // Search mode hides five rows. The menuOption block below can bring some back, such as
        // hide in mode 5.
        if ( searchOption ) {
            layout_newfile.setVisibility(View.GONE);
            layout_newfolder.setVisibility(View.GONE);
            layout_showapk.setVisibility(View.GONE);
            layout_hide.setVisibility(View.GONE);
            layout_showhide.setVisibility(View.GONE);
        }
        // This overlaps the search check on three rows. Hiding an already hidden row has no
        // further effect, so the two flags can be combined freely.
        if ( !storageOption ) {
            layout_newfile.setVisibility(View.GONE);
            layout_newfolder.setVisibility(View.GONE);
            layout_showapk.setVisibility(View.GONE);
        }
        // This only replaces the marker image when the flag is true. When false, the layout's
        // default image stays, because nothing resets it on a freshly inflated view.
        if ( hideOption) {
            ((ImageView) browserView.findViewById(R.id.image_hide_click)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
        }
        if ( apkOption ) {
            ((ImageView) browserView.findViewById(R.id.image_show_click)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
        }
        // Reads the static MainActivity.layoutOption at build time: 1 marks grid, and any other
        // value marks list. Exactly one of the two is always marked.
        if ( MainActivity.layoutOption == 1 ) {
            ((ImageView) browserView.findViewById(R.id.image_gridLayout)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
        } else ((ImageView) browserView.findViewById(R.id.image_listLayout)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );

        // Going by the ids, 0 marks name, 1 size, 2 date and 3 type. A value outside 0 to 3, such
        // as the package view's 4 or 5, marks no sort row here.
        if ( sortOption == 0 ) {
            ((ImageView) browserView.findViewById(R.id.image_serverState)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) browserView.findViewById(R.id.image_sortname_orderby);
            img.setVisibility(View.VISIBLE);
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        } else if ( sortOption == 2 ) {
            ((ImageView) browserView.findViewById(R.id.image_sortdate)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) browserView.findViewById(R.id.image_sortdate_orderby);
            img.setVisibility(View.VISIBLE);
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        } else if ( sortOption == 1 ) {
            ((ImageView) browserView.findViewById(R.id.image_sortsize)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) browserView.findViewById(R.id.image_sortsize_orderby);
            img.setVisibility(View.VISIBLE);
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        } else if ( sortOption == 3 ) {
            ((ImageView) browserView.findViewById(R.id.image_sorttype)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) browserView.findViewById(R.id.image_sorttype_orderby);
            img.setVisibility(View.VISIBLE);
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        }

        // This block runs last, so it overrides the earlier checks. Example: with searchOption
        // true and menuOption 5, layout_hide is hidden by the search check, then made visible
        // again here.
        if ( menuOption == 2 ) {
            layout_rename.setVisibility(View.GONE);
            layout_openwith.setVisibility(View.GONE);
            // In mode 2, share is brought back only while searching. Otherwise it keeps the
            // layout's own visibility.
            if ( searchOption ) layout_share.setVisibility(View.VISIBLE);
        } else if ( menuOption == 5 ) {
            layout_share.setVisibility(View.GONE);
            layout_rename.setVisibility(View.GONE);
            // Mode 5 forces archive and hide visible, whatever searchOption did above.
            layout_archive.setVisibility(View.VISIBLE);
            layout_hide.setVisibility(View.VISIBLE);
            layout_openwith.setVisibility(View.GONE);
        } else if ( menuOption == 4 ) {
            layout_share.setVisibility(View.GONE);
            layout_rename.setVisibility(View.GONE);
            layout_openwith.setVisibility(View.GONE);
        } else if ( menuOption == 3 ) {
            layout_share.setVisibility(View.GONE);
            // Mode 3 shows favorite even when favoriteOption is false, and brings rename back only
            // while searching.
            layout_favorite.setVisibility(View.VISIBLE);
            layout_openwith.setVisibility(View.GONE);
            if ( searchOption ) layout_rename.setVisibility(View.VISIBLE);
        } else if ( menuOption == 0 ) {
            layout_openwith.setVisibility(View.GONE);
            layout_share.setVisibility(View.GONE);
            layout_rename.setVisibility(View.GONE);
            layout_hide.setVisibility(View.GONE);
            layout_archive.setVisibility(View.GONE);
        }

        return browserView;
    }

    // view on archive
    public View getArchiveView() {
        // Reads only the sort, order and layout state. menuOption, searchOption, storageOption and
        // the hide and apk flags play no part in this view.
        View archiveView = activity.getLayoutInflater().inflate(R.layout.overflow_archive, null);

        RelativeLayout layout_startServer = (RelativeLayout) archiveView.findViewById(R.id.layout_startServer);
        LinearLayout layout_sortdate = (LinearLayout) archiveView.findViewById(R.id.layout_sortdate);
        LinearLayout layout_serverState = (LinearLayout) archiveView.findViewById(R.id.layout_serverState);
        LinearLayout layout_sortsize = (LinearLayout) archiveView.findViewById(R.id.layout_sortsize);
        LinearLayout layout_sorttype = (LinearLayout) archiveView.findViewById(R.id.layout_sorttype);
        LinearLayout layout_gridLayout = (LinearLayout) archiveView.findViewById(R.id.layout_gridLayout);
        LinearLayout layout_listLayout = (LinearLayout) archiveView.findViewById(R.id.layout_listLayout);

        layout_serverState.setOnClickListener( clickListener(9) );
        layout_sorttype.setOnClickListener( clickListener(12) );
        layout_sortsize.setOnClickListener( clickListener(11) );
        layout_sortdate.setOnClickListener( clickListener(10) );
        // Code 15 is bound only in this view. Codes 9 to 12, 19 and 20 match the rows with the
        // same ids in the other browser-style views.
        layout_startServer.setOnClickListener( clickListener(15) );
        layout_gridLayout.setOnClickListener( clickListener(19) );
        layout_listLayout.setOnClickListener( clickListener(20) );

        if ( MainActivity.layoutOption == 1 ) {
            ((ImageView) archiveView.findViewById(R.id.image_gridLayout)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
        } else ((ImageView) archiveView.findViewById(R.id.image_listLayout)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );

        // Uses the same 0 to 3 sort mapping and asc/desc rule as getBrowserView.
        if ( sortOption == 0 ) {
            ((ImageView) archiveView.findViewById(R.id.image_serverState)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) archiveView.findViewById(R.id.image_sortname_orderby);
            img.setVisibility(View.VISIBLE);
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        } else if ( sortOption == 2 ) {
            ((ImageView) archiveView.findViewById(R.id.image_sortdate)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) archiveView.findViewById(R.id.image_sortdate_orderby);
            img.setVisibility(View.VISIBLE);
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        } else if ( sortOption == 1 ) {
            ((ImageView) archiveView.findViewById(R.id.image_sortsize)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) archiveView.findViewById(R.id.image_sortsize_orderby);
            img.setVisibility(View.VISIBLE);
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        } else if ( sortOption == 3 ) {
            ((ImageView) archiveView.findViewById(R.id.image_sorttype)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) archiveView.findViewById(R.id.image_sorttype_orderby);
            img.setVisibility(View.VISIBLE);
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        }

        return archiveView;
    }

    // view on FTP
    public View getFtpView() {
        // Only two rows are wired here, with codes 16 and 17, which no other builder uses.
        View ftpView = activity.getLayoutInflater().inflate(R.layout.overflow_ftpserver, null);

        LinearLayout layout_serverState = (LinearLayout) ftpView.findViewById(R.id.layout_serverState);
        LinearLayout layout_saveInfo = (LinearLayout) ftpView.findViewById(R.id.layout_saveInfo);

        layout_serverState.setOnClickListener( clickListener(16) );
        layout_saveInfo.setOnClickListener( clickListener(17) );

        // When true, the row gets the marker and its text becomes ftpCloseServer. When false, the
        // layout's own text stays. Since every call inflates anew, a changed setServerStarted
        // value shows on the next build.
        if ( isServerStarted ) {
            ((ImageView) ftpView.findViewById(R.id.image_serverState)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ((TextView) ftpView.findViewById(R.id.textView_serverState)).setText( R.string.ftpCloseServer );
        }
        // saveOption starts as true, so the save row is marked until setSaveOption(false) is
        // called before building.
        if ( saveOption ) {
            ((ImageView) ftpView.findViewById(R.id.image_saveInfo)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
        }
        return ftpView;
    }

    public View getPathSelectorView() {
        // Offers a subset of the browser rows and changes no row visibility, so every row appears
        // as the layout declares it.
        View browserView = activity.getLayoutInflater().inflate(R.layout.overflow_path, null);

        RelativeLayout layout_newfolder = (RelativeLayout) browserView.findViewById(R.id.layout_newfolder);
        RelativeLayout layout_newfile = (RelativeLayout) browserView.findViewById(R.id.layout_newfile);
        RelativeLayout layout_showhide = (RelativeLayout) browserView.findViewById(R.id.layout_showhide);
        LinearLayout layout_sortdate = (LinearLayout) browserView.findViewById(R.id.layout_sortdate);
        LinearLayout layout_serverState = (LinearLayout) browserView.findViewById(R.id.layout_serverState);
        LinearLayout layout_sortsize = (LinearLayout) browserView.findViewById(R.id.layout_sortsize);
        LinearLayout layout_sorttype = (LinearLayout) browserView.findViewById(R.id.layout_sorttype);
        LinearLayout layout_gridLayout = (LinearLayout) browserView.findViewById(R.id.layout_gridLayout);
        LinearLayout layout_listLayout = (LinearLayout) browserView.findViewById(R.id.layout_listLayout);

        // These rows use the same codes as the rows with the same ids in getBrowserView, so one
        // code mapping covers both views.
        layout_newfolder.setOnClickListener( clickListener(1) );
        layout_newfile.setOnClickListener( clickListener(2) );
        layout_showhide.setOnClickListener( clickListener(6) );
        layout_serverState.setOnClickListener( clickListener(9) );
        layout_sorttype.setOnClickListener( clickListener(12) );
        layout_sortsize.setOnClickListener( clickListener(11) );
        layout_sortdate.setOnClickListener( clickListener(10) );
        layout_gridLayout.setOnClickListener( clickListener(19) );
        layout_listLayout.setOnClickListener( clickListener(20) );

        if ( MainActivity.layoutOption == 1 ) {
            ((ImageView) browserView.findViewById(R.id.image_gridLayout)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
        } else ((ImageView) browserView.findViewById(R.id.image_listLayout)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );

        // Same marker rule as in getBrowserView: true replaces the image, and false leaves the
        // layout's default.
        if ( hideOption) {
            ((ImageView) browserView.findViewById(R.id.image_hide_click)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
        }
        if ( apkOption ) {
            ((ImageView) browserView.findViewById(R.id.image_show_click)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
        }

        // Same 0 to 3 sort mapping as getBrowserView, with no marker for values outside it.
        if ( sortOption == 0 ) {
            ((ImageView) browserView.findViewById(R.id.image_serverState)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) browserView.findViewById(R.id.image_sortname_orderby);
            img.setVisibility(View.VISIBLE);
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        } else if ( sortOption == 2 ) {
            ((ImageView) browserView.findViewById(R.id.image_sortdate)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) browserView.findViewById(R.id.image_sortdate_orderby);
            img.setVisibility(View.VISIBLE);
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        } else if ( sortOption == 1 ) {
            ((ImageView) browserView.findViewById(R.id.image_sortsize)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) browserView.findViewById(R.id.image_sortsize_orderby);
            img.setVisibility(View.VISIBLE);
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        } else if ( sortOption == 3 ) {
            ((ImageView) browserView.findViewById(R.id.image_sorttype)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) browserView.findViewById(R.id.image_sorttype_orderby);
            img.setVisibility(View.VISIBLE);
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        }

        return browserView;
    }



    // value on gdrive View
    public View getGdriveBrowser( Context context, Drawable imageProfile, String display_name, String email ) {
        // Fills an account header from the arguments, then wires the file rows, the logout button
        // and the recycle row, and finally lets menuOption hide the rename row.
        View gdriveBroseView = activity.getLayoutInflater().inflate(R.layout.overflow_gdrive, null);

        RelativeLayout layout_newfolder = (RelativeLayout) gdriveBroseView.findViewById(R.id.layout_newfolder);
        RelativeLayout layout_newfile = (RelativeLayout) gdriveBroseView.findViewById(R.id.layout_newfile);
        RelativeLayout layout_rename = (RelativeLayout) gdriveBroseView.findViewById(R.id.layout_rename);
        RelativeLayout layout_detail = (RelativeLayout) gdriveBroseView.findViewById(R.id.layout_detail);
        RelativeLayout layout_recycle = (RelativeLayout) gdriveBroseView.findViewById(R.id.layout_recycle);
        LinearLayout layout_sortdate = (LinearLayout) gdriveBroseView.findViewById(R.id.layout_sortdate);
        LinearLayout layout_serverState = (LinearLayout) gdriveBroseView.findViewById(R.id.layout_serverState);
        LinearLayout layout_sortsize = (LinearLayout) gdriveBroseView.findViewById(R.id.layout_sortsize);
        LinearLayout layout_sorttype = (LinearLayout) gdriveBroseView.findViewById(R.id.layout_sorttype);
        LinearLayout layout_gridLayout = (LinearLayout) gdriveBroseView.findViewById(R.id.layout_gridLayout);
        LinearLayout layout_listLayout = (LinearLayout) gdriveBroseView.findViewById(R.id.layout_listLayout);

        TextView textView_userName = (TextView) gdriveBroseView.findViewById(R.id.textView_userName);
        TextView textView_userEmail = (TextView) gdriveBroseView.findViewById(R.id.textView_userEmail);
        Button btn_logout = (Button) gdriveBroseView.findViewById(R.id.btn_logout);

        // A null profile drawable leaves the layout's image in place. A null name or email hides
        // its text view instead of showing an empty line.
        if ( imageProfile != null ) ((CircularImageView) gdriveBroseView.findViewById(R.id.imageView_userProfile)).setImageDrawable( imageProfile );
        if ( display_name != null ) textView_userName.setText( display_name );
        else textView_userName.setVisibility(View.GONE);
        if ( email != null ) textView_userEmail.setText( email );
        else textView_userEmail.setVisibility(View.GONE);

        // In recycler-bin mode, the new-folder and new-file rows are hidden and never get a
        // listener. Otherwise they report 1 and 2, like in getBrowserView.
        if ( isRecyclerBinOption ) {
            layout_newfolder.setVisibility(View.GONE);
            layout_newfile.setVisibility(View.GONE);
        } else {
            layout_newfolder.setOnClickListener( clickListener(1) );
            layout_newfile.setOnClickListener( clickListener(2) );
        }

        layout_rename.setOnClickListener( clickListener(4) );
        layout_detail.setOnClickListener( clickListener(8) );
        layout_serverState.setOnClickListener( clickListener(9) );
        layout_sorttype.setOnClickListener( clickListener(12) );
        layout_sortsize.setOnClickListener( clickListener(11) );
        layout_sortdate.setOnClickListener( clickListener(10) );
        layout_gridLayout.setOnClickListener( clickListener(19) );
        layout_listLayout.setOnClickListener( clickListener(20) );

        // Codes 21 (logout) and 22 (recycle) are bound only in this view.
        btn_logout.setOnClickListener( clickListener(21) );
        layout_recycle.setOnClickListener( clickListener(22) );

        if ( MainActivity.layoutOption == 1 ) {
            ((ImageView) gdriveBroseView.findViewById(R.id.image_gridLayout)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
        } else ((ImageView) gdriveBroseView.findViewById(R.id.image_listLayout)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );

        if ( sortOption == 0 ) {
            ((ImageView) gdriveBroseView.findViewById(R.id.image_serverState)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) gdriveBroseView.findViewById(R.id.image_sortname_orderby);
            img.setVisibility(View.VISIBLE);
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        } else if ( sortOption == 2 ) {
            ((ImageView) gdriveBroseView.findViewById(R.id.image_sortdate)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) gdriveBroseView.findViewById(R.id.image_sortdate_orderby);
            img.setVisibility(View.VISIBLE);
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        } else if ( sortOption == 1 ) {
            ((ImageView) gdriveBroseView.findViewById(R.id.image_sortsize)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) gdriveBroseView.findViewById(R.id.image_sortsize_orderby);
            img.setVisibility(View.VISIBLE);
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        } else if ( sortOption == 3 ) {
            ((ImageView) gdriveBroseView.findViewById(R.id.image_sorttype)).setImageDrawable( activity.getDrawable(R.drawable.drawable_click) );
            ImageView img = (ImageView) gdriveBroseView.findViewById(R.id.image_sorttype_orderby);
            img.setVisibility(View.VISIBLE);
            if ( orderOption == 1 ) img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_asc_24dp) );
            else img.setImageDrawable( activity.getDrawable(R.drawable.ic_orderby_desc_24dp) );
        }

        // Rename is hidden for modes 0, 2, 4 and 5. Mode 3, mode 1 and any other value leave it
        // visible. Example: with menuOption 3, the rename row stays and still reports code 4.
        if ( menuOption == 2 ) {
            layout_rename.setVisibility(View.GONE);
        } else if ( menuOption == 5 ) {
            layout_rename.setVisibility(View.GONE);
        } else if ( menuOption == 4 ) {
            layout_rename.setVisibility(View.GONE);
        } else if ( menuOption == 3 ) {
        } else if ( menuOption == 0 ) {
            layout_rename.setVisibility(View.GONE);
        }

        return gdriveBroseView;
    }










    /**
     * Replaces any earlier listener. Passing null makes every later click do nothing, because each
     * listener checks mCallback only when clicked.
     */
    public void setListener( OverflowListener listener ) {
        mCallback = listener;
    }

    /**
     * Each call returns a new listener that keeps its own copy of i, so rows wired in the same
     * build never share a code by accident. Being public, it can also bind other views to these
     * codes.
     */
    public View.OnClickListener clickListener( final int i ) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mCallback is read at click time, not at build time, so views built before
                // setListener still deliver clicks once a listener is set.
                if ( mCallback != null ) mCallback.onClick( i );
            }
        };
    }

    /**
     * Read by getPackageViwe, getBrowserView and getGdriveBrowser, each with its own value
     * meanings. An unrecognised value simply matches no branch.
     */
    public void setMenuOption( int option ) {
        this.menuOption = option;
    }

    /**
     * Read by getBrowserView and getPathSelectorView to decide whether the hide row shows the
     * marker.
     */
    public void setHideOption( boolean mode ) {
        this.hideOption = mode;
    }

    /**
     * Read by getBrowserView and getPathSelectorView to decide whether the show-apk row shows the
     * marker.
     */
    public void setApkOption( boolean mode ) {
        this.apkOption = mode;
    }

    /**
     * Use 0 to 3 for the browser-style views and 4 or 5 for getPackageViwe. Any other value marks
     * no sort row anywhere.
     */
    public void setSortOption( int value ) {
        this.sortOption = value;
    }

    /**
     * Only the value 1 means ascending. Every other int, including 0 and negatives, shows the
     * descending arrow.
     */
    public void setOrderOption( int value ) {
        this.orderOption = value;
    }

    /**
     * Read only by getBrowserView. false hides the new-file, new-folder and show-apk rows.
     */
    public void setStorageOption( boolean on ) {
        this.storageOption = on;
    }

    /**
     * Read only by getBrowserView. true hides five rows before menuOption adjusts them.
     */
    public void setSearchOption( boolean on ) {
        this.searchOption = on;
    }

    /**
     * Read only by getBrowserView. true can only show the favorite row, never hide it.
     */
    public void setFavoriteOption( boolean on ) {
        this.favoriteOption = on;
    }

    /**
     * Read only by getFtpView, to mark the save row.
     */
    public void setSaveOption( boolean on ) {
        this.saveOption = on;
    }

    /**
     * Read only by getFtpView, to mark the server row and change its text.
     */
    public void setServerStarted( boolean on ) {
        this.isServerStarted = on;
    }

    /**
     * Read only by getGdriveBrowser. It must be set before building, because it decides whether
     * the new-folder and new-file rows get listeners at all.
     */
    public void setRecyclerBinOption( boolean on ) {
        this.isRecyclerBinOption = on;
    }
}

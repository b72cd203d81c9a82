/*
 * Shows an app's requested permissions sorted into groups inside an expandable list. A checkbox
 * switches between raw permission names and readable request texts. newInstance stores the
 * newline-separated permission text in the arguments, onCreate copies it into permissions, and
 * onCreateView runs getPermissionGroup to fill mArray before choosing between the list and an
 * empty-state layout. getPermissionGroup calls initGroup to append one PermissionInfo per group,
 * routes each line into a group through addList, then removes groups left empty. These methods
 * share mArray and rawCheck, so rawCheck must be found and mArray reset before each
 * getPermissionGroup call.
 */
package com.zensarix.manager.fragment.packageinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.PermissionInfo;
import com.zensarix.manager.adapter.ExpandableRecyclerView.ExpandableParentAdapter;

import java.util.ArrayList;

/**
 * getPermissionGroup splits permissions, so the fragment needs the arguments that newInstance
 * sets; without them permissions stays null.
 */
public class PermissionsInfoFragment extends Fragment {
    // the fragment initialization parameter
    private static final String ARG_PARAM1 = "param1";
    /**
     * Raw permission text with one permission per line; blank lines are skipped when grouping.
     */
    private String permissions;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Groups handed to the adapter, each a PermissionInfo holding a group name and its entries;
     * after getPermissionGroup, only groups with at least one entry remain.
     */
    private ArrayList<PermissionInfo> mArray;
    /**
     * Selects the display mode: checked gives raw group names with unchanged lines as entries, and
     * unchecked gives readable group names with request texts. Both initGroup and
     * getPermissionGroup read it, so one rebuild uses a single mode throughout.
     */
    private CheckBox rawCheck;

    /**
     * Create Fragment with permissions parameter
     *
     * @param permissions the Permissions String contains all permissions
     * @return A new instance of fragment PermissionsInfoFragment.
     */
    public static PermissionsInfoFragment newInstance(String permissions) {
        // Packs the permission text under ARG_PARAM1 in the fragment arguments, where onCreate
        // reads it back, including when the fragment is recreated.
        PermissionsInfoFragment fragment = new PermissionsInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, permissions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            permissions = getArguments().getString(ARG_PARAM1);
        }
        // Created here, and rebuilt by onCreateView and the click listener, because
        // getPermissionGroup only appends.
        mArray = new ArrayList<PermissionInfo>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_permissions, container, false);
        // Must be assigned before getPermissionGroup, because initGroup and the grouping loop both
        // read its checked state.
        rawCheck = (CheckBox)view.findViewById(R.id.rawCheck);
        // A fresh list, so a recreated view does not append a second set of groups to the ones
        // left from an earlier onCreateView.
        mArray = new ArrayList<PermissionInfo>();
        getPermissionGroup();
        // Empty only when no non-blank line was placed into a group; the list container is then
        // hidden, the no-permission layout is shown, and rawCheck gets no click listener in this
        // branch.
        if(mArray.isEmpty()){
            NestedScrollView view1 = (NestedScrollView)view.findViewById(R.id.havepermission);
            RelativeLayout view2 = view.findViewById(R.id.nopermission);
            view1.setVisibility(View.GONE);
            view2.setVisibility(View.VISIBLE);

        } else{
            mRecyclerView = (RecyclerView)view.findViewById(R.id.parent_recycler);

            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(getContext());
            mRecyclerView.setLayoutManager(mLayoutManager);

            // The click listener later points mArray at a new list, so it passes that list to this
            // same adapter through setData.
            ExpandableParentAdapter adapter = new ExpandableParentAdapter(getContext(), mArray);

            mRecyclerView.setAdapter(adapter);
            rawCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling rebuilds every group from scratch in the new mode; reusing the old
                    // list would let initGroup append a second set of ten groups.
                    mArray = new ArrayList<PermissionInfo>();
                    getPermissionGroup();
                    adapter.setData(mArray);

                }
            });
        }


        return view;
    }

    /**
     * Initialize Permissions Array
     */
    private void initGroup(){
        // Appends ten empty groups to mArray: nine named from the raw or readable string set
        // according to rawCheck, plus the non-group bucket. addList finds groups by equals, so
        // these names must match exactly the names getPermissionGroup passes in the same mode.
        ArrayList<String> GroupList = new ArrayList<String>();
        if(rawCheck.isChecked()){
            GroupList.add(getStringRes(R.string.rawPermissionCalendar));
            GroupList.add(getStringRes(R.string.rawPermissionCamera));
            GroupList.add(getStringRes(R.string.rawPermissionContacts));
            GroupList.add(getStringRes(R.string.rawPermissionLocation));
            GroupList.add(getStringRes(R.string.rawPermissionMicrophone));
            GroupList.add(getStringRes(R.string.rawPermissionPhone));
            GroupList.add(getStringRes(R.string.rawPermissionSensors));
            GroupList.add(getStringRes(R.string.rawPermissionSms));
            GroupList.add(getStringRes(R.string.rawPermissionStorage));

        }
        else{
            GroupList.add(getStringRes(R.string.permissionCalendar));
            GroupList.add(getStringRes(R.string.permissionCamera));
            GroupList.add(getStringRes(R.string.permissionContacts));
            GroupList.add(getStringRes(R.string.permissionLocation));
            GroupList.add(getStringRes(R.string.permissionMicrophone));
            GroupList.add(getStringRes(R.string.permissionPhone));
            GroupList.add(getStringRes(R.string.permissionSensors));
            GroupList.add(getStringRes(R.string.permissionSms));
            GroupList.add(getStringRes(R.string.permissionStorage));
        }
        // Added in both modes, so a line that matches no known group still has a group to land in.
        GroupList.add(getStringRes(R.string.nongrouppermission));
        for(int i = 0; i < GroupList.size(); i++){
            PermissionInfo getpermissionInfo = new PermissionInfo();
            getpermissionInfo.setGroupName(GroupList.get(i));
            mArray.add(getpermissionInfo);
        }
    }

    /**
     * Resolves through the hosting activity, so it works only while the fragment is attached;
     * every group name and request text is fetched this way.
     */
    private String getStringRes(int id){
        return getActivity().getString(id);
    }

    /**
     * Adds the text to the first group whose name equals groupName and stops there; if no group
     * has that name, the text is dropped without error. Example: right after initGroup, the camera
     * group name matches index 1 and the text is appended to that group.
     */
    private void addList(String groupName, String permissionText){
        for(int i = 0; i < mArray.size(); i++){
            if(mArray.get(i).getGroupName().equals(groupName)){
                mArray.get(i).addList(permissionText);
                break;
            }
        }
    }

    /**
     * Fills group contents from permissions by appending to mArray, so callers reset mArray first.
     * The checks below form one else-if chain using contains, so each line goes only into the
     * first group it matches; a line naming both a calendar and a camera permission lands only
     * under calendar.
     */
    private void getPermissionGroup(){
        String permissionGroup;

        // Java's split drops trailing empty strings, so a final newline adds no element; blank
        // lines in the middle are skipped below.
        String[] permissionLines = this.permissions.split("\n");
        initGroup();
        for(int i = 0; i < permissionLines.length; i++){
            permissionGroup = permissionLines[i];
            if (permissionGroup.isEmpty()){
                continue;
            }
            // Raw mode stores the unchanged line as the entry; the readable branch below stores a
            // request text instead.
            if(rawCheck.isChecked()){
                //calendar
                if(permissionGroup.contains("android.permission.READ_CALENDAR") || permissionGroup.contains("android.permission.WRITE_CALENDAR")){
                    addList(getStringRes(R.string.rawPermissionCalendar), permissionGroup);
                }
                // camera
                else if(permissionGroup.contains("android.permission.CAMERA")){
                    addList(getStringRes(R.string.rawPermissionCamera), permissionGroup);
                }
                //contacts
                else if(permissionGroup.contains("android.permission.READ_CONTACTS") || permissionGroup.contains("android.permission.WRITE_CONTACTS") || permissionGroup.contains("android.permission.GET_ACCOUNTS")){
                    addList(getStringRes(R.string.rawPermissionContacts), permissionGroup);
                }
                //location
                else if(permissionGroup.contains("android.permission.ACCESS_FINE_LOCATION") || permissionGroup.contains("android.permission.ACCESS_COARSE_LOCATION")){
                    addList(getStringRes(R.string.rawPermissionLocation), permissionGroup);
                }
                //Microphone
                else if(permissionGroup.contains("android.permission.RECORD_AUDIO")){
                    addList(getStringRes(R.string.rawPermissionMicrophone), permissionGroup);
                }
                else if(permissionGroup.contains("android.permission.READ_PHONE_STATE") || permissionGroup.contains("android.permission.CALL_PHONE") || permissionGroup.contains("android.permission.READ_CALL_LOG") || permissionGroup.contains("android.permission.WRITE_CALL_LOG") || permissionGroup.contains("android.permission.ADD_VOICEMAIL") || permissionGroup.contains("android.permission.USE_SIP") || permissionGroup.contains("android.permission.PROCESS_OUTGOING_CALLS")){
                    addList(getStringRes(R.string.rawPermissionPhone), permissionGroup);
                }
                else if(permissionGroup.contains("android.permission.BODY_SENSORS")){
                    addList(getStringRes(R.string.rawPermissionSensors), permissionGroup);
                }
                //SMS
                else if(permissionGroup.contains("android.permission.SEND_SMS") || permissionGroup.contains("android.permission.RECEIVE_SMS") || permissionGroup.contains("android.permission.READ_SMS") || permissionGroup.contains("android.permission.RECEIVE_WAP_PUSH") || permissionGroup.contains("android.permission.RECEIVE_MMS")){
                    addList(getStringRes(R.string.rawPermissionSms), permissionGroup);
                }
                // Storage
                else if(permissionGroup.contains("android.permission.READ_EXTERNAL_STORAGE") || permissionGroup.contains("WRITE_EXTERNAL_STORAGE")){
                    addList(getStringRes(R.string.rawPermissionStorage), permissionGroup);
                }
                // Non Group
                else{
                    addList(getStringRes(R.string.nongrouppermission), permissionGroup);
                }
            } else{
                //calendar
                if(permissionGroup.contains("android.permission.READ_CALENDAR") || permissionGroup.contains("android.permission.WRITE_CALENDAR")){
                    // Picked by exact match after a contains test: only a line equal to
                    // READ_CALENDAR gets the read text, and every other line reaching this branch,
                    // such as WRITE_CALENDAR, gets the write text.
                    String requestText = permissionGroup.equals("android.permission.READ_CALENDAR") ? getStringRes(R.string.reqReadCalendar) : getStringRes(R.string.reqWriteCalendar);
                    addList(getStringRes(R.string.permissionCalendar), requestText);
                }
                // camera
                else if(permissionGroup.contains("android.permission.CAMERA")){
                    String requestText = getStringRes(R.string.reqCamera);
                    addList(getStringRes(R.string.permissionCamera), requestText);
                }
                //contacts
                else if(permissionGroup.contains("android.permission.READ_CONTACTS") || permissionGroup.contains("android.permission.WRITE_CONTACTS") || permissionGroup.contains("android.permission.GET_ACCOUNTS")){
                    // Nested choice: exactly READ_CONTACTS gives reqReadContact, exactly
                    // WRITE_CONTACTS gives reqWriteContact, and any other matching line, such as
                    // GET_ACCOUNTS, gives reqGetAccount.
                    String requestText = permissionGroup.equals("android.permission.READ_CONTACTS") ? getStringRes(R.string.reqReadContact) : (permissionGroup.equals("android.permission.WRITE_CONTACTS") ? getStringRes(R.string.reqWriteContact) : getStringRes(R.string.reqGetAccount));
                    addList(getStringRes(R.string.permissionContacts), requestText);
                }
                //location
                else if(permissionGroup.contains("android.permission.ACCESS_FINE_LOCATION") || permissionGroup.contains("android.permission.ACCESS_COARSE_LOCATION")){
                    String requestText = permissionGroup.equals("android.permission.ACCESS_FINE_LOCATION") ? getStringRes(R.string.reqFineLocation) : getStringRes(R.string.reqCoarseLoction);
                    addList(getStringRes(R.string.permissionLocation), requestText);
                }
                //Microphone
                else if(permissionGroup.contains("android.permission.RECORD_AUDIO")){
                    String requestText = getStringRes(R.string.reqRecordAudio);
                    addList(getStringRes(R.string.permissionMicrophone), requestText);
                }
                else if(permissionGroup.contains("android.permission.READ_PHONE_STATE") || permissionGroup.contains("android.permission.CALL_PHONE") || permissionGroup.contains("android.permission.READ_CALL_LOG") || permissionGroup.contains("android.permission.WRITE_CALL_LOG") || permissionGroup.contains("android.permission.ADD_VOICEMAIL") || permissionGroup.contains("android.permission.USE_SIP") || permissionGroup.contains("android.permission.PROCESS_OUTGOING_CALLS")){
                    // Starts as the raw line, so a matching line that equals none of the cases
                    // below is still listed as it stands.
                    String requestText = permissionGroup;
                    switch(permissionGroup){
                        case "android.permission.READ_PHONE_STATE":
                            requestText = getStringRes(R.string.reqReadPhoneState);
                            break;
                        case "android.permission.CALL_PHONE":
                            requestText = getStringRes(R.string.reqCallPhone);
                            break;
                        case "android.permission.READ_CALL_LOG":
                            requestText = getStringRes(R.string.reqReadCallLog);
                            break;
                        case "android.permission.WRITE_CALL_LOG":
                            requestText = getStringRes(R.string.reqWriteCallLog);
                            break;
                        case "android.permission.ADD_VOICEMAIL":
                            requestText = getStringRes(R.string.reqVoiceEmail);
                            break;
                        case "android.permission.USE_SIP":
                            requestText = getStringRes(R.string.reqUseSip);
                            break;
                        case "android.permission.PROCESS_OUTGOING_CALLS":
                            requestText = getStringRes(R.string.reqOutgoingCall);
                            break;
                    }
                    addList(getStringRes(R.string.permissionPhone), requestText);
                }
                else if(permissionGroup.contains("android.permission.BODY_SENSORS")){
                    String requestText = getStringRes(R.string.reqBodySensor);
                    addList(getStringRes(R.string.permissionSensors), requestText);
                }
                //SMS
                else if(permissionGroup.contains("android.permission.SEND_SMS") || permissionGroup.contains("android.permission.RECEIVE_SMS") || permissionGroup.contains("android.permission.READ_SMS") || permissionGroup.contains("android.permission.RECEIVE_WAP_PUSH") || permissionGroup.contains("android.permission.RECEIVE_MMS")){
                    // Overwrites permissionGroup itself with the request text; a line equal to
                    // none of these cases keeps its raw text as the entry.
                    switch(permissionGroup){
                        case "android.permission.READ_SMS":
                            permissionGroup = getStringRes(R.string.reqReadSms);
                            break;
                        case "android.permission.RECEIVE_SMS":
                            permissionGroup = getStringRes(R.string.reqReceiveSms);
                            break;
                        case "android.permission.RECEIVE_MMS":
                            permissionGroup = getStringRes(R.string.reqReceiveMms);
                            break;
                        case "android.permission.SEND_SMS":
                            permissionGroup = getStringRes(R.string.reqSendSms);
                            break;
                        case "android.permission.RECEIVE_WAP_PUSH":
                            permissionGroup = getStringRes(R.string.reqWapPush);
                            break;

                    }
                    addList(getStringRes(R.string.permissionSms), permissionGroup);
                }
                // Storage
                else if(permissionGroup.contains("android.permission.READ_EXTERNAL_STORAGE") || permissionGroup.contains("WRITE_EXTERNAL_STORAGE")){
                    // Only a line exactly equal to READ_EXTERNAL_STORAGE gets the read text;
                    // anything else reaching here gets the write text.
                    String requestText = permissionGroup.equals("android.permission.READ_EXTERNAL_STORAGE") ? getStringRes(R.string.reqReadStorage) : getStringRes(R.string.reqWriteStorage);
                    addList(getStringRes(R.string.permissionStorage), requestText);
                }
                // Non Group
                else{
                    // Ungrouped lines keep their raw text in readable mode too, because no request
                    // text exists for them.
                    addList(getStringRes(R.string.nongrouppermission), permissionGroup);
                }
            }
        }
        // drop groups that received no permissions
        for(int i = mArray.size(); i > 0; i--){
            // Walking backward means removing index i-1 shifts only elements already checked.
            // Example: with [Calendar empty, Camera with one entry], i=2 keeps Camera, then i=1
            // removes Calendar, leaving [Camera].
            if(mArray.get(i-1).getPermissionList().isEmpty()){
                mArray.remove(i-1);
            }
        }
    }
}

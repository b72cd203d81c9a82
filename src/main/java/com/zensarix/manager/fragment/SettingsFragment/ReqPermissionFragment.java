package com.zensarix.manager.fragment.SettingsFragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.zensarix.manager.R;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.fragment.menuFragments.HomeFragment;

/**
 * Shown when storage permission was refused: explains why it is needed and asks for it again.
 * Once granted, the current tab shows Home again; refused again, this screen stays.
 */
public class ReqPermissionFragment extends Fragment {

    public static ReqPermissionFragment newInstance() {
        return new ReqPermissionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_reqpermission, container, false);
        Button request = (Button) root.findViewById(R.id.btn_reqpermission);
        request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pair and order as HomeFragment.checkPermission asks for.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        });
        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0 && grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            ((MainActivity) getActivity()).replaceFragment(HomeFragment.newInstance(), true);
        }
    }
}

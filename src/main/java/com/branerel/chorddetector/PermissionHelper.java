/*
 * Checks whether the app may record audio and asks for it if not. requestRecordPermission returns
 * true right away below API 23, where permission is granted at install. Otherwise it returns true
 * only when RECORD_AUDIO is already granted. When it is not granted, it starts the system request,
 * after an explaining dialog if the platform says one should be shown, and returns false. The
 * user's answer reaches the activity's onRequestPermissionsResult later with request code 2.
 */
package com.branerel.chorddetector;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.branerel.chordnamefinder.R;

public class PermissionHelper {
    public static boolean requestRecordPermission(Activity a){

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // Check if we have permissions
            int perm= ContextCompat.checkSelfPermission(a,Manifest.permission.RECORD_AUDIO);
            if(perm!=PackageManager.PERMISSION_GRANTED){
                // Request code 2 is used on both paths here, so the activity sees one code
                // whichever path ran.
                if(ActivityCompat.shouldShowRequestPermissionRationale(a,Manifest.permission.RECORD_AUDIO)){
                    AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(a);
                    builder.setMessage(R.string.runtime_permission_record_audio_msg)
                    .setPositiveButton(R.string.runtime_permission_button_grant,new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(a,new String[]{Manifest.permission.RECORD_AUDIO},2);

                        }
                    }).setNegativeButton(R.string.runtime_permission_button_cancel,null).create().show();

                }else{
                    ActivityCompat.requestPermissions(a,new String[]{Manifest.permission.RECORD_AUDIO},2);
                }
                // False only means the request was started; the grant is not known yet.
                return false;
            }else return true;

        }else return true;
    }

}

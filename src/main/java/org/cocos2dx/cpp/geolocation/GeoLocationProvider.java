/*
 * Lazily created singleton that gets the device's last known coarse location through the fused
 * location client and records progress in status. init must be called with the activity before any
 * other method, because permission checks, permission requests and listeners all use it. The
 * activity must forward onRequestPermissionsResult here; a grant there starts the location fetch.
 * Fetching is asynchronous, so getLatitude and getLongitude return -200 until a location arrives.
 */
package org.cocos2dx.cpp.geolocation;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.cocos2dx.cpp.AppActivity;

public class GeoLocationProvider {
    private static final String TAG = "GeoLocationProvider";
    public static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private static GeoLocationProvider single_instance = null;

    private FusedLocationProviderClient mFusedLocationClient;
    private AppActivity myactivity;
    protected Location mLastLocation;
    EGeoLocationStatus status;

    private GeoLocationProvider(){
        myactivity = null;
        status = EGeoLocationStatus.NONE;
    }

    public void init(AppActivity activity){
        myactivity = activity;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(myactivity);
    }

    public static  GeoLocationProvider getInstance(){
        if(single_instance == null){
            single_instance = new GeoLocationProvider();
        }

        return single_instance;
    }

    /**
     * With permission, a fetch starts unless an earlier fetch failed; EXCEPTION_WHILE_GETLOCATION
     * therefore blocks later fetches from this method. Without permission, the request is made
     * only while status is NONE or PERMISSION_INTERRUPTED, so a denial is never asked again.
     * requestPermissions does not change status, so repeated calls while status is NONE
     * re-request.
     */
    public void checkAndReceiveLocation(boolean requestPermisson){
        if(hasPermission()){
            //permission has been granted before
            if (status != EGeoLocationStatus.EXCEPTION_WHILE_GETLOCATION){
                getLastLocation();
            }
        }else if(requestPermisson){
            //permission is not granted
            if(status ==  EGeoLocationStatus.NONE || status == EGeoLocationStatus.PERMISSION_INTERRUPTED){
                //if permission has not been asked before or it is a user interrupted, we re-ask
                requestPermissions();
            }
        }
    }

    public EGeoLocationStatus getStatus() {
        return status;
    }

    public double getLongitude(){
        if(mLastLocation != null){
            return mLastLocation.getLongitude();
        }
        // -200 lies outside every valid longitude and latitude, which lets callers tell that no
        // location has arrived yet.
        return -200;
    }

    public double getLatitude(){
        if(mLastLocation != null){
            return mLastLocation.getLatitude();
        }
        return -200;
    }

    private boolean hasPermission() {
        return ActivityCompat.checkSelfPermission(myactivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        Log.i(TAG, "Requesting permission");
        ActivityCompat.requestPermissions(myactivity,
                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    private void getLastLocation() {
        mFusedLocationClient.getLastLocation()
                .addOnCompleteListener(myactivity, new OnCompleteListener<Location>() {
            @Override
            public void onComplete(Task<Location> task) {
                // A successful task with a null result means no location is known yet; it is
                // treated like a failure.
                if (task.isSuccessful() && task.getResult() != null) {
                    mLastLocation = task.getResult();
                    status = EGeoLocationStatus.LOCATION_RECEIVED;
                } else {
                    status =  EGeoLocationStatus.EXCEPTION_WHILE_GETLOCATION;
                    Log.w(TAG, "getLastLocation:exception", task.getException());
                }
            }
        });
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        // Other request codes are ignored, so the activity can forward every permission result
        // here.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty result array means the request was interrupted. PERMISSION_INTERRUPTED lets
            // checkAndReceiveLocation ask again.
            if (grantResults.length <= 0) {
                status = EGeoLocationStatus.PERMISSION_INTERRUPTED;
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLastLocation();
            } else {
                status = EGeoLocationStatus.PERMISSION_DENIED;
            }
        }
    }
}

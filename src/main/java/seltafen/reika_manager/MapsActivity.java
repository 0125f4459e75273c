/*
 * Shows one device's position on a Google map. Coordinates and a device name arrive as intent
 * extras in onCreate, and the map fragment loads asynchronously. onMapReady then places a titled
 * marker with the coordinates as its snippet, zooms the camera onto it and draws a blue ring
 * around it.
 */
package seltafen.reika_manager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    /**
     * If the LAT or LON extra is missing it reads as 0, so the marker lands at latitude 0,
     * longitude 0.
     */
    private float latitude=0;
    private float longitude=0;
    private String Dev_Name;
    private Marker marker;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        Intent intentElem1 = getIntent();
        latitude=intentElem1.getFloatExtra("LAT",0);
        longitude=intentElem1.getFloatExtra("LON",0);
        Dev_Name=intentElem1.getStringExtra("Device_Name");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // getMapAsync later calls onMapReady on this activity, so the coordinate and name fields
        // read above are already set when the marker is built.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Marker at the device position, camera centered on it
        LatLng elem = new LatLng(latitude,longitude);
        marker =mMap.addMarker(new MarkerOptions().position(elem).title("Dispositivo:"+Dev_Name).visible(true));

        marker.setSnippet("LAT:"+String.valueOf(latitude)+" LONG:"+String.valueOf(longitude));
        // Opening the info window right away shows the title and coordinates without a tap.
        marker.showInfoWindow();
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(elem,12));
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(marker.getPosition());
        // The radius is in meters, so the ring spans 1 km around the marker; the transparent fill
        // leaves the map visible inside it.
        circleOptions.radius(1000);
        circleOptions.fillColor(Color.TRANSPARENT);
        circleOptions.strokeColor(Color.BLUE);
        mMap.addCircle(circleOptions);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.from_left, R.anim.from_right);
        finish();
    }
}

/*
 * Shows tracked devices on a Google map inside a fragment, fed first by a REST device list and
 * then by a WebSocket stream of device and position updates. Once the map is ready,
 * createWebSocket loads the devices and opens the socket. Each message is parsed by handleMessage
 * on the handler's thread, which updates the shared devices and positions arrays, creates or
 * animates one marker per device and refreshes the bottom sheet for the selected device. Selection
 * lives in device_id, where 0 means none, and in track; marker taps, the device picker and
 * FocusDevice set it, while map taps and resetMap clear it. A local broadcast receiver and the
 * logout path rewrite the user's notification tokens with a PUT to the server.
 */
package com.cylalia.tracking.Fragment;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.ads.AdView;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;
import com.cylalia.tracking.APIService.WebService;
import com.cylalia.tracking.APIService.WebServiceCallback;
import com.cylalia.tracking.AboutActivity;
import com.cylalia.tracking.DevicesActivity;
import com.cylalia.tracking.DevicesInfoActivity;
import com.cylalia.tracking.Dialog.ChangePassword;
import com.cylalia.tracking.Dialog.ReportConfigure;
import com.cylalia.tracking.LoginActivity;
import com.cylalia.tracking.MainApplication;
import com.cylalia.tracking.Model.Device;
import com.cylalia.tracking.Model.Position;
import com.cylalia.tracking.Model.Update;
import com.cylalia.tracking.Model.User;
import com.cylalia.tracking.R;
import com.cylalia.tracking.SettingsActivity;
import com.cylalia.tracking.StreetViewActivity;
import com.cylalia.tracking.Utils.PermissionUtils;
import com.cylalia.tracking.WebViewActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * Acts as the map's ready callback and as a connectivity listener, so both the first socket
 * connection and every later reconnection start from this class.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback, InternetConnectivityListener {
    /**
     * Broadcast action sent from onStart just before the token receiver is registered.
     */
    public static final String EVENT_LOGIN = "eventLogin";
    /**
     * Action the token receiver listens for; its intent carries the token as a string extra under
     * KEY_TOKEN.
     */
    public static final String EVENT_TOKEN = "eventToken";
    public static final String KEY_TOKEN = "keyToken";

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Request code for the DevicesActivity picker; onActivityResult acts only when this code comes
     * back together with RESULT_SUCCESS.
     */
    public static final int REQUEST_DEVICE = 1;
    public static final int RESULT_SUCCESS = 1;

    /**
     * True while the camera should follow the selected device; while it is set, handleMessage
     * recenters on device_id for each accepted position.
     */
    private Boolean track = false;
    /**
     * Id of the selected device, or 0 when none is selected; the street view, device info, report
     * and bottom-sheet paths all test for 0 before using it.
     */
    private long device_id;
    /**
     * Loading dialog shown from onCreateView and dismissed by the first socket event, camera move
     * or processed position.
     */
    private ProgressDialog progress;
    SharedPreferences preferences;
    private ToggleButton traffic, mapLayer;
    private View bottomSheet, dialogView;
    private ImageView statusImage;
    private BottomSheetBehavior behavior;
    private AlertDialog.Builder builder;
    private AlertDialog alert;
    private WebSocket webSocket;
    private FragmentTransaction fragmentTransaction;
    private ReportConfigure reportConfigure;

    private LocalBroadcastManager broadcastManager;
    private FusedLocationProviderClient fusedLocationClient;
    private ChangePassword changePassword;
    private GoogleMap map;
    /**
     * Bound to the looper of the thread that constructs the fragment; socket callbacks post
     * through it so map and view work is moved off the OkHttp listener thread.
     */
    private Handler handler = new Handler();
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Latest Device per id, filled from the REST list and from socket updates; positions whose
     * device id is missing here are dropped.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();
    /**
     * Latest Position per device id; each accepted update replaces the previous one.
     */
    private LongSparseArray<Position> positions = new LongSparseArray<>();
    /**
     * One marker per device id, created on that device's first position and moved afterwards; each
     * marker's tag holds the same id.
     */
    private LongSparseArray<Marker> markers = new LongSparseArray<>();
    private LongSparseArray<Marker> markersTitle = new LongSparseArray<>();
    /**
     * Holds the same markers as markers, in creation order, and is used to build the bounds that
     * fit every device on screen.
     */
    private List<Marker> markersList = new ArrayList<>();
    private AdView adView;
    private InternetAvailabilityChecker mInternetAvailabilityChecker;
    /**
     * Drawable resource id chosen in handleMessage for the marker being drawn.
     */
    private int customIcon;
    /**
     * Reused by the last-location callback in updateBottomSheetContent to hold the phone's
     * position when measuring the distance.
     */
    Location current = new Location("");

    /**
     * Turns on options-menu callbacks, prepares the broadcast manager and location client, opens
     * the APP_PREF preferences that onMapReady reads, and subscribes to connectivity changes,
     * which onDestroy removes again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        preferences = getActivity().getSharedPreferences(
                "APP_PREF", Activity.MODE_PRIVATE);
        // The checker must be initialised before getInstance is called on it.
        InternetAvailabilityChecker.init(getActivity());
        mInternetAvailabilityChecker = InternetAvailabilityChecker.getInstance();
        mInternetAvailabilityChecker.addInternetConnectivityListener(this);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
    }

    /**
     * Inflates the layout, asks for the map asynchronously so onMapReady runs later, wires the
     * overlay buttons and shows the loading dialog; the bottom sheet starts hidden until a device
     * is selected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        traffic = rootView.findViewById(R.id.layer_traffic);
        mapLayer = rootView.findViewById(R.id.map_layer);
        ToggleButton reset = rootView.findViewById(R.id.reset_map);
        statusImage = rootView.findViewById(R.id.status_image);
        ToggleButton device_info = rootView.findViewById(R.id.device_info);
        ToggleButton street_view = rootView.findViewById(R.id.street_view);
        ToggleButton direction = rootView.findViewById(R.id.direction);
        // The map is a child fragment of this layout, so it is found through the child fragment
        // manager; if it is absent, no map callback is requested and map stays null.
        SupportMapFragment fragment = (SupportMapFragment)
                getChildFragmentManager().findFragmentById(R.id.map);
        if (fragment != null) {
            fragment.getMapAsync(this);
        }

        dialogView = inflater.inflate(R.layout.view_settings, null);
        // Each toggle takes its icon from an ImageSpan's drawable. Traffic and satellite start
        // with their dimmed images, which updateTraffic and updateMapType swap later.
        traffic.setBackgroundDrawable(new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_lightd).getDrawable());
        mapLayer.setBackgroundDrawable(new ImageSpan(getContext(), R.drawable.satellite_d).getDrawable());
        reset.setBackgroundDrawable(new ImageSpan(getContext(), R.drawable.refresh).getDrawable());
        device_info.setBackgroundDrawable(new ImageSpan(getContext(), R.drawable.ic_info).getDrawable());
        direction.setBackgroundDrawable(new ImageSpan(getContext(), R.drawable.ic_direction).getDrawable());
        street_view.setBackgroundDrawable(new ImageSpan(getContext(), R.drawable.ic_street).getDrawable());

        street_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no device selected, a dialog asks for one. Otherwise the selected device's
                // latest position goes to StreetViewActivity as string extras, and requireNonNull
                // requires that a position is stored for device_id.
                if(device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.please_select_device).setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.select_device));
                    alert.show();
                } else {
                    Intent intent = new Intent(getActivity(), StreetViewActivity.class);
                    intent.putExtra("latitude", String.valueOf(Objects.requireNonNull(positions.get(device_id)).getLatitude()));
                    intent.putExtra("longitude", String.valueOf(Objects.requireNonNull(positions.get(device_id)).getLongitude()));
                    startActivity(intent);
                }
            }
        });

        device_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                    builder.setMessage(R.string.please_select_device).setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle(R.string.select_device);
                    alert.show();
                } else {
                    Intent intent = new Intent(getContext(), DevicesInfoActivity.class);
                    // The device id is passed as a string extra, not as a long.
                    intent.putExtra("deviceId", String.valueOf(device_id));
                    startActivity(intent);
                }
            }
        });

        direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a maps directions request with api=1 and the selected device's marker
                // coordinates as destination, for example "12.5,77.6", then opens it with
                // ACTION_VIEW; a marker must exist for device_id.
                Uri.Builder directionsBuilder = new Uri.Builder()
                        .scheme("https")
                        .authority("www.google.com")
                        .appendPath("maps")
                        .appendPath("dir")
                        .appendPath("")
                        .appendQueryParameter("api", "1")
                        .appendQueryParameter("destination", Objects.requireNonNull(markers.get(device_id)).getPosition().latitude + "," + Objects.requireNonNull(markers.get(device_id)).getPosition().longitude);
                Intent intent = new Intent(Intent.ACTION_VIEW, directionsBuilder.build());
                startActivity(intent);
            }
        });

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetMap();
            }
        });

        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateMapType();
            }
        });

        // Cancelable by the user; otherwise it stays up until a socket event, camera move or
        // processed position dismisses it.
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());
        progress.show();

        bottomSheet = rootView.findViewById(R.id.bottom_sheet);
        // Peek height is 200 px and the sheet is hideable and starts hidden; selections expand it
        // and taps on the empty map hide it.
        behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setPeekHeight(200);
        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateTraffic();
            }
        });

        return rootView;
    }

    /**
     * Each handled item returns true. action_reset runs resetMap and then, with no return, hands
     * the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                startActivity(new Intent(getContext(), SettingsActivity.class));
                return true;
            case R.id.web_view:
                startActivity(new Intent(getContext(), WebViewActivity.class));
                return true;
            case R.id.change_password:
                Bundle bundle = new Bundle();
                // Dialogs go through the activity's platform fragment manager, not this fragment's
                // child manager.
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                changePassword = new ChangePassword();
                changePassword.setArguments(bundle);
                changePassword.show(fragmentTransaction, "Change_Password");
                return true;
            case R.id.action_report:
                // The report dialog needs a selected device and receives its id as the deviceID
                // string argument.
                if(device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Please select any Device").setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle("Select Device");
                    alert.show();
                } else {
                    Bundle report = new Bundle();
                    report.putString("deviceID", String.valueOf(device_id));
                    fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    reportConfigure = new ReportConfigure();
                    reportConfigure.setArguments(report);
                    reportConfigure.show(fragmentTransaction, "Report_Configure");
                }
                return true;
            case R.id.action_logout:
                // removeToken always ends in logout. The socket is cancelled here so no more
                // updates reach the map while logging out.
                removeToken();
                if (webSocket != null) {
                    webSocket.cancel();
                }
                return true;
            case R.id.action_devices:
                // The picked device comes back through onActivityResult under REQUEST_DEVICE.
                startActivityForResult(new Intent(getContext(), DevicesActivity.class), REQUEST_DEVICE);
                return true;
            case R.id.action_about:
                startActivity(new Intent(getContext(), AboutActivity.class));
                return true;
            case R.id.action_reset:
                resetMap();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Calls the server logout endpoint. On success it marks the stored session unauthenticated,
     * drops the saved password, finishes the host activity and opens the login screen; failures
     * get the callback's default handling.
     */
    public void logout() {
        ((MainApplication) getActivity().getApplication()).getService().logout()
                .enqueue(new WebServiceCallback<ResponseBody>(getActivity()) {
                    @Override
                    public void onSuccess(retrofit2.Response<ResponseBody> response) {
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                                "APP_PREF", Activity.MODE_PRIVATE);
                        sharedPreferences.edit()
                                .putBoolean("authenticated", false)
                                .putString("password", null)
                                .apply();
                        getActivity().finish();
                        startActivity(new Intent(getContext(), LoginActivity.class));
                    }
                    @Override
                    public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                    }
                });
    }

    /**
     * Applies the traffic toggle to the map and switches the icon between lit and dimmed; if the
     * map is not ready, it only shows a toast. onMapReady calls it so the toggle's current state
     * takes effect on a fresh map.
     */
    private void updateTraffic() {
        if (checkReady()) {
            if (traffic.isChecked()) {
                map.setTrafficEnabled(traffic.isChecked());
                Toast.makeText(getContext(), "Traffic Enabled", Toast.LENGTH_SHORT).show();
                traffic.setBackgroundDrawable(new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_light).getDrawable());
            } else {
                map.setTrafficEnabled(false);
                traffic.setBackgroundDrawable(new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_lightd).getDrawable());
            }
        }
    }

    /**
     * Returns whether the map exists and shows a map-not-ready toast when it does not; the traffic
     * path relies on this guard.
     */
    private boolean checkReady() {
        if (this.map == null) {
            Toast.makeText(getContext(), R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Flips the map between hybrid and normal according to the map's current type, and the toggle
     * state only chooses which branch runs. Hybrid gets the satellite_e icon and normal gets
     * satellite_d. Before the map is ready it returns silently.
     */
    private void updateMapType() {
        if (this.map == null) {
            return;
        }
        if (mapLayer.isChecked()) {
            if (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mapLayer.setBackgroundDrawable(new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.satellite_d).getDrawable());
            } else {
                mapLayer.setBackgroundDrawable(new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.satellite_e).getDrawable());
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        } else if (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mapLayer.setBackgroundDrawable(new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.satellite_d).getDrawable());
        } else {
            mapLayer.setBackgroundDrawable(new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.satellite_e).getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
    }

    /**
     * Recenters on the device's latest position, keeps the user's current zoom and dismisses the
     * loading dialog; when no positions are stored at all, it shows No Data instead.
     */
    private void moveCamera(long device_id) {
        if(!positions.isEmpty()) {
            Position position = positions.get(device_id);
            float zoom = map.getCameraPosition().zoom;
            CameraPosition cameraPosition = null;
            if (position != null) {
                cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(position.getLatitude(), position.getLongitude()))
                        .zoom(zoom)
                        .build();
            }
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            progress.dismiss();
        } else {
            Toast.makeText(getContext(), "No Data", Toast.LENGTH_SHORT).show();
            progress.dismiss();
        }
    }

    /**
     * Selects a device from outside this fragment, expands the sheet and zooms to level 18 on its
     * position, the same cap that onMapReady sets. An id with no stored position leaves the
     * selection untouched.
     */
    public void FocusDevice(long deviceId) {
        Position position = positions.get(deviceId);
        // Logs how many devices currently have a stored position.
        Log.e("Position", String.valueOf(positions.size()));
        if (position != null) {
            this.device_id = deviceId;
            track = true;
            updateBottomSheetContent();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(position.getLatitude(), position.getLongitude()))
                    .zoom(18)
                    .build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Runs the same selection steps as FocusDevice for a device chosen in DevicesActivity; any
     * other request code or result is ignored, and a missing extra reads as 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DEVICE && resultCode == RESULT_SUCCESS) {
            long deviceId = data.getLongExtra("deviceId", 0);
            Position position = positions.get(deviceId);
            if (position != null) {
                this.device_id = deviceId;
                track = true;
                updateBottomSheetContent();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(position.getLatitude(), position.getLongitude()))
                        .zoom(18)
                        .build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Configures the map as soon as it exists, and only then starts the socket, because
     * handleMessage and createWebSocket both use map. The satellite_view preference picks hybrid
     * or normal, and zoom is capped at 18.
     */
    @Override
    public void onMapReady(final GoogleMap map) {
        this.map = map;
            if (preferences.getBoolean("satellite_view", false))
                this.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            else this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        updateTraffic();
        this.map.setMaxZoomPreference(18);
        UiSettings settings = this.map.getUiSettings();
        // Zoom buttons and the compass are hidden; the overlay toggles provide the map controls.
        settings.setZoomControlsEnabled(false);
        settings.setCompassEnabled(false);


        // The my-location layer and button are switched on only when fine location permission is
        // already granted; otherwise permission is requested and this path leaves the layer off.
        if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            this.map.setMyLocationEnabled(true);
            settings.setMyLocationButtonEnabled(true);
        } else {
            // Permission to access the location is missing; request it
            PermissionUtils.requestPermission(getActivity(), LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION, false);
        }

        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
            @Override
            public boolean onMarkerClick(Marker marker) {
                // handleMessage sets each tag to the device id, so this cast recovers the
                // selection. Returning true consumes the tap, so the map's own marker handling
                // does not run.
                device_id = (Long) marker.getTag();
                    track = true;
                    // An info window shows only when the marker_label preference is on. The camera
                    // then zooms to level 14 on the marker, and the sheet expands with the
                    // refreshed content.
                    if(preferences.getBoolean("marker_label", false)) {
                        marker.showInfoWindow();
                    }

                    updateBottomSheetContent();
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude))
                            .zoom(14)
                            .build();
                    MapFragment.this.map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                return true;
            }
        });

        this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on the empty map clears the selection and tracking and hides the sheet.
                device_id = 0;
                track = false;
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        // Started here so the first socket messages already find a map to draw on.
        createWebSocket();

    }

    /**
     * Clears the selection and fits every marker into view with 200 px padding, registering the
     * camera move as the map-loaded callback. With no markers it only shows a toast.
     */
    private void resetMap() {
        if (!markersList.isEmpty()) {
            device_id = 0;
            track = false;
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker : markersList) {
                builder.include(marker.getPosition());
            }
            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
            this.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    MapFragment.this.map.animateCamera(cu);
                }
            });
            Toast.makeText(getContext(), R.string.showing_all_device, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.device_not_attached, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the bottom sheet for device_id when a device is selected, and requires that both
     * positions and devices hold that id. Name, status, address and time are set at once; the
     * distance line is filled later by the last-location callback.
     */
    private void updateBottomSheetContent() {
        if (device_id != 0) {
            // hh with the a marker gives a twelve-hour clock with AM or PM.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            final Location another = new Location("");
            final float[] result = new float[1];
            another.setLatitude(positions.get(device_id).getLatitude());
            another.setLongitude(positions.get(device_id).getLongitude());

            // Runs asynchronously: the callback measures from the phone's last known location to
            // the device and writes kilometres with two decimals, for example 1534 m gives " :
            // 1.53 km". A null location leaves the previous text in place.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(Objects.requireNonNull(getActivity()), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                current.setLatitude(location.getLatitude());
                                current.setLongitude(location.getLongitude());
                                result[0] = current.distanceTo(another);
                                TextView txtDistance = bottomSheet.findViewById(R.id.txtDistance);
                                String fullDistance = String.format(" : %.2f", result[0]/1000) + " " + "km" ;
                                txtDistance.setText(fullDistance);
                            }
                        }
                    });

            // The stored speed is multiplied by 1.852 to get kmh; for example 10 gives 18.52,
            // which is above the 3 km/h threshold used below.
            double kmh = (Objects.requireNonNull(positions.get(device_id)).getSpeed() * 1.852);

            // current simple date
            Date currentDate = new Date();

            // Device time
            Date dt = Objects.requireNonNull(positions.get(device_id)).getFixTime();

            // Get time difference in milliseconds
            long difference = currentDate.getTime() - dt.getTime();

            // Splits the fix age into days, hours, minutes and seconds; for example a difference
            // of 90061000 ms gives 1, 1, 1 and 1, shown as "1days 1hr 1min 1sec ". The 1000L
            // factors keep the day subtraction in long arithmetic.
            int Days = (int) (difference / (1000*60*60*24));
            int Hours = (int) ((difference - (1000L*60*60*24*Days)) / (1000*60*60));
            int Mins = (int) (difference - (1000L*60*60*24*Days) - (1000*60*60*Hours)) / (1000*60);
            long Seconds = (int) (difference / 1000) % 60 ;


            String day = Long.toString(Days);
            String hour = Long.toString(Hours);
            String min = Long.toString(Mins);
            String sec = Long.toString(Seconds);

            // Days, and then hours, are left out when they are zero, so a fix 75000 ms old reads
            // "1min 15sec ".
            String toShow = "";
            if (Days == 0)
            {
                if(Hours == 0)
                    toShow = min + "min " + sec + "sec ";
                else toShow = hour + "hr " + min +"min " + sec + "sec ";
            }
            else
            {
                toShow = day+"days "+hour + "hr " + min +"min " + sec + "sec ";
            }

            // The checks run in order. Online below 3 km/h is static, online with a fix at least a
            // minute old is static, any other online case is moving and shows its speed, unknown
            // keeps its age, and anything else is offline. For example, online at 9.26 km/h with a
            // fix 30 s old shows the moving text with "9.3 km/h".
            String status;
            if(Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && kmh < 3){
                status =  getString(R.string.static_txt) + " " + toShow;
                statusImage.setImageResource(R.drawable.ic_static);
            } else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && difference >= 1000*60) {
                status =  getString(R.string.static_txt) + " " + toShow;
                statusImage.setImageResource(R.drawable.ic_static);
            } else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && difference < 1000*60) {
                status =  getString(R.string.moving) + " " + String.format("%.1f", kmh) + " " + "km/h";
                statusImage.setImageResource(R.drawable.online);
            } else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "unknown")) {
                status = getString(R.string.unknown) + " " + toShow;
                statusImage.setImageResource(R.drawable.ic_static);
            }
            else {
                status = getString(R.string.offline) + " " + toShow;
                statusImage.setImageResource(R.drawable.offline);
            }
            // A null address falls back to the address-not-found string.
            String address = Objects.requireNonNull(positions.get(device_id)).getAddress() == null ? getString(R.string.address_not_found) : Objects.requireNonNull(positions.get(device_id)).getAddress();
            ((TextView) bottomSheet.findViewById(R.id.device_name)).setText(Objects.requireNonNull(devices.get(device_id)).getName());
            ((TextView) bottomSheet.findViewById(R.id.status)).setText(status);
            ((TextView) bottomSheet.findViewById(R.id.address)).setText(address);
            ((TextView) bottomSheet.findViewById(R.id.last_update)).setText(getString(R.string.last_update)+ " : " + dateFormat.format(dt));
        }
    }

    /**
     * Parses one socket message into an Update and merges it. Devices are stored before positions,
     * so positions for devices announced in the same message are accepted, while positions for
     * unknown ids are skipped. It returns at once when the fragment is not attached, because
     * resources and the context are needed below.
     */
    private void handleMessage(String json) throws IOException {
        if (!isAdded()) return;
        Update update = objectMapper.readValue(json, Update.class);
        if (update != null && update.devices != null) {
            for (Device device : update.devices) {
                devices.put(device.getId(), device);
            }
        }
        if (update != null && update.positions != null) {
            for (Position position : update.positions) {
                long deviceId = position.getDeviceId();
                if (devices.containsKey(deviceId)) {
                    positions.put(deviceId, position);
                    // While tracking, every accepted position recenters on the selected device,
                    // not only that device's own updates; a latitude of exactly 0 skips the move.
                    if (this.track && Objects.requireNonNull(positions.get(device_id)).getLatitude() != 0) {
                        moveCamera(device_id);
                    }
                    // Refreshing on each position keeps the selected device's status and age
                    // current in the sheet.
                    updateBottomSheetContent();
                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    Marker marker = markers.get(deviceId);
                    Marker markerTitle = markersTitle.get(deviceId);
                    // Uses the same speed scaling and fix age as updateBottomSheetContent, so the
                    // marker icon agrees with the sheet's status text.
                    double kmh = (position.getSpeed() * 1.852);

                    // current simple date
                    Date currentDate = new Date();

                    // Device time
                    Date dt = position.getFixTime();

                    // Get time difference in milliseconds
                    long difference = currentDate.getTime() - dt.getTime();

                    if (this.isAdded()) {
                        // Picks the drawable named marker_<category>_<state> with the same ordered
                        // checks as the sheet; for example category car while moving resolves
                        // marker_car_online. getIdentifier looks the name up at run time among
                        // this package's drawables.
                        if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && kmh < 3) {
                            customIcon = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_static", "drawable", getContext().getPackageName());
                        } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && difference >= 1000*60) {
                            customIcon = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_static", "drawable", getContext().getPackageName());
                        } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && difference < 1000*60) {
                            customIcon = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_online", "drawable", getContext().getPackageName());
                        } else if(Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "unknown")) {
                            customIcon = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_static", "drawable", getContext().getPackageName());
                        } else {
                            customIcon = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_offline", "drawable", getContext().getPackageName());
                        }
                    }
                    // The chosen icon is scaled to 90 by 90 pixels, and the position's course
                    // becomes the marker's rotation in degrees.
                    BitmapDrawable bitMap = (BitmapDrawable) Objects.requireNonNull(getContext()).getDrawable(customIcon);
                    Bitmap b = bitMap != null ? bitMap.getBitmap() : null;
                    Bitmap smallMarker = b != null ? Bitmap.createScaledBitmap(b, 90, 90, false) : null;
                    float rotation = (float) position.getCourse();
                    // A device's first position creates a flat marker, records it in both marker
                    // collections and refits the camera over all markers with 200 px padding. The
                    // map-loaded callback set here replaces any earlier one.
                    if (marker == null) {
                        marker = this.map.addMarker(new MarkerOptions()
                                .position(latLng)
                                .flat(true)
                                .title(devices.get(deviceId).getName())
                                .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                                .rotation(rotation));
                        markers.put(deviceId, marker);
                        markersList.add(marker);
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (Marker m : markersList) {
                            builder.include(m.getPosition());
                        }
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
                        this.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                MapFragment.this.map.animateCamera(cu);
                            }
                        });
                    } else {
                        // Later positions glide the existing marker there over one second and
                        // refresh its icon and title, so a status change shows on the map.
                        animateMarker(latLng, marker, rotation);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                        marker.setTitle(devices.get(deviceId).getName());
                        marker.setFlat(true);
                    }
                    // The tag carries the device id back to the marker click listener.
                    marker.setTag(Objects.requireNonNull(devices.get(deviceId)).getId());
                    // Any processed position ends the initial loading state.
                    progress.dismiss();
                }
            }
        }
    }

    /**
     * Moves a marker to toPosition over 1000 ms with a linear animator. Position comes from
     * LinearFixed and rotation from computeRotation, both starting from the marker's current
     * values; a null marker does nothing.
     */
    public static void animateMarker(final LatLng toPosition, final Marker marker, float rotation) {
        if (marker != null) {
            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition = new LatLng(toPosition.latitude, toPosition.longitude);
            final float startRotation = marker.getRotation();
            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();

            // The animated value runs from 0 to 1, and its fraction drives both interpolations.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(1000);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    try {
                        float v = valueAnimator.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        marker.setPosition(newPosition);
                        marker.setRotation(computeRotation(v, startRotation, rotation));

                    } catch (Exception ex) {
                        // animation errors are ignored
                    }
                }
            });
            valueAnimator.start();

        }
    }

    /**
     * Maps a fraction from 0 to 1 onto a point between a and b.
     */
    private interface LatLngInterpolator {
        @NonNull
        LatLng interpolate(float fraction, @NonNull LatLng a, @NonNull LatLng b);

        class LinearFixed implements LatLngInterpolator {
            @NonNull
            @Override
            public LatLng interpolate(float fraction, @NonNull LatLng a, @NonNull LatLng b) {
                // Latitude moves linearly, while longitude takes the short way across the 180th
                // meridian. For example, going from 170 to -170 turns the delta of -340 into 20,
                // so halfway gives 180 rather than 0.
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                if (Math.abs(lngDelta) > 180) {
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }

    /**
     * Each time connectivity returns, it reconnects, and the new socket replaces the current one;
     * losing connectivity only shows a toast.
     */
    @Override
    public void onInternetConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            reconnectWebSocket();
        } else {
            Toast.makeText(getActivity(), "Internet Disconnected", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Waits for the application's services, animates to the session user's saved location and
     * zoom, loads the device list over REST and then opens the socket. The REST list comes first
     * so that devices already has entries when positions arrive.
     */
    private void createWebSocket() {

        MainApplication application = (MainApplication) Objects.requireNonNull(getActivity()).getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                User user = application.getSessionUser();
                MapFragment.this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(user.getLatitude(), user.getLongitude()), user.getZoom()));
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getContext()) {
                    @Override
                    public void onSuccess(retrofit2.Response<List<Device>> response) {
                        if (response.body() != null) {
                            for (Device device : response.body()) {
                                if (device != null)
                                devices.put(device.getId(), device);
                            }
                        }

                        // Retrofit base URLs end with a slash, so api/socket is appended directly.
                        Request request = new Request.Builder().url(retrofit.baseUrl().url().toString() + "api/socket").build();
                        // The new socket is stored before the old one is cancelled. The old
                        // socket's failure callback then no longer matches webSocket and does not
                        // start another reconnect.
                        WebSocket oldWebSocket = webSocket;
                        webSocket = client.newWebSocket(request, new WebSocketListener() {
                            @Override
                            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                                super.onFailure(webSocket, t, response);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                // Only the current socket reconnects on failure; sockets that have
                                // been replaced or cancelled here are ignored.
                                if (webSocket == MapFragment.this.webSocket) {
                                    reconnectWebSocket();
                                }
                            }

                            @Override
                            public void onMessage(WebSocket webSocket, final String text) {
                                super.onMessage(webSocket, text);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                // Parsing and map updates are posted to the handler. A parse error
                                // is logged and that message is dropped.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            handleMessage(text);
                                        } catch (IOException e) {
                                            Log.e("error", String.valueOf(e));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onClosed(final WebSocket webSocket, int code, String reason) {
                                super.onClosed(webSocket, code, reason);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                // A normal close always schedules a new connection through the
                                // handler.
                                reconnectWebSocket();

                            }

                            @Override
                            public void onOpen(WebSocket webSocket, Response response) {

                            }
                        });
                        if (oldWebSocket != null) {
                            oldWebSocket.cancel();
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }

    /**
     * Posts createWebSocket to the handler and skips it once the fragment is no longer added, so a
     * reconnect from a socket or connectivity callback does not start for a detached fragment.
     */
    private void reconnectWebSocket() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    createWebSocket();
                }
            }
        });
    }

    /**
     * Removes the whole notificationTokens attribute from the session user and sends the user back
     * as JSON with a PUT to url/api/users/<id>, using the stored email and password as basic
     * credentials. It calls logout whether the PUT succeeds or fails, and goes straight to logout
     * when there is no user or no attributes.
     */
    private void removeToken() {
        User user = ((MainApplication) getActivity().getApplication()).getSessionUser();
        if (user != null && user.getAttributes() != null) {
            Map<String, Object> attributes = user.getAttributes();
            if (attributes.containsKey("notificationTokens")) {
                attributes.remove("notificationTokens");

            }
            JSONObject obj = new JSONObject();
            // Each attribute value is wrapped so that maps, collections and nulls become JSON
            // types. A put that throws is printed and that entry is left out, while a null key
            // stops the loop with an exception.
            for (Map.Entry<String, Object> e: attributes.entrySet())
            {
                String key = e.getKey();
                if (key == null) {
                    throw new NullPointerException("key == null");
                }
                try {
                    obj.put(key, JSONObject.wrap(e.getValue()));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            // The body rebuilds the user from the session copy with the edited attributes. Putting
            // null with JSONObject removes the key, so map, and any null field, is left out of the
            // JSON.
            JSONObject finalObject = new JSONObject();
            try {
                finalObject.put("id", user.getId());
                finalObject.put("name", user.getName());
                finalObject.put("email", user.getEmail());
                finalObject.put("attributes", obj);
                finalObject.put("login", user.getLogin());
                finalObject.put("phone", user.getPhone());
                finalObject.put("readonly", user.getReadonly());
                finalObject.put("administrator", user.getAdministrator());
                finalObject.put("map", null);
                finalObject.put("latitude", user.getLatitude());
                finalObject.put("longitude", user.getLongitude());
                finalObject.put("zoom", user.getZoom());
                finalObject.put("twelveHourFormat", user.getTwelveHourFormat());
                finalObject.put("coordinateFormat", user.getCoordinateFormat());
                finalObject.put("disabled", user.isDisabled());
                finalObject.put("expirationTime", user.getExpirationTime());
                finalObject.put("deviceLimit", user.getDeviceLimit());
                finalObject.put("userLimit", user.getUserLimit());
                finalObject.put("deviceReadonly", user.isDeviceReadonly());
                finalObject.put("token", user.getToken());
                finalObject.put("limitCommands", user.isLimitCommands());
                finalObject.put("poiLayer", user.getPoiLayer());
                finalObject.put("password", user.getPassword());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            SharedPreferences preferences = getActivity().getSharedPreferences(
                    "APP_PREF", Activity.MODE_PRIVATE);

            // The server address comes from the url preference, with /api/users/ and the user id
            // appended.
            String url = preferences.getString("url", null) + "/api/users/" + user.getId();
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(finalObject.toString(), JSON);
            String credential = Credentials.basic(preferences.getString("email", null), preferences.getString("password", null));
            Request put = new Request.Builder()
                    .url(url)
                    .put(requestBody)
                    .header("Authorization", credential)
                    .build();

            // OkHttp runs these callbacks on its own threads, and both outcomes end in logout.
            client.newCall(put).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, okhttp3.Response response) {
                    logout();
                    try {
                        Log.e("responser",response.body().string());
                    } catch (IOException e) {
                        System.out.println("Exception caught" + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println("Failed" + e.getMessage());
                    logout();
                }
            });
        } else {
            logout();
        }
    }

    /**
     * Adds a pushed notification token to the user's comma-separated notificationTokens attribute
     * if it is not already there. It then PUTs the full user the same way removeToken does, but
     * without logging out. For example, "a, b" with token c becomes "a, b,c".
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra(KEY_TOKEN);
            User user = ((MainApplication) getActivity().getApplication()).getSessionUser();
            if (user != null && user.getAttributes() != null) {
                Map<String, Object> attributes = user.getAttributes();
                // Splits the stored list on commas with any surrounding spaces; when the attribute
                // is missing, String.valueOf yields the text null and the list holds only that.
                List<String> tokenList = Arrays.asList((String.valueOf(attributes.get("notificationTokens")).split("\\s*,\\s*")));

                if (!tokenList.contains(token)) {
                    if (attributes.containsKey("notificationTokens")) {
                        // Appends the token after a comma, or creates the attribute when it does
                        // not exist yet.
                        if (!attributes.get("notificationTokens").equals(token))
                            attributes.put("notificationTokens", attributes.get("notificationTokens") + "," + token);
                    } else {
                        attributes.put("notificationTokens", token);
                    }
                }

                JSONObject obj = new JSONObject();
                for (Map.Entry<String, Object> e: attributes.entrySet())
                {
                    String key = e.getKey();
                    if (key == null) {
                        throw new NullPointerException("key == null");
                    }
                    try {
                        obj.put(key, JSONObject.wrap(e.getValue()));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                JSONObject finalObject = new JSONObject();
                try {
                    finalObject.put("id", user.getId());
                    finalObject.put("name", user.getName());
                    finalObject.put("email", user.getEmail());
                    finalObject.put("attributes", obj);
                    finalObject.put("login", user.getLogin());
                    finalObject.put("phone", user.getPhone());
                    finalObject.put("readonly", user.getReadonly());
                    finalObject.put("administrator", user.getAdministrator());
                    finalObject.put("map", null);
                    finalObject.put("latitude", user.getLatitude());
                    finalObject.put("longitude", user.getLongitude());
                    finalObject.put("zoom", user.getZoom());
                    finalObject.put("twelveHourFormat", user.getTwelveHourFormat());
                    finalObject.put("coordinateFormat", user.getCoordinateFormat());
                    finalObject.put("disabled", user.isDisabled());
                    finalObject.put("expirationTime", user.getExpirationTime());
                    finalObject.put("deviceLimit", user.getDeviceLimit());
                    finalObject.put("userLimit", user.getUserLimit());
                    finalObject.put("deviceReadonly", user.isDeviceReadonly());
                    finalObject.put("token", user.getToken());
                    finalObject.put("limitCommands", user.isLimitCommands());
                    finalObject.put("poiLayer", user.getPoiLayer());
                    finalObject.put("password", user.getPassword());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                SharedPreferences preferences = getActivity().getSharedPreferences(
                        "APP_PREF", Activity.MODE_PRIVATE);
                String url = preferences.getString("url", null) + "/api/users/" + user.getId();
                OkHttpClient client = new OkHttpClient();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody requestBody = RequestBody.create(finalObject.toString(), JSON);
                // Credentials come from the same APP_PREF email and password used at login.
                String credential = Credentials.basic(preferences.getString("email", null), preferences.getString("password",
                        null));

                Request put = new Request.Builder()
                        .url(url)
                        .put(requestBody)
                        .header("Authorization", credential)
                        .build();

                // The response body is only logged; the local session copy has already been
                // changed in place.
                client.newCall(put).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, okhttp3.Response response) {
                        try {
                            Log.e("Response",response.body().string());
                        } catch (IOException e) {
                            System.out.println("Exception caught" + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        System.out.println("Failed" + e.getMessage());
                    }
                });

            }

        }
    };

    /**
     * Announces EVENT_LOGIN first, then listens for EVENT_TOKEN until onStop unregisters the
     * receiver.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter(EVENT_TOKEN);
        broadcastManager.sendBroadcast(new Intent(EVENT_LOGIN));
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Stops connectivity callbacks and cancels the socket, so no further messages reach this
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mInternetAvailabilityChecker.removeInternetConnectivityChangeListener(this);
        if (webSocket != null) {
            webSocket.cancel();
        }
    }


    private void retryDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (alert != null) alert.dismiss();
                if (progress.isShowing()) progress.dismiss();
                builder.setMessage(R.string.internet_connection_lost).setCancelable(false)
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                alert.dismiss();
                                reconnectWebSocket();
                                progress.show();
                            }
                        });
                alert = builder.create();
                alert.setTitle(R.string.connection_lost);
                if (alert == null)
                    alert.show();
            }
        });
    }

    /**
     * Turns from start toward end by the shorter arc and returns the angle at fraction, in 0 to
     * 360; for example start 350 and end 10 give a clockwise turn of 20, so fraction 0.5 yields 0.
     * Inputs are expected in 0 to 360, because % keeps the sign of a negative operand.
     */
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start; // rotate start to 0
        float normalizedEndAbs = (normalizeEnd + 360) % 360;

        // A normalized gap over 180 means turning anticlockwise by 360 minus the gap; for example
        // start 10 and end 350 give a gap of 340 and a rotation of -20.
        float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }

        float result = fraction * rotation + start;
        // Adding 360 before % brings a small negative result back into range; for example -10
        // becomes 350.
        return (result + 360) % 360;
    }
}

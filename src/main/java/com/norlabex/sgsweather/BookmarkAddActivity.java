/*
 * Lets the user pick a place on a map and save it as a bookmark row: a new one, or an edit of the
 * stored row whose id matches the "editID" extra. onCreate loads that row and registers map
 * callbacks; once the map is ready, onMapReady fills the fields, draws a box from stored radar
 * values and wires the long-click and marker-drag handlers. Search, long click and drag all go
 * through update_selected_marker, which keeps a single draggable marker and the name field in
 * step, while location_lat, location_lng and location_name hold the current choice.
 * update_bookmark then writes the row directly or, for bookmarks with alerts on, only after the
 * server accepts the change.
 */
package com.norlabex.sgsweather;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkAddActivity extends AppCompatActivity {
	/**
	 * The single draggable marker for the chosen place; update_selected_marker creates it on first
	 * use and only moves it afterwards.
	 */
	private Marker selectedMarker;
	/**
	 * Temporary markers from the latest search; they are removed from the map before each new
	 * search, and the list is emptied once a single result is adopted.
	 */
	private List<Marker> searchResult = new ArrayList<Marker>();
	private GoogleMap mMap;
	private MyDatabase myDB;
	private Norlabex sims;
	/**
	 * Token written by each update_location_name call; a reverse-geocode result is applied only if
	 * this field still holds that call's token, so a later call overrides an earlier one.
	 */
	public int update_location_key;
	/**
	 * Current chosen coordinates; update_bookmark treats a value of exactly 0 in either one as no
	 * place chosen.
	 */
	public double location_lat;
	public double location_lng;
	public String location_name;
	public String editID;
	/**
	 * The stored row being edited, or null for a new bookmark until update_bookmark builds one.
	 */
	public ContentValues bookmark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmark_add);
		// On API levels from R up to but not including VANILLA_ICE_CREAM, the window is told not
		// to fit system windows, so the layout draws behind the bars; the insets listener below
		// then pads the root view by the system-bar insets so nothing is covered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM){
			this.getWindow().setDecorFitsSystemWindows(false);
		}
		final View rootView = findViewById(R.id.rootView);
		ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(insets.left, insets.top,
					insets.right, insets.bottom);
			return windowInsets;
		});
		//initiate map
		setUpMapIfNeeded();

		//Norlabex class contains commonly used functions
		if(sims==null)
			sims = new Norlabex(this);
		//Database
		myDB = new MyDatabase(this);
		myDB.init_db();
		// The same MyDatabase instance is handed to the helper so both work on one handle.
		sims.myDB=myDB;

		//if Edit Mode, get the data
		editID = getIntent().getStringExtra("editID"); 
		if(editID!=null){
			// Looks up at most one row by id; if none matches, bookmark stays null and saving
			// creates a fresh row instead of editing.
			List<ContentValues> bookmarkList = myDB.select("bookmark", "id=?", new String[] { editID }, null, 1);
			if(bookmarkList.size()>0){
				bookmark = bookmarkList.get(0);
				if(getSupportActionBar()!=null)
					getSupportActionBar().setTitle("Edit Bookmark");
			}
		}
		EditText editSearch = findViewById(R.id.editTextSearch);
		editSearch.setOnEditorActionListener(new EditText.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Search, Done or a hardware Enter key-down each start a search, and returning
				// true consumes the event; other actions fall through to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
					|| actionId == EditorInfo.IME_ACTION_DONE
					|| event != null && event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					search_location(null);
				return true;
		    }
		    return false;
		  }
		});
		//set up the bookmark and the radar box once the map is ready
		try{
			// This callback runs onMapReady; map callbacks arrive on the main thread, so they
			// cannot run before onCreate returns, and by then bookmark and sims are set.
			SupportMapFragment  supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			if(supportMapFragment!=null)
				supportMapFragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(@NonNull GoogleMap googleMap) {
						BookmarkAddActivity.this.onMapReady(googleMap);
					}
				});
		}catch(Exception ex){
		}
	}
	
	/**
	 * In edit mode, the stored name and coordinates are copied into the fields and the marker is
	 * placed there before the listeners are attached.
	 */
	private void onMapReady(GoogleMap map) {
		mMap  = map;
		  //if edit mode, get the edit data set up to the screen
		  if(bookmark!=null){
			((EditText)findViewById(R.id.editTextName)).setText(bookmark.getAsString("location"));
			location_lat = bookmark.getAsDouble("lat");
			location_lng = bookmark.getAsDouble("lng");
			location_name = bookmark.getAsString("location");
			update_selected_marker(location_lat, location_lng, location_name);
		  }
		  //draw the Singapore Big Radar box on the map
		  if(mMap!=null){
			  // The box corners are read from entries 3 to 6 of sims.variable.radar_big and parsed
			  // as doubles; the fifth point repeats the first so the outline is closed.
			  double NWLat = Double.parseDouble(sims.variable.radar_big[3]);
			  double SELat = Double.parseDouble(sims.variable.radar_big[4]);
			  double NELng = Double.parseDouble(sims.variable.radar_big[5]);
			  double NWLng = Double.parseDouble(sims.variable.radar_big[6]);
				  mMap.addPolyline(new PolylineOptions()
						   .add(new LatLng(NWLat,SELat)
						   ,  	new LatLng(NELng,SELat)
						   ,    new LatLng(NELng,NWLng)
						   ,	new LatLng(NWLat,NWLng)
						   ,  	new LatLng(NWLat,SELat)
					   ).width(2).color(Color.BLACK).geodesic(true));
					//When Map is loaded, fit Singapore to the screen
			  mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				    @Override
				    public void onMapLoaded() {
				        fit_screen();
				    }
			  });
			//listener to updat current location through long click/hold
			mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener(){
				// A long click picks a new place: the marker moves there with an empty title,
				// which clears the name field, the search text is cleared, and reverse geocoding
				// then fills in the address as the name.
				public void onMapLongClick(LatLng latLng) {
						location_lat = latLng.latitude;
						location_lng = latLng.longitude;
						update_selected_marker(location_lat, location_lng, "");
						((EditText)BookmarkAddActivity.this.findViewById(R.id.editTextSearch)).setText("");
						sims.hideSoftKeyboard();
						update_location_name();
				}
			});
			mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			    @Override
			    public void onMarkerDragStart(Marker marker) {

			    }

			    @Override
			    public void onMarkerDragEnd(Marker marker) {
			    	// Dropping the dragged marker is handled like a long click: the new position
			    	// is stored, the search text is cleared and the name is looked up again.
			    	location_lat = marker.getPosition().latitude;	
			    	location_lng = marker.getPosition().longitude;
					update_selected_marker(location_lat, location_lng, "");
					((EditText)BookmarkAddActivity.this.findViewById(R.id.editTextSearch)).setText("");
					sims.hideSoftKeyboard();
					update_location_name();
			    }

			    @Override
			    public void onMarkerDrag(Marker marker) {

			    }
			});
		  }
	}
	
	/**
	 * Registers a callback that stores the map and turns on the my-location layer only when fine
	 * or coarse location permission is granted; the mMap check makes the onResume call do nothing
	 * once the map exists.
	 */
	private void setUpMapIfNeeded() {
	    // Do a null check to confirm that we have not already instantiated the map.
	    if (mMap == null) {
	      try{
	        SupportMapFragment  supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
	            .findFragmentById(R.id.map);
	        if(supportMapFragment!=null)
	          supportMapFragment.getMapAsync(new OnMapReadyCallback() {
	            @Override
	            public void onMapReady(@NonNull GoogleMap googleMap) {
	              mMap = googleMap;
	              if (ActivityCompat.checkSelfPermission(BookmarkAddActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.checkSelfPermission(BookmarkAddActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
					return;
		  		  }

				  mMap.setMyLocationEnabled(true);
	            }
	          });
	      }catch(Exception ex){
	        if(mMap!=null){
	          setUpMap();
	        }
	      }
	    }
	  }
	  
	  private void setUpMap() {
	    
	  }
	
	/**
	 * Moves the camera to these corners with 10 px padding; mMap must already be set, which holds
	 * when this runs from the map-loaded callback.
	 */
	public void fit_screen(){
		// bounds covering Singapore
	    LatLngBounds bounds = new LatLngBounds(new LatLng(1.238387942314148, 103.59843444824219), new LatLng(1.4772729873657227, 104.0550537109375));
	    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
	}
	  @Override
	  protected void onResume() {
	    super.onResume();
	    setUpMapIfNeeded();
	  }
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	      // Inflate the menu; this adds items to the action bar if it is present.
	      getMenuInflater().inflate(R.menu.menu_bookmark_add, menu);
	      return true;
	  }
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		  int id = item.getItemId();
		  // The home arrow and Cancel both leave without saving; Save validates and stores through
		  // update_bookmark.
		  if (id == android.R.id.home || id == R.id.cancel) {
			  super.onBackPressed(); 
			  return true;
	        }else if (id == R.id.save) {
	        	update_bookmark();
	        	return true;
	        }
	        return super.onOptionsItemSelected(item);
	    }
	  
	/**
	 * Creates the marker on the first call, with a shadowed flag icon anchored at its bottom
	 * centre so the flag's base sits on the point; later calls only move it. The name field is
	 * always overwritten with title, so any typed name is replaced whenever the marker moves.
	 */
	private void update_selected_marker(double lat , double lng, String title){
		  if(selectedMarker==null){
			  Bitmap icon = BitmapFactory.decodeResource(getResources(),
	      			R.mipmap.flag_start);
			  icon = sims.addBitmapShadow(icon, icon.getHeight(), icon.getWidth(), Color.BLACK, 3, 1.0f, 3f);
			  selectedMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng))
						.icon(BitmapDescriptorFactory.fromBitmap(icon)).
						anchor(0.5f, 1.0f).title("Bookmark Here").
						snippet(title).draggable(true));
		  }else{
			  selectedMarker.setPosition(new LatLng(lat, lng));
			  selectedMarker.setSnippet(title);
		  }
		  ((EditText)findViewById(R.id.editTextName)).setText(title);
	  }
	  /**
	   * The view argument is not used (the editor-action listener passes null); empty search text
	   * does nothing.
	   */
	  public void search_location(View view){
		  String editTextSearchValue = ((EditText)findViewById(R.id.editTextSearch)).getText().toString();
		  if(!editTextSearchValue.isEmpty()){
			  sims.hideSoftKeyboard();
			  // Markers left from the previous search are taken off the map before the list is
			  // replaced.
			  if(searchResult!=null && searchResult.size()>0){
					  for(int i=0;i<searchResult.size();i++)
						  searchResult.get(i).remove();
			  }
			  searchResult = new ArrayList<Marker>();
			  //convert input into possible address
				Geocoder coder = new Geocoder(this);
				  if(Geocoder.isPresent())
				  try {
				      // The query is sent with ",Singapore" appended, and at most one result is
				      // requested.
				      List<Address> foundGeocode = coder.getFromLocationName(editTextSearchValue+",Singapore", 1);
				      for (Address address : foundGeocode) {
				    	searchResult.add(mMap.addMarker(new MarkerOptions().position(new LatLng(address.getLatitude(), address.getLongitude()))
								.title(address.getAddressLine(0))));
				      }
					  // A single hit becomes the selection: coordinates and address line are
					  // copied, the shared marker moves there, the temporary marker is removed and
					  // the camera zooms to level 15. No hit shows a warning.
					  if(searchResult.size()==1){
						  location_lat = searchResult.get(0).getPosition().latitude;
						  location_lng = searchResult.get(0).getPosition().longitude;
						  location_name = searchResult.get(0).getTitle();
						  update_selected_marker(location_lat, location_lng, location_name);
						  searchResult.get(0).remove();
						  searchResult = new ArrayList<Marker>();
						  mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location_lat, location_lng), 15));
					  }
					  else if(searchResult.isEmpty()){
						  sims.warning("Not Found!");
					};
				  } catch (IOException ex) {
				      ex.printStackTrace();
				  }
		  }
	  }
	  
	  /**
	   * Reverse-geocodes the current coordinates and, when an address is found, uses its first
	   * address line as the name and marker title.
	   */
	  private void update_location_name(){
		  // Example: call A stores 23456, then call B stores 71234; when A's lookup ends, its key
		  // no longer matches, so its address is dropped and B's result stands.
		  int key = update_location_key = sims.get_random_number_from(11111, 99999);
		  Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		  if(Geocoder.isPresent())
			try {
			    List<Address> foundGeocode = geocoder.getFromLocation(location_lat,location_lng, 1);
			    if(foundGeocode!=null && foundGeocode.size()>0) {
						if(key == this.update_location_key){
							String address = foundGeocode.get(0).getAddressLine(0);
							location_name = address;
							update_selected_marker(location_lat, location_lng, address);
						}
			    }
			} catch (IOException ex) {
			    ex.printStackTrace();
			}
	  }
	  
	  private void update_bookmark(){ 
		  // Example: lat 1.3 with lng 0 fails the check, and so does an empty name field; either
		  // way a warning is shown and nothing is saved.
		  if(	location_lat==0||
			location_lng==0||
			((EditText)findViewById(R.id.editTextName)).getText().toString().isEmpty()){
			  		sims.warning(getString(R.string.msg_fields_required));
		  }else{
			  // Editing overwrites location, lat and lng and resets alert_dt, while keeping the
			  // row's id and alert flag.
			  if(bookmark!=null){
				  bookmark.remove("location");
				  bookmark.put("location", ((EditText)findViewById(R.id.editTextName)).getText().toString());
				  bookmark.remove("lat");
				  bookmark.put("lat", location_lat);
				  bookmark.remove("lng");
				  bookmark.put("lng", location_lng);
				  bookmark.remove("alert_dt");
				  bookmark.put("alert_dt", String.valueOf(sims.getDateTime(-864000)));	//alert datetime set to -864000secs (10days ago)
			  }
			  else{
				  //Bookmark not found, create a fresh key-pair values to update in DB
					bookmark = new ContentValues();
					// A new row always gets alert "0", so new bookmarks always take the local-save
					// branch below.
					bookmark.put("id", sims.getUniqueID());
					bookmark.put("location", ((EditText)findViewById(R.id.editTextName)).getText().toString());
					bookmark.put("lat", location_lat);
					bookmark.put("lng", location_lng);
					bookmark.put("alert", "0");
					bookmark.put("alert_dt", String.valueOf(sims.getDateTime(-864000)));
				}
				// With alerts on, the values are copied into finals for the worker thread, which
				// sends them to the server. The row is saved and the screen closed only when the
				// reply's status is "yes" (any case); otherwise the server's msg or a generic
				// failure warning is shown and the screen stays open.
				if(bookmark.getAsInteger("alert")==1){
					// editID is set here, because only rows loaded for editing can have alert 1.
					final String id = editID;
					final double lat = location_lat;
					final double lng = location_lng;
					final String location = ((EditText)findViewById(R.id.editTextName)).getText().toString();
					new Thread(new Runnable(){
						public void run(){
							JSONObject obj = sims.jsonFromUrl(sims.getUrlAlertAdd(id, location,lat,lng));
							try{
									if(obj!=null && obj.getString("status").equalsIgnoreCase("yes")){
										//server accepted the alert, save the bookmark
										myDB.replace_bookmark(bookmark);
										// finish is posted to the UI thread because this code runs
										// on the worker thread.
										runOnUiThread(new Runnable(){
											public void run(){
												goback();
											}
										});
									}else if(obj!=null && obj.has("msg")){
										sims.warning(obj.getString("msg"));
									}else{
										sims.warning(getString(R.string.msg_update_server_failed));
									}
								}catch(JSONException e){
									e.printStackTrace();
									sims.warning(getString(R.string.msg_update_server_failed));
								}
						}
					}).start();
				}else{
					// With alerts off, the row is saved locally and the screen closes straight
					// away; runOnUiThread runs the task at once when called on the UI thread.
					myDB.replace_bookmark(bookmark);
					runOnUiThread(new Runnable(){
						public void run(){
							goback();
						}
					});
				}
		  }
	  }
	  
	  private void goback(){
		  finish();
	  }
}

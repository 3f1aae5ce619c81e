/*
 * Runs the whole app in one activity that swaps screens inside a single FrameLayout: the walk map,
 * a waypoint view, a waypoint list or menu, the elevation profile, an intro and a main menu.
 * changestatus sets the logical state in status, and changeinstance builds the matching screen.
 * Start-up goes through onCreate, suiteoncreate, initfragment and loadpreferences to runspecific,
 * which uses saved credentials, or a login form and HTTP queries, to pick a route code. Route zips
 * are unpacked and GPX parsed on worker threads, then the UI thread loads the Game and calls
 * playgame. Fused location fixes drive updateUI, which follows the walker, dims the screen and
 * opens nearby waypoints.
 */
package com.brirolio.toshonair;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brirolio.gamelib.Game;
import com.brirolio.gamelib.GameRect;
import com.brirolio.maplib.Carte;
import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Parcours;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.Alert;
import com.brirolio.misclib.Compass;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.ListAdapter;
import com.brirolio.misclib.Liste;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Pedometer;
import com.brirolio.misclib.Photo;
import com.brirolio.misclib.Popup;
import com.brirolio.misclib.Result;
import com.brirolio.misclib.ScreenAppear;
import com.brirolio.misclib.User;
import com.brirolio.morelib.Pano360;
import com.brirolio.vuforia.ObjectTargets;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.google.vr.sdk.widgets.video.VrVideoView;
import com.randosmart.walk.Common;
import com.randosmart.walk.Profil;
import com.randosmart.walk.Walk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity registers itself for Play services connection, fused location, permission results
 * and every map event, so each callback below runs on the one instance stored in the static
 * activity field.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
	LocationListener, EasyPermissions.PermissionCallbacks, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback,
	GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveStartedListener,
	GoogleMap.OnMapClickListener, GoogleMap.OnPolylineClickListener {

	/**
	 * Opaque beige in ARGB, used as the background of the elevation profile.
	 */
	public static final int Color_Beige = 0xffedebdf;

	/**
	 * Screen identifiers for changeinstance, stored in instance and oldinstance and tested by
	 * bottombar to pick its buttons.
	 */
	public static final int INST_MAP = 1;
	public static final int INST_POIVIEW = 3;
	public static final int INST_POIVIEW2 = 5;
	public static final int INST_RELIEF = 7;
	public static final int INST_INTRO = 11;
	public static final int INST_MENUNEW = 12;
	/**
	 * STATE_MENUNEW and STATE_CREDITS share one namespace with the instance-level STATE_*
	 * constants below, because all of them are stored in status and used as switch labels, so
	 * every value must stay distinct.
	 */
	public static final int STATE_MENUNEW = 24;
	public static final int STATE_CREDITS = 25;
	/**
	 * Font files passed to Common.setfonts each time a screen is built.
	 */
	private static final String[] FONTS = {"Montserrat-Bold.otf", "Montserrat-SemiBold.otf", "Montserrat-Regular.otf", "Montserrat-Light.otf"};

	/**
	 * Current logical state, read by the location, compass, marker and gesture callbacks to decide
	 * what to do; it is 0 until loadpreferences sets STATE_EDIT.
	 */
	public static int status;
	/**
	 * Cumulative pinch scale for the elevation profile, clamped in onScale to the profile's own
	 * limits.
	 */
	private static float mScale = 1.0f;

	public static Misc misc;
	public static MainActivity activity;
	private static Pedometer pedometer;
	private static Compass compass;
	public static Alert alert;
	/**
	 * While true, Parcours.checkall at start-up and the saving of fetched routes in launchothergpx
	 * are both skipped.
	 */
	private static boolean generic = true;
	public static User user;
	public static FrameLayout mainview;

	private static GestureDetector gestureDetector;
	private static ScaleGestureDetector mScaleDetector;

	public static Common common;
	public static Result result;
	public static Profil profil;
	public static Parcours choosenparcours;
	public static Photo photo;
	public static Pano360 pano360;

	/**
	 * lastusertouch is the time in ms of the last touch and drives dimming; lastuserinteract is
	 * the last deliberate map interaction and pauses GPS following for DELAY_ACT.
	 */
	private static long lastusertouch;
	private static long lastuserinteract;
	/**
	 * DELAY_ACT is how many ms without interaction pass before the camera follows GPS again.
	 * DELAY_DIM is how long without a touch before dimming starts, and dimming then ramps over
	 * another DELAY_DIM. LOWBRIGHT is the brightness floor in percent, and MINSIZEAVAIL is the
	 * free-storage floor in MB checked at start-up.
	 */
	private static final long DELAY_ACT = 10000;
	private static final long DELAY_DIM = 15000;
	private static final int LOWBRIGHT = 10;
	private static final int MINSIZEAVAIL = 500;

	public static Location mCurrentLocation;
	public static Location mLastLocation;
	public static LocationRequest mLocationRequest;
	public static GoogleApiClient mGoogleApiClient;
	/**
	 * Fused location request intervals in ms: the normal one and the fastest one accepted.
	 */
	private static final int LOCALISATION_INTERVAL = 1000;
	private static final int LOCALISATION_INTERVAL_MINI = 500;
	public static HTTPManager httpmanager;
	/**
	 * Name of the GPX entry inside the zip being handled, shared by runloadedparcours,
	 * runloadedzipparcours and the unzip worker thread.
	 */
	private static String namegpxinzip;
	/**
	 * Stack of nested route base names: runloadedzipparcours pushes one and decrootgpx pops one,
	 * so while routes are nested its size follows rootgpx.
	 */
	private static ArrayList<String> namegpx;
	/**
	 * playhandler delays the intro or the code check by 3 s. playdone stops play from running
	 * twice when both a tap and the timer fire.
	 */
	private static Handler playhandler;
	private static boolean playdone;

	public static Liste[] liste;
	/**
	 * nearwpt is the waypoint that triggered the POI view or was chosen for it, memonearwpt keeps
	 * the one last shown, and currentwpt is the one that bottombar and launchothergpx act on.
	 */
	private static Waypoint nearwpt;
	private static Waypoint memonearwpt;
	public static Waypoint currentwpt;
	/**
	 * False when a waypoint was reached while the app was hidden, so onResume opens it on return.
	 */
	private static boolean pointdejavu;
	private static int instance;
	private static int oldinstance;
	/**
	 * True between onResume and onPause; the POI view is built automatically only while this is
	 * true.
	 */
	private static boolean appvisible;

	public static GPX gpx;
	public static Carte carte;
	public static Popup popup;
	/**
	 * Screen brightness in percent: brightnessori is the system value read at start, and
	 * brightnessinstant is the value currently applied while dimming.
	 */
	public static int brightnessori;
	public static int brightnessinstant;

	public static Walk walk;
	public static Game game;

	/**
	 * Fallback map centre used when no location is known.
	 */
	private static final double LNG_CENTRE = 2.5;
	private static final double LAT_CENTRE = 46.7;
	/**
	 * Depth of routes nested by opening them from waypoints, 0 for the top route. A nonzero depth
	 * changes back navigation and which bottom bar buttons appear.
	 */
	private static int rootgpx;

	/**
	 * Text size passed to the intro walk screen.
	 */
	private static final int TEXTINTROSIZE = 48;

	public final int STATE_EDIT = 3;
	public final int STATE_WALK = 4;
	public final int STATE_POI = 8;
	public final int STATE_POIRECORD = 9;
	public final int STATE_POIWALK = 10;
	public final int STATE_LISTPOIWALK = 12;
	public final int STATE_POIWALKFROMLIST = 13;
	public final int STATE_RELIEF = 15;
	public final int STATE_MENUWALK = 16;
	public final int STATE_POIWALKFROMRELIEF = 19;

	static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
	static final int REQUEST_PERMISSION_PEDO = 1005;
	static final int REQUEST_PERMISSION_GPS = 1006;
	static final int REQUEST_PERMISSION_CAMERA = 1007;
	static final int REQUEST_PERMISSION_MICRO = 1008;
	static final int REQUEST_PERMISSION_FILE = 1009;

	private ImageView derbybtn;
	public String fbkey;
	public String derbycode;
	private EditText derbyetlogin;
	private EditText derbyetcode;
	public String derbylogin;
	public String derbylaunch;
	public int derbyid;

	/**
	 * Time of the last compass-driven camera update, used for the 50 ms throttle.
	 */
	private long oldupdatecompass = 0;
	/**
	 * Route description returned by the code query when a newer version must be downloaded by
	 * reloadcode.
	 */
	private Parcours parcoursnouv;
	/**
	 * launchderby overwrites begincode and basename from derbylaunch before they are used.
	 */
	private String begincode = "tosh";
	private String basename = "@tosh";
	private String zipinasset = "";

	private String titre = "#Tosh' On Air#";
	private String datezip = "2021-04-01";

	/**
	 * Map mode remembered while a walk route is loaded, restored when a route is opened in a
	 * non-walk status.
	 */
	private static int memomodecarte;

	/**
	 * Name of the waypoint that holds the credits page; if it exists, the credits button is
	 * offered.
	 */
	private static String CREDITS = "#Credits";
	/**
	 * Set once the derby start path has moved on, so that the 3 s timer and the code reply in
	 * launchderby cannot both continue.
	 */
	private boolean suitespecificdone = false;

	/**
	 * Game calls this through Game.fullscreen to get its own frame. The game's normalised size is
	 * scaled to fit the screen while keeping its aspect ratio: a 1080x1920 design on a 1080x2340
	 * screen gives w 1080, h 1920, x 0 and y 210. When the design is relatively wider than the
	 * screen, the height is capped and the width derived from it instead.
	 */
	private Runnable fullscreen = new Runnable() {
		@Override
		public void run() {
			// Markers and the trace are rebuilt before the map is shrunk or hidden behind the
			// game.
			gpx.preparemarkers();
			Carte.resettrace(true);
			int w = Misc.width;
			int h = w * game.getnormheight() / game.getnormwidth();
			if (h > Misc.height) {
				h = Misc.height;
				w = h * game.getnormwidth() / game.getnormheight();
			}
			int x = (Misc.width - w) / 2;
			int y = (Misc.height - h) / 2;
			if (y < Misc.givesize(25)) {
				y = (Misc.height - h - Misc.givesize(25)) / 2;
				y += Misc.givesize(25);
				if (y + h > Misc.height)
					y = Misc.height;
				y = Misc.height - h;
			}
			// The frame gets the id framerun so removebackgroundgame can find and remove it later.
			FrameLayout root = MiscView.initv(new MiscRect(x, y, w, h));
			root.setId(R.id.framerun);
			game.setrunview(root);
			mainview.setBackgroundColor(Color.WHITE);
			mainview.addView(root);
			// With no init sequence, the map stays visible but is shrunk to the game's rectangle,
			// with its credits and scale hidden. With an init sequence, the map is hidden
			// entirely.
			if (!game.hasinitsequence()) {
				findViewById(R.id.credits).setVisibility(View.INVISIBLE);
				findViewById(R.id.scale).setVisibility(View.INVISIBLE);
				RelativeLayout rl = findViewById(R.id.relativemap);
				MiscView.placeview(rl, new MiscRect(x, y, w, h));
			}
			else {
				RelativeLayout rl = findViewById(R.id.relativemap);
				rl.setVisibility(View.GONE);
			}
			// The bottom bar stays hidden while the game runs; removebackgroundgame shows it
			// again.
			FrameLayout botview = findViewById(R.id.bottombar);
			botview.setVisibility(View.GONE);
		}
	};

	/**
	 * Game calls this through Game.endfullscreen when it gives up the screen. With a first
	 * sequence, aftergame decides what follows: the literal CODE@EXIT ends the module and any
	 * other non-empty value opens that route. A finished game then ends at the top route or steps
	 * back one nesting level; otherwise the map returns.
	 */
	private Runnable endfullscreen = new Runnable() {
		@Override
		public void run() {
			if (game.hasfirstsequence()) {
				if (game.aftergame.equalsIgnoreCase("CODE@EXIT"))
					endmodule();
				else if (!game.aftergame.isEmpty()) {
					launchothergpx(game.aftergame);
				}
				else if (Game.isfinished()) {
					if (rootgpx == 0)
						endmodule();
					else {
						backarrow(false);
					}
				}
				else {
					removebackgroundgame();
				}
			}
			else {
				// With no first sequence, the map always returns. Back navigation runs only for an
				// unfinished game, and the touch time is reset so the screen does not dim straight
				// away.
				removebackgroundgame();
				if (!Game.isfinished())
					backarrow(true);
				lastusertouch = System.currentTimeMillis();
			}
		}
	};

	/**
	 * Handles the reply to checkandlaunchderby, read from #temp.txt, which is then deleted so the
	 * next request starts clean. A null array ends the app. An empty array, or a first entry that
	 * is not an object, also clears the saved login before exiting. Otherwise the first object
	 * becomes Game.derbyuser and the route starts.
	 */
	private void rcheckderbyid(){
		Misc.closeprogressdialog();
		JSONArray l = Misc.lirejsontab("#temp.txt");
		Misc.givefile("#temp.txt").delete();

		if (l == null) Alert.alerte(activity.getResources().getString(R.string.txt_avis3), "Oups! Problème de connexion, réessayez plus tard.", 1,
				new ParamRunnable(null) {
					@Override
					public void run() {
						finish(); System.exit(0);
					}
				}, null);
		else if (l.length() < 1 || l.optJSONObject(0) == null)
			Alert.alerte(activity.getResources().getString(R.string.txt_avis3), "Oups! Problème de connexion, login inexistant.", 1,
			new ParamRunnable(null) {
				@Override
				public void run() {
					// the next start shows the login form
					PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).edit().remove("Login").commit();
					finish(); System.exit(0);
				}
			}, null);
		else {
			Game.derbyuser = l.optJSONObject(0).toString();
			launchderby();
		}
	}

	/**
	 * Start-up path when saved derby credentials exist. A GET with the URL-encoded operation and
	 * login writes its reply to #temp.txt. The callback frees the command, then posts
	 * rcheckderbyid to the UI thread.
	 */
	private void checkandlaunchderby(){
		Misc.openprogressdialog(Misc.activity.getResources().getString(R.string.texte_encours));
		HTTPManager.newcommand(false, "https://www.derbyserver.example/derbylist.php?operation=" + Uri.encode(derbycode) + "&login=" + Uri.encode(derbylogin),
			"#temp.txt", "GET", null, false, 0,
				new ParamRunnable(null) {
					@Override
					public void run() {
						if (param != null) ((HTTPCommand) param).set_free();
						Misc.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								rcheckderbyid();
							}
						});
					}
				});
	}

	/**
	 * Downloads the newer route zip to <name>.zip, passing the expected size along. If the file
	 * then exists, the title is stored as its description and saved in preference slot 0. In every
	 * case runspecificsuite continues.
	 */
	private void reloadcode(){
		Misc.openprogressdialogbar(Misc.activity.getResources().getString(R.string.txt_main5));
		HTTPManager.newcommand(false, parcoursnouv.link, parcoursnouv.name + ".zip",
				"GET", null, false, parcoursnouv.size,
				new ParamRunnable(null) {
					@Override
					public void run() {
						if (param != null) ((HTTPCommand) param).set_free();
						Misc.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Misc.closeprogressdialog();
								if (Misc.givefile(parcoursnouv.name + ".zip").exists()){
									parcoursnouv.desc = titre;
									parcoursnouv.savepref(Misc.activity, 0);
								}
								runspecificsuite();
							}
						});
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		misc = new Misc(activity);
		Misc.debug("Begin", false);
		// The FCM token arrives asynchronously and is stored in fbkey. Until then fbkey is null,
		// and rcheckderbylogin sends whatever value it holds at that moment.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (!task.isSuccessful()) {
					Log.w("FCM", "Fetching FCM registration token failed", task.getException());
					return;
				}
				fbkey = task.getResult();
			}
		});
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Misc.initMetrics(metrics, 0);
		// Status bar height comes from the platform dimen. The fallback is 24 dp on M and later,
		// or 25 dp before, rounded up: 24 x 2.625 density gives 63 px.
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
			Misc.statusbar = activity.getResources().getDimensionPixelSize(resourceId);
		else
			Misc.statusbar = (int) Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25)
					* activity.getResources().getDisplayMetrics().density);
		user = new User();
		User.init(activity);
		alert = new Alert(activity);
		common = new Common(activity);
		photo = new Photo(activity);
		pano360 = new Pano360(activity);
		Misc.pedometer = new Pedometer(this);
		compass = new Compass(this);
		// Compass bearings rotate the map only in walk state with compass mode on, and at most
		// every 50 ms.
		compass.setListener(new Compass.CompassListener() {
			@Override
			public void onNewAzimuth(float azimuth) {
				if (status != STATE_WALK)
					return;
				if (!Carte.compasson)
					return;
				// at most one camera update every 50 ms
				if (System.currentTimeMillis() - oldupdatecompass < 50)
					return;
				oldupdatecompass = System.currentTimeMillis();
				updateCamera(azimuth);
			}
		});
		Misc.videcache(true, true);
		ContentResolver resolver = getContentResolver();
		// A system value of 204, for example, becomes 204*100/255 = 80 percent.
		try {
			// If the setting is missing both stay at their previous value, 0 on a fresh process.
			// The system keeps 0-255; the app works in percentages.
			brightnessinstant = brightnessori = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS) * 100 / 255;
		} catch (Settings.SettingNotFoundException e) {
		}
		// Below MINSIZEAVAIL (say 400 MB free), the alert ends the app, and the return keeps
		// suiteoncreate from running, so nothing else is built.
		File dir = getApplicationContext().getFilesDir();
		// free space in MB
		if (Math.round(dir.getFreeSpace() / 1048576.0) < MINSIZEAVAIL) {
			Alert.alerte(activity.getResources().getString(R.string.txt_avis3),
					activity.getResources().getString(R.string.txt_main12), 1,
					new ParamRunnable(null) {
						@Override
						public void run() {
							finish();
							System.exit(0);
						}
					}, null);
			return;
		}
		// Missing Play services only shows an alert, and start-up still continues. Acknowledging
		// the alert offers the resolution dialog, whose result comes back to onActivityResult.
		if (!isGooglePlayServicesAvailable()) {
			Alert.alerte(activity.getResources().getString(R.string.txt_avis3),
					activity.getResources().getString(R.string.txt_main8), 1,
					new ParamRunnable(null) {
						@Override
						public void run() {
							acquireGooglePlayServices();
						}
					}, null);
		}
		suiteoncreate();
	}

	/**
	 * Builds the route, map, popup, result, profile, HTTP and walk helpers, resets state to the
	 * top level and starts a fresh Play services client. It runs from onCreate and again after the
	 * resolution dialog succeeds, so an already connected client is disconnected first.
	 */
	private void suiteoncreate() {
		gpx = new GPX(activity);
		carte = new Carte(activity);
		Carte.withfiltre = true;
		Carte.setgpx(gpx);
		popup = new Popup(activity);
		result = new Result(activity);
		profil = new Profil(activity);
		httpmanager = new HTTPManager(activity);
		walk = new Walk(activity);
		initgame();
		status = 0;
		nearwpt = null;
		rootgpx = 0;
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();
		buildGoogleApiClient();
		// Without a client the app stays on an alert and never sets its content view.
		if (mGoogleApiClient == null) {
			Alert.alertesimple(activity.getResources().getString(R.string.txt_avis3),
					activity.getResources().getString(R.string.txt_main9));
			return;
		}
		// connect is asynchronous; onConnected requests location updates once the connection
		// succeeds.
		mGoogleApiClient.connect();
		initfragment();
	}

	/**
	 * Requests fixes every 1000 ms, never faster than 500 ms, at high accuracy. The content view
	 * must be set before mainview is looked up. A non-null mLocationRequest is what later lets
	 * savepreferences and loadpreferences run.
	 */
	private void initfragment() {
		createdetector();
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(LOCALISATION_INTERVAL);
		mLocationRequest.setFastestInterval(LOCALISATION_INTERVAL_MINI);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mainview = findViewById(R.id.containerall);
		checkGps();
		if (!generic)
			Parcours.checkall(1);
		// Only a fresh start (status 0) loads saved preferences and starts the derby flow.
		if (status == 0) {
			removeactionbar();
			loadpreferences();
		}
	}

	/**
	 * Handles one back step from the current state and returns true if it did; false lets the
	 * caller treat the press as leaving. Sub-views return to the screen they came from. Nested
	 * routes step back one level, asking first when a game would be cut off. A game with a back
	 * sequence receives backpress. With forcebackapp, handling stops after the sub-view cases.
	 */
	private boolean backarrow(boolean forcebackapp) {
		if (status == STATE_CREDITS) {
			common.closeviewpoi();
			changestatus(STATE_MENUNEW);
			return true;
		}
		else if (status == STATE_RELIEF && gpx.hastrack()) {
			changestatus(STATE_MENUNEW);
			return true;
		}
		else if ((status == STATE_WALK || status == STATE_LISTPOIWALK) && gpx.hastrack()
				&& (rootgpx == 0)) {
			// The map position is saved before leaving the walk view so it can be restored later.
			if (status == STATE_WALK)
				Carte.memopoint();
			changestatus(STATE_MENUNEW);
			return true;
		}
		else if (status == STATE_POIWALK) {
			common.closeviewpoi();
			status = STATE_WALK;
			Carte.gothere = true;
			changeinstance(INST_MAP);
			return true;
		}
		else if (status == STATE_POIWALKFROMLIST) {
			common.closeviewpoi();
			status = STATE_LISTPOIWALK;
			changeinstance(INST_POIVIEW2);
			return true;
		}
		else if (status == STATE_POIWALKFROMRELIEF) {
			common.closeviewpoi();
			status = STATE_RELIEF;
			changeinstance(INST_RELIEF);
			return true;
		}
		else if (forcebackapp) return false;
		else if (rootgpx != 0) {
			// Inside a nested route, a game with no back sequence needs confirmation before
			// decrootgpx tears it down. A running game that has a back sequence handles the press
			// itself.
			if (!game.isempty() &&(game.hasinitsequence() || game.hasfirstsequence())) {
				if (!game.hasbacksequence()) {
					String mes = activity.getResources().getString(R.string.txt_main7);
					Alert.alerte(activity.getResources().getString(R.string.txt_avis3), mes, 2,
							new ParamRunnable(null) {
								@Override
								public void run() {
									decrootgpx();
								}
							}, null);
					return true;
				}
				else if (Game.isrunning()) {
					game.runseqalone("backpress", null);
					return true;
				}
			}
			decrootgpx();
			return true;
		}
		else if (!game.isempty() &&(game.hasinitsequence() || game.hasfirstsequence())) {
			if (!game.hasbacksequence())
				return false;
			else if (Game.isfinished())
				return false;
			else {
				game.runseqalone("backpress", null);
				return true;
			}
		}
		else return false;
	}

	/**
	 * Saves preferences and exits in two cases: the route is at the top level and the package name
	 * differs from the one compared, or route and game are both empty. Otherwise it returns to the
	 * top level with an empty route and game and replays; with both empty, playgame goes on to
	 * runspecific.
	 */
	private void endmodule() {
		boolean gpx2 = false;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			gpx2 = info.packageName.equalsIgnoreCase("com.brirolio.gpx2");
		} catch (PackageManager.NameNotFoundException e) {
			gpx2 = false;
		}
		if ((!gpx2 && rootgpx <= 0) || (gpx.isempty() && game.isempty())) {
			savepreferences(false);
			finish();
			System.exit(0);
		}
		else {
			rootgpx = 0;
			gpx = new GPX(activity);
			initgame();
			playgame();
		}
	}

	/**
	 * A back press that backarrow does not handle asks for confirmation before endmodule.
	 */
	@Override
	public void onBackPressed() {
		if (backarrow(false))
			return;
		String mes = activity.getResources().getString(R.string.txt_main7);
		Alert.alerte(activity.getResources().getString(R.string.txt_avis3), mes, 2,
				new ParamRunnable(null) {
					@Override
					public void run() {
						endmodule();
					}
				}, null);
	}

	/**
	 * Creates an empty Game and installs this activity's runnables as Game's static hooks. The
	 * hooks stay on Game even when loadgpxthread replaces the instance with Game.load.
	 */
	private void initgame() {
		game = new Game();
		Game.activity = activity;
		Game.fullscreen = fullscreen;
		Game.endfullscreen = endfullscreen;
		Game.checkcamera = checkcamera;
		Game.checkpedo = checkpedo;
		Game.launchvuforia = launchvuforia;
		Game.launch360 = launch360;
	}

	private Runnable checkpedo = new Runnable() {
		public void run() {
			checkPedo();
		}
	};

	private Runnable checkcamera = new Runnable() {
		public void run() {
			checkCamera();
		}
	};

	/**
	 * Starts the object-target activity with the intent Game prepared; its result comes back under
	 * request code 2000.
	 */
	private Runnable launchvuforia = new Runnable() {
		public void run() {
			Game.intentvuforia.setClass(activity, ObjectTargets.class);
			startActivityForResult(Game.intentvuforia, 2000);
		}
	};

	private void optimmemory() {
		System.gc();
		checkmemory();
	}

	private void checkmemory() {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(memoryInfo);
	}

	/**
	 * Sets the logical state and opens its screen. Each case assigns status before any recursion
	 * or screen build, because changeinstance and bottombar read it. STATE_MENUNEW only routes:
	 * with no track it becomes the list (for menu routes) or the walk map; inside a nested route
	 * it becomes the walk map; otherwise it opens the menu screen.
	 */
	public void changestatus(int newstatus) {
		Misc.initcutout();
		switch (newstatus) {
			case STATE_MENUNEW:
				status = newstatus;
				Carte.memopoint();
				if (!gpx.hastrack()) {
					if (gpx.ismenu())
						changestatus(STATE_LISTPOIWALK);
					else
						changestatus(STATE_WALK);
				}
				else {
					if (rootgpx > 0)
						changestatus(STATE_WALK);
					else
						changeinstance(INST_MENUNEW);
				}
				break;
			case STATE_WALK:
				status = newstatus;
				Carte.gothere = true;
				changeinstance(INST_MAP);
				break;
			case STATE_POI:
			case STATE_POIWALK:
			case STATE_POIRECORD:
				// currentwpt is cleared so changeinstance takes the waypoint from nearwpt or from
				// the remembered point.
				currentwpt = null;
				status = newstatus;
				changeinstance(INST_POIVIEW);
				break;
			case STATE_POIWALKFROMLIST:
				currentwpt = null;
				status = newstatus;
				changeinstance(INST_POIVIEW);
				break;
			case STATE_POIWALKFROMRELIEF:
				currentwpt = null;
				status = newstatus;
				changeinstance(INST_POIVIEW);
				break;
			case STATE_LISTPOIWALK:
				status = newstatus;
				Carte.memopoint();
				liste = gpx.listpoi(true, null, true);
				// An empty listing shows an alert and leaves the current screen in place, although
				// status has already changed.
				if (liste == null) {
					String mes = activity.getResources().getString(R.string.txt_avis7);
					Alert.alertesimple(activity.getResources().getString(R.string.txt_avis3), mes);
					return;
				}
				changeinstance(INST_POIVIEW2);
				break;
			case STATE_RELIEF:
				status = newstatus;
				Carte.memopoint();
				changeinstance(INST_RELIEF);
				break;
			// The intro is shown only at the top route; nested routes go to the menu screen
			// instead.
			case STATE_MENUWALK:
				status = newstatus;
				Carte.memopoint();
				if (rootgpx == 0)
					changeinstance(INST_INTRO);
				else
					changeinstance(INST_MENUNEW);
				break;
		}
	}

	/**
	 * Adds one large spinner, 100 scaled units in size; while it exists, a second call does
	 * nothing. hideprogressbar or clearcontainer removes it.
	 */
	private void showprogressbar() {
		ProgressBar progressBar = mainview.findViewById(R.id.progressbar);
		if (progressBar != null)
			return;
		progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
		progressBar.setId(R.id.progressbar);
		MiscView.placeview(progressBar, new MiscRect(-1, -1,
			Misc.givesize(100), Misc.givesize(100)));
		mainview.addView(progressBar);
	}

	private void hideprogressbar() {
		ProgressBar progressBar = mainview.findViewById(R.id.progressbar);
		if (progressBar != null) {
			mainview.removeView(progressBar);
		}
	}

	/**
	 * Removes the spinner and every child of mainview after the first, which is kept, then shows
	 * or hides the map layout.
	 */
	private void clearcontainer(boolean displaymap) {
		hideprogressbar();
		while (mainview.getChildCount() > 1)
			mainview.removeViewAt(1);
		if (displaymap){
			RelativeLayout rl = findViewById(R.id.relativemap);
			rl.setVisibility(View.VISIBLE);
		}
		else {
			RelativeLayout rl = findViewById(R.id.relativemap);
			rl.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the screen for newinstance inside mainview. With route and game both empty, it only
	 * ensures the map fragment exists (onMapReady arrives asynchronously) and clears the
	 * container. Otherwise it passes the shared view, route, game and fonts to Common. Each screen
	 * then clears the container, builds its content and, on most screens, adds the bottom bar
	 * last.
	 */
	public void changeinstance(int newinstance) {
		oldinstance = instance;
		instance = newinstance;
		optimmemory();
		showprogressbar();
		if (gpx.isempty() && game.isempty()) {
			if (!Carte.ismaploaded()) {
				Carte.createMapFragment(R.id.googlemap);
				Carte.mapFragment.getMapAsync(activity);
			}
			Carte.view = mainview;
			clearcontainer(false);
			return;
		}
		Common.setparams(mainview, gpx, game);
		Common.setfonts(FONTS);
		switch(instance) {
			case INST_MAP:
				ScreenAppear.initprevious(mainview);
				clearcontainer(true);
				gpx.preparemarkers();
				Carte.resettrace(true);
				bottombar();
				ScreenAppear.doanim("fade", mainview);
				return;
			case INST_POIVIEW:
				restorebright();
				Waypoint wpt = null;
				// Waypoint views take their point from nearwpt, or from gpx.memopoint() when
				// nearwpt is null, as after a marker click. A point with an immediate route opens
				// that route at once. The other case is the credits view, which uses the credits
				// waypoint.
				if (status == STATE_POIWALK || status == STATE_POIWALKFROMLIST || status == STATE_POIWALKFROMRELIEF) {
					wpt = nearwpt;
					if (wpt == null)
						wpt = gpx.memopoint();
					currentwpt = wpt;
					memonearwpt = currentwpt;
					pointdejavu = true;
					if (memonearwpt.immediategpx() != null){
						launchothergpx(null);
						return;
					}
				}
				else{
					wpt = gpx.existpoi(CREDITS);
				}
				ScreenAppear.initprevious(mainview);
				clearcontainer(false);
				if (wpt != null)
					common.viewpoint(wpt);
				bottombar();
				ScreenAppear.doanim("fade", mainview);
				return;
			case INST_POIVIEW2:
				restorebright();
				initlistdialog();
				bottombar();
				return;
			case INST_RELIEF:
				restorebright();
				showrelief(0, 0, true);
				bottombar();
				return;
			case INST_INTRO:
				restorebright();
				initintrowalk();
				return;
			case INST_MENUNEW:
				initintromenunew();
				return;
		}
	}

	/**
	 * True only when Play services report SUCCESS.
	 */
	private boolean isGooglePlayServicesAvailable() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int status = apiAvailability.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS)
			return false;
		return true;
	}

	/**
	 * Shows the platform resolution dialog only for an error the user can resolve; otherwise
	 * nothing happens.
	 */
	private void acquireGooglePlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int status = apiAvailability.isGooglePlayServicesAvailable(this);
		if (apiAvailability.isUserResolvableError(status)) {
			showGooglePlayServicesAvailabilityErrorDialog(status);
		}
	}

	void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		Dialog dialog = apiAvailability.getErrorDialog(this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
		dialog.show();
	}

	/**
	 * Builds a client for LocationServices with this activity as both the connection callback and
	 * the failure listener.
	 */
	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	/**
	 * The resolution dialog restarts setup on success or exits the app on failure. Code 2000
	 * passes the detected target name to the game and resumes it. Code 10000 closes the POI view
	 * back to the screen it came from, the same way backarrow does.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES) {
			if (resultCode != RESULT_OK) {
				Alert.alerte(activity.getResources().getString(R.string.txt_avis3),
						activity.getResources().getString(R.string.txt_main11), 1,
						new ParamRunnable(null) {
							@Override
							public void run() {
								finish();
								System.exit(0);
							}
						}, null);
			}
			else
				suiteoncreate();
		}
		else if (requestCode == 2000) {
			// result of the Vuforia detection
			if (resultCode == RESULT_OK) {
				Game.setsaisie(data.getStringExtra("Vuforia_detect"));
				game.goon(null);
			}
		}
		else if (requestCode == 10000) {
			if (status == STATE_POIWALK) {
				common.closeviewpoi();
				status = STATE_WALK;
				Carte.gothere = true;
				changeinstance(INST_MAP);
			}
			else if (status == STATE_POIWALKFROMLIST) {
				common.closeviewpoi();
				status = STATE_LISTPOIWALK;
				changeinstance(INST_POIVIEW2);
			}
			else if (status == STATE_POIWALKFROMRELIEF) {
				common.closeviewpoi();
				status = STATE_RELIEF;
				changeinstance(INST_RELIEF);
			}
		}
	}

	/**
	 * Starts or resumes the loaded content after forcing the right orientation. A game with no
	 * track is kept portrait or landscape according to isphoneformat; everything else wants
	 * portrait. When a rotation is requested it returns at once, and onConfigurationChanged calls
	 * playgame again afterwards. Then empty content goes to runspecific, a track or no game opens
	 * the list or map, and a game opens the map and starts its init or first sequence.
	 */
	private void playgame() {
		if (!gpx.hastrack() && (game != null && !game.isempty() && game.hasfirstsequence())) {
			if (game.isphoneformat()) {
				int rotation = Misc.activity.getWindowManager().getDefaultDisplay().getRotation();
				if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					return;
				}
			}
			else {
				int rotation = Misc.activity.getWindowManager().getDefaultDisplay().getRotation();
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					return;
				}
			}
		}
		else {
			int rotation = Misc.activity.getWindowManager().getDefaultDisplay().getRotation();
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return;
			}
		}
		if (gpx.isempty() && game.isempty()) {
			ScreenAppear.initprevious(mainview);
			runspecific();
			return;
		}
		if (gpx.hastrack() || game == null || game.isempty()) {
			removebackgroundgame();
			if (gpx.ismenu())
				changestatus(STATE_LISTPOIWALK);
			else
				changestatus(STATE_WALK);
		}
		else {
			// The map is set up under the game before the game takes the screen through the
			// fullscreen hook.
			changestatus(STATE_WALK);
			if (game.hasinitsequence())
				game.initial();
			else if (game.hasfirstsequence())
				game.run(null, false);
		}
	}

	/**
	 * Runs once per intro: the tap and the 3 s timer both call it, and playdone blocks the second
	 * call. Routes with a track go to the menu screen; others go to playgame.
	 */
	private void play() {
		if (playdone)
			return;
		playdone = true;
		if (gpx.hastrack())
			changeinstance(INST_MENUNEW);
		else
			playgame();
	}

	/**
	 * With a derby code the intro is skipped. Otherwise the intro text is drawn in the route's
	 * language, and play follows on a tap or after 3 s, whichever comes first.
	 */
	private void initintrowalk() {
		if (derbycode != null) {
			playdone = false;
			play();
			return;
		}
		String language = Misc.getlanguage(choosenparcours.getcompany(), null);
		ScreenAppear.initprevious(mainview);
		clearcontainer(false);
		mainview.setBackgroundColor(Color.WHITE);
		common.initintrowalk(language, TEXTINTROSIZE);
		playdone = false;
		mainview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		});
		playhandler = new Handler();
		playhandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				play();
			}
		}, 3000);
		ScreenAppear.doanim("right", mainview);
	}

	/**
	 * Wires the three menu tiles. route opens the walk map with no pending waypoint, poi opens the
	 * list, and relief opens the profile only when the route has a track.
	 */
	private void initintromenunew() {
		mainview.setBackgroundColor(Color.WHITE);
		ScreenAppear.initprevious(mainview);
		clearcontainer(false);
		common.initintromenunew();
		ImageView iv = mainview.findViewById(R.id.parcours);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nearwpt = null;
				changestatus(STATE_WALK);
			}
		});
		iv = mainview.findViewById(R.id.poi);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changestatus(STATE_LISTPOIWALK);
			}
		});
		iv = mainview.findViewById(R.id.relief);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gpx.hastrack())
					changestatus(STATE_RELIEF);
			}
		});
		bottombar();
		ScreenAppear.doanim("fade", mainview);
	}

	/**
	 * Menu routes show tiles from gpx.poi, indexed by each view's tag. A tile whose waypoint has
	 * an immediate route and a CODE@ load link opens that route directly; other tiles open the POI
	 * view. Plain routes show a ListView built from liste, placed below the status bar and ending
	 * above the height/15 bottom bar.
	 */
	private void initlistdialog() {
		mainview.setBackgroundColor(Color.WHITE);
		ScreenAppear.initprevious(mainview);
		clearcontainer(false);
		if (gpx.ismenu()) {
			common.showmenu(new ParamRunnable(null) {
				@Override
				public void run() {
					View view = (View) param;
					nearwpt = gpx.poi[(int) view.getTag()];
					currentwpt = nearwpt;
					if (currentwpt.immediategpx() != null && currentwpt.toloadgpx() != null &&
							currentwpt.toloadgpx().startsWith("CODE@"))
					{
						launchothergpx(null);
						return;
					}
					status = STATE_POIWALKFROMLIST;
					changeinstance(INST_POIVIEW);
				}
			});
			ScreenAppear.doanim("fade", mainview);
			return;
		}
		ListView lv = MiscView.initlv(new MiscRect(0, Misc.statusbar, Misc.width, Misc.height - Misc.height / 15 - Misc.statusbar));
		mainview.addView(lv);
		ListAdapter adapter = new ListAdapter(activity, liste);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int itemchoisi, long id) {
				popup.itemchoisi = itemchoisi;
				nearwpt = (Waypoint)liste[itemchoisi].obj;
				currentwpt = nearwpt;
				status = STATE_POIWALKFROMLIST;
				changeinstance(INST_POIVIEW);
			}
		});
		ScreenAppear.doanim("fade", mainview);
	}

	/**
	 * Draws the elevation profile. With init, the scroll view and image are rebuilt, inset by 10
	 * scaled units and ending above the bottom bar. factor 0 is the first draw. Pinch calls pass
	 * the clamped scale and the focus y, and when show returns true, scroll receives them together
	 * with the old scale.
	 */
	private void showrelief(float factor, float focus, boolean init) {
		Location loc = givelastlocation();
		if (init) {
			ScreenAppear.initprevious(mainview);
			clearcontainer(false);
			ScrollView scrollView = MiscView.initsv(new MiscRect(0, 0, Misc.width, Misc.height - Misc.height / 15));
			scrollView.setId(R.id.scroll);
			mainview.addView(scrollView);
			ImageView iv = MiscView.initiv(null, new MiscRect(Misc.givesize(10), Misc.givesize(10),
					Misc.width - Misc.givesize(20), Misc.height - Misc.height / 15 - Misc.givesize(20)));
			iv.setId(R.id.relief);
			scrollView.addView(iv);
			profil.setscroll(scrollView);
			profil.setBackgroundcolor(Color_Beige);
			profil.setiv(iv);
			profil.setrotate(true);
			profil.setlh(Misc.width - Misc.givesize(20),
					Misc.height - Misc.height / 15 - Misc.givesize(20));
		}
		float oldscale = profil.getcurrentscale();
		if (profil.show(factor, gpx, loc))
			profil.scroll(factor, focus, oldscale);
		ScreenAppear.doanim("fade", mainview);
		if (factor == 0) {
			ImageView view = mainview.findViewById(R.id.relief);
			// A press on the profile opens the waypoint that profil.getPOI finds at that point.
			// Returning false leaves the touch unconsumed, so the scroll view still gets it.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (v.getId() == R.id.relief && event.getAction() == MotionEvent.ACTION_DOWN) {
						Waypoint wpt = profil.getPOI(gpx, (int) event.getX(), (int) event.getY());
						if (wpt != null) {
							nearwpt = wpt;
							currentwpt = nearwpt;
							status = STATE_POIWALKFROMRELIEF;
							changeinstance(INST_POIVIEW);
						}
					}
					return false;
				}
			});
		}
	}

	/**
	 * Adds a bar height/15 tall, split into thirds by two 1-px white separators. Each slot gets an
	 * icon chosen from the instance, track presence, nesting depth and game. The left slot is
	 * settings or back, the middle is info, list or map, and the right is credits, relief,
	 * nested-route view or filters.
	 */
	private void bottombar() {
		FrameLayout bar = MiscView.initv(new MiscRect(0, -2, Misc.width, Misc.height / 15));
		bar.setId(R.id.bottombar);
		bar.setBackgroundColor(activity.getResources().getColor(R.color.vertRS));
		mainview.addView(bar);
		FrameLayout f = MiscView.initv(new MiscRect(Misc.width / 3, Misc.height / 60, 1, Misc.height / 30));
		f.setBackgroundColor(Color.WHITE);
		bar.addView(f);
		f = MiscView.initv(new MiscRect(Misc.width * 2 / 3, Misc.height / 60, 1, Misc.height / 30));
		f.setBackgroundColor(Color.WHITE);
		bar.addView(f);
		ImageView imv = MiscView.initiv(null, new MiscRect(0, Misc.height / 60, Misc.width / 3, Misc.height / 30));
		imv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imv.setColorFilter(Color.WHITE);
		bar.addView(imv);
		// Settings appear only at the top route, on the menu with a track or on the map or list
		// without one; everywhere else this slot is back.
		if (((instance == INST_MENUNEW && gpx.hastrack())
		|| (instance == INST_MAP && !gpx.hastrack())
		|| (instance == INST_POIVIEW2 && !gpx.hastrack())) && rootgpx == 0) {
			imv.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings));
			imv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					common.popupsettings();
				}
			});
		}
		else {
			imv.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));
			imv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					backarrow(false);
				}
			});
		}
		imv = MiscView.initiv(null, new MiscRect(Misc.width / 3, Misc.height / 60, Misc.width / 3, Misc.height / 30));
		imv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imv.setColorFilter(Color.WHITE);
		// The middle icon is added to the bar only when one of these cases matches, so the slot
		// can stay empty.
		if ((instance == INST_MAP || instance == INST_POIVIEW2 || instance == INST_RELIEF)
			&& gpx.hastrack() && rootgpx == 0) {
			bar.addView(imv);
			imv.setImageDrawable(getResources().getDrawable(R.drawable.ic_mentions));
			imv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					common.popupinfo(givelastlocation(), gpx);
				}
			});
		}
		else if ((instance == INST_MAP && game.isempty()) && (!gpx.hastrack() || rootgpx > 0)) {
			bar.addView(imv);
			imv.setImageDrawable(getResources().getDrawable(R.drawable.ic_list));
			imv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changestatus(STATE_LISTPOIWALK);
				}
			});
		}
		else if ((instance == INST_POIVIEW2 && !gpx.ismenu()) ||
			(instance == INST_POIVIEW2 && gpx.hastrack() && rootgpx > 0)) {
			bar.addView(imv);
			imv.setImageDrawable(getResources().getDrawable(R.drawable.ic_map));
			imv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changestatus(STATE_WALK);
				}
			});
		}

		imv = MiscView.initiv(null, new MiscRect(Misc.width * 2 / 3, Misc.height / 60, Misc.width / 3, Misc.height / 30));
		imv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imv.setColorFilter(Color.WHITE);
		// The right-slot cases are checked in order, so the empty branch for tracked routes at the
		// top level keeps the later cases from applying there.
		if (((instance == INST_MENUNEW && gpx.hastrack())
			|| (instance == INST_MAP && !gpx.hastrack()))
			&& gpx.existpoi(CREDITS) != null && rootgpx == 0)
		{
			bar.addView(imv);
			imv.setImageDrawable(getResources().getDrawable(R.drawable.ic_link));
			imv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentwpt = null;
					status = STATE_CREDITS;
					changeinstance(INST_POIVIEW);
				}
			});
		}
		else if (gpx.hastrack() && (instance == INST_MAP || instance == INST_POIVIEW2)
				&& rootgpx > 0) {
			bar.addView(imv);
			imv.setImageDrawable(getResources().getDrawable(R.drawable.ic_relief));
			imv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changestatus(STATE_RELIEF);
				}
			});
		}
		else if (gpx.hastrack() && (instance == INST_MAP || instance == INST_POIVIEW2 || instance == INST_RELIEF)) {
			// no third button on these screens
		}
		else if (instance == INST_POIVIEW && currentwpt != null && currentwpt.hasgpx()) {
			bar.addView(imv);
			imv.setImageDrawable(getResources().getDrawable(R.drawable.ic_visibility));
			imv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchothergpx(null);
				}
			});
			// The waypoint view's own hasgpx icon opens the same nested route.
			ImageView iv = findViewById(R.id.hasgpx);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchothergpx(null);
				}
			});
		}
		else if ((instance == INST_MAP || instance == INST_POIVIEW2) && gpx.hasfilters()) {
			bar.addView(imv);
			imv.setImageDrawable(getResources().getDrawable(R.drawable.ic_sort));
			imv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					managefilters();
				}
			});
		}
	}

	/**
	 * After the filter popup, the map is rebuilt or the list is recomputed. An empty list shows an
	 * alert and reopens the popup.
	 */
	private void managefilters() {
		common.popupfilters(new Runnable() {
			@Override
			public void run() {
				if (instance == INST_MAP)
					changeinstance(INST_MAP);
				else {
					liste = gpx.listpoi(true, null, true);
					if (liste == null) {
						String mes = activity.getResources().getString(R.string.txt_avis7);
						Alert.alertesimple(activity.getResources().getString(R.string.txt_avis3), mes);
						managefilters();
						return;
					}
					changeinstance(INST_POIVIEW2);
				}
			}
		});
	}

	/**
	 * Skipped until initfragment has created mLocationRequest. Destroy records whether this save
	 * came from onDestroy; that save writes nothing else, so the values from the last onStop
	 * remain. Position, zoom, mode and zoom flag are saved only once a camera position exists.
	 */
	private void savepreferences(boolean destroyPrefs)
	{
		if (mLocationRequest == null)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		settings.edit().putBoolean("Destroy", destroyPrefs).apply();
		if (destroyPrefs)
			return;
		settings.edit().putInt("Status", status).apply();
		settings.edit().putString("GPXname", gpx.filename).apply();
		if (carte != null && Carte.campos != null) {
			Carte.memopoint();
			settings.edit().putFloat("Latitude", (float) Carte.lat).apply();
			settings.edit().putFloat("Longitude", (float) Carte.lng).apply();
			settings.edit().putFloat("Zoom", (float) Carte.zoom).apply();
			settings.edit().putInt("ModeCarte", Carte.mode_carte).apply();
			settings.edit().putBoolean("Zoomon", Carte.zoomon).apply();
		}
	}

	/**
	 * Puts the app in edit state. A nonzero stored latitude restores the saved camera values and
	 * sets gothere, so onMapReady takes its restorepoint branch. The map mode is restored, the map
	 * screen is built (with nothing loaded this only creates the fragment), and runspecific
	 * starts.
	 */
	private void loadpreferences() {
		if (mLocationRequest == null)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		status = STATE_EDIT;
		if (settings.getFloat("Latitude", 0) != 0) {
			Carte.gothere = true;
			Carte.lat = settings.getFloat("Latitude", 0);
			Carte.lng = settings.getFloat("Longitude", 0);
			Carte.zoom = settings.getFloat("Zoom", 0);
		}
		Carte.mode_carte = settings.getInt("ModeCarte", 0);
		changeinstance(INST_MAP);
		runspecific();
	}

	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		updateUI(mCurrentLocation);
	}

	/**
	 * Returns null without either location permission; otherwise returns the fused provider's last
	 * fix, which can itself be null.
	 */
	private Location givelastlocation() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED)
			return null;
		return LocationServices.FusedLocationApi.getLastLocation(
				mGoogleApiClient);
	}

	/**
	 * Handles each fix. It feeds the compass and Waypoint, updates walk progress (with a sound
	 * when walk.update reports and alertloin is on), dims the screen in eco mode and recentres the
	 * map. It also opens or closes waypoints by distance: within 35 m a waypoint opens, beyond 70
	 * m it closes, and between 35 and 70 m nothing changes.
	 */
	private void updateUI(Location location) {
		if (location == null)
			return;
		compass.setlocation(location);
		Waypoint.currentlocation = location;
		if (walk != null && status == STATE_WALK) {
			if (walk.update(gpx, location.getLatitude(), location.getLongitude())) {
				if (Common.options.alertloin)
					Misc.lanceson("ajout.mp3", true);
			}
		}
		// Dimming ramps linearly from brightnessori at DELAY_DIM down to LOWBRIGHT at twice
		// DELAY_DIM after the last touch. With brightnessori 80 and 20000 ms since the touch,
		// 70*10000/15000 = 46 in integer math, giving 56 percent. From 30000 ms on it stays at 10.
		if (status == STATE_WALK && !Game.isrunning() && (System.currentTimeMillis() - lastusertouch) > DELAY_DIM && Common.options.modeeco) {
			long timesincetouch = System.currentTimeMillis() - lastusertouch;
			brightnessinstant = LOWBRIGHT;
			if (timesincetouch < DELAY_DIM * 2)
				brightnessinstant += (brightnessori - LOWBRIGHT) * (int)(DELAY_DIM * 2 - timesincetouch) / (int)DELAY_DIM;
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = brightnessinstant / 100f;
			getWindow().setAttributes(lp);
		}
		// GPS following waits DELAY_ACT after the last map interaction. Since status is already
		// STATE_WALK here, the inner test holds on each qualifying fix, and the camera recentres
		// keeping its zoom, tilt and bearing.
		if (gpx != null && gpx.isreadytouse() && gpx.hastrack()) {
			if (Carte.campos != null && Common.options.followgps && status == STATE_WALK
					&& (System.currentTimeMillis() - lastuserinteract) > DELAY_ACT) {
				LatLngBounds vr = Carte.gmap.getProjection().getVisibleRegion().latLngBounds;
				LatLng currentPositionLatLng = new LatLng(location.getLatitude(), location.getLongitude());
				if (!vr.contains(currentPositionLatLng) || status == STATE_WALK) {
					CameraPosition cp = Carte.gmap.getCameraPosition();
					cp = new CameraPosition(currentPositionLatLng, Carte.campos.zoom, cp.tilt, cp.bearing);
					Carte.gmap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
				}
			}
		}
		if (status == STATE_WALK) {
			if (!Carte.ismaploaded())
				return;
			if (!Common.options.poiauto)
				return;
			// While a game runs or exists, waypoints are not opened by proximity.
			if (Game.isrunning() || game.existgame())
				return;
			// A new waypoint within 35 m switches to POI state. When the app is hidden, only
			// pointdejavu is cleared, so onResume shows the waypoint later.
			if (gpx.hastrack()) {
				Waypoint wpt = gpx.nearpoint(location, 35);
				if (wpt != null && wpt != nearwpt) {
					Carte.memopoint();
					nearwpt = wpt;
					currentwpt = nearwpt;
					status = STATE_POIWALK;
					if (Common.options.sonok)
						Misc.lanceson("ajout.mp3", true);
					if (appvisible) {
						changeinstance(INST_POIVIEW);
						nearwpt.alreadyseen = true;
					}
					else
						pointdejavu = false;
				}
			}
		}
		else if (status == STATE_POIWALK) {
			// In a waypoint view, a different waypoint within 35 m replaces the current one.
			if (nearwpt == null)
				return;
			if (Game.isrunning() || game.existgame())
				return;
			if (gpx.hastrack()) {
				Waypoint wpt = gpx.nearpoint(location, 35);
				if (wpt != null && wpt != nearwpt) {
					nearwpt = wpt;
					currentwpt = nearwpt;
					if (Common.options.sonok)
						Misc.lanceson("ajout.mp3", true);
					if (appvisible) {
						changeinstance(INST_POIVIEW);
						nearwpt.alreadyseen = true;
					}
					else
						pointdejavu = false;
				}
				else if (nearwpt.distance(location) > 70) {
					// Moving more than 70 m from the shown waypoint closes its view and returns to
					// the walk map.
					common.closeviewpoi();
					changestatus(STATE_WALK);
				}
			}
		}
	}

	/**
	 * Keeps target, zoom and tilt and changes only the bearing, with no animation.
	 */
	private void updateCamera(float bearing) {
		CameraPosition oldPos = Carte.gmap.getCameraPosition();
		CameraPosition pos = CameraPosition.builder(oldPos).bearing(bearing).build();
		Carte.gmap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
	}

	@Override
	protected void onStart() {
		super.onStart();
		compass.start();
		if (mGoogleApiClient != null && !mGoogleApiClient.isConnected())
			mGoogleApiClient.connect();
	}

	/**
	 * Shows a waypoint that was reached while the app was hidden.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		compass.start();
		appvisible = true;
		if (status == STATE_POIWALK && !pointdejavu)
			changeinstance(INST_POIVIEW);
	}

	@Override
	protected void onPause() {
		super.onPause();
		compass.stop();
		restorebright();
		appvisible = false;
	}

	/**
	 * Saves state on every stop, so the last position survives if the process is killed later.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		compass.stop();
		appvisible = false;
		savepreferences(false);
	}

	/**
	 * Saving with destroy true writes only the Destroy flag, and it runs before super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		savepreferences(true);
		super.onDestroy();
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Requests fused updates with this activity as listener, only with a location permission and
	 * after initfragment. checkGps calls this again when permission arrives after the connection.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED)
			return;
		if (mLocationRequest == null)
			return;
		LocationServices.FusedLocationApi.requestLocationUpdates(
			mGoogleApiClient, mLocationRequest, this);
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> list) {
	}

	/**
	 * Permission chain for camera features: camera, then microphone, then external storage, then
	 * Game.checkcameraback. Each missing permission is requested and the method returns; once it
	 * is granted, the annotation reruns the same method, which moves on to the next link.
	 */
	@AfterPermissionGranted(REQUEST_PERMISSION_CAMERA)
	private void checkCamera () {
		if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
			EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req3),
					REQUEST_PERMISSION_CAMERA, Manifest.permission.CAMERA);
			return;
		}
		checkMicro();
	}

	@AfterPermissionGranted(REQUEST_PERMISSION_MICRO)
	private void checkMicro () {
		if (!EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
			EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req4),
					REQUEST_PERMISSION_MICRO, Manifest.permission.RECORD_AUDIO);
			return;
		}
		checkFile();
	}

	@AfterPermissionGranted(REQUEST_PERMISSION_FILE)
	private void checkFile () {
		if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req1),
					REQUEST_PERMISSION_FILE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			return;
		}
		if (Game.checkcameraback != null)
			Game.checkcameraback.run();
	}

	/**
	 * Asks for fine and coarse location. Once the permission is held and the client is connected,
	 * onConnected starts the updates.
	 */
	@AfterPermissionGranted(REQUEST_PERMISSION_GPS)
	private void checkGps() {
		if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req2),
					REQUEST_PERMISSION_GPS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
			return;
		}
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
			onConnected(null);
	}

	/**
	 * Activity recognition is a runtime permission only from Android Q on; earlier versions go
	 * straight to Game.checkpedoback.
	 */
	@AfterPermissionGranted(REQUEST_PERMISSION_PEDO)
	private void checkPedo() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
				!EasyPermissions.hasPermissions(this, Manifest.permission.ACTIVITY_RECOGNITION)) {
			EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req5),
					REQUEST_PERMISSION_PEDO, Manifest.permission.ACTIVITY_RECOGNITION);
			return;
		}
		if (Game.checkpedoback != null)
			Game.checkpedoback.run();
	}

	/**
	 * Forwards results to EasyPermissions so the annotated methods rerun and the granted and
	 * denied callbacks fire.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> list) {
		Toast.makeText(activity.getApplicationContext(), "Denied " + requestCode,
			Toast.LENGTH_LONG).show();
	}

	/**
	 * Pinch zoom acts only on the relief screen. The scale is multiplied by each step's factor and
	 * clamped (1.0 times 1.2 gives 1.2 unless the profile's maximum is lower), then the profile is
	 * redrawn with the focus y.
	 */
	private void createdetector() {
		gestureDetector = new GestureDetector(this, new GestureListener());
		mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (status != STATE_RELIEF)
					return true;
				mScale *= detector.getScaleFactor();
				if (mScale < profil.getminscale())
					mScale = profil.getminscale();
				if (mScale > profil.getmaxscale())
					mScale = profil.getmaxscale();
				showrelief(mScale, detector.getFocusY(), false);
				return true;
			}
		});
	}

	/**
	 * Views always get the event first through super. Outside the relief screen the method returns
	 * false; on it, the gesture detectors also see the event.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		super.dispatchTouchEvent(event);
		if (status != STATE_RELIEF)
			return false;
		mScaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Returning true from onDown lets the detector keep tracking the gesture.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDown(final MotionEvent e) {
			return true;
		}
	}

	/**
	 * Stores the map, registers this activity for its events and applies restricted mode in walk
	 * state. When gothere is set, the camera returns to the saved point and gothere is cleared.
	 * Otherwise it moves to the last fix, or to the fallback centre, at zoom 4. onMapLoaded then
	 * continues the setup.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		Carte.gmap = map;
		Carte.initmap(R.id.credits, R.id.scale);
		Carte.gmap.setOnCameraChangeListener(this);
		Carte.gmap.setOnCameraMoveStartedListener(this);
		Carte.gmap.setOnMarkerClickListener(this);
		Carte.gmap.setOnMapClickListener(this);
		Carte.gmap.setOnPolylineClickListener(this);
		if (status == STATE_WALK)
			Carte.restrictedmode(true);
		else
			Carte.restrictedmode(false);

		mLastLocation = givelastlocation();
		double lat = LAT_CENTRE;
		double lon = LNG_CENTRE;
		if (mLastLocation != null) {
			lat = mLastLocation.getLatitude();
			lon = mLastLocation.getLongitude();
		}
		if (Carte.gothere) {
			Carte.restorepoint();
			Carte.gothere = false;
		}
		else
			Carte.gotopoint(lat, lon, 4, 0, 3);
		Carte.gmap.setOnMapLoadedCallback(this);
	}

	/**
	 * In walk state, tapping the marker of a waypoint that has a comment opens it: type 9 with a
	 * link goes to the game, others open the POI view. Returning false lets the map show its
	 * default behaviour. In other states, the info window is shown and the camera targets a point
	 * 10% of the visible latitude span north of the marker, so a 0.02 span gives 0.002 degrees and
	 * the marker sits below centre.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (status == STATE_WALK) {
			maxbright(true);
			Waypoint wpt = gpx.whichpoint(marker);
			if (wpt == null)
				return false;
			if (!wpt.hascomment())
				return false;

			nearwpt = null;
			if (wpt.typeinfo == 9 && wpt.link != null) {
				game.runpoi(wpt);
				return true;
			}
			Carte.memopoint();
			changestatus(STATE_POIWALK);
			return true;
		}
		else if (status == STATE_EDIT && gpx.whichpoint(marker) == null)
			return false;
		marker.showInfoWindow();
		LatLng loc = marker.getPosition();
		LatLngBounds vr = Carte.gmap.getProjection().getVisibleRegion().latLngBounds;
		double deltalat = vr.northeast.latitude - vr.southwest.latitude;
		Carte.gotopoint(loc.latitude + deltalat * 0.1, loc.longitude, Carte.campos.zoom, 600, 1);
		return true;
	}

	/**
	 * Toggles the selected track segment. Tapping the selected one again, or a polyline Carte does
	 * not find, clears the selection.
	 */
	@Override
	public void onPolylineClick(Polyline polyline){
		int index = Carte.findpolyline(polyline);
		if (index == -1)
			gpx.selectedline = -1;
		else if (gpx.selectedline == index)
			gpx.selectedline = -1;
		else
			gpx.selectedline = index;
		Carte.resettrace(true);
	}

	/**
	 * Acts on Carte.initmap. Value 2 stores the camera and, once a route is loaded, redraws the
	 * trace. Value 3 moves to the route's optimal view when there are a fix and a route, to the
	 * last fix at zoom 12 when there is no route, or to a fixed point with an alert when there is
	 * no fix, then registers for the next load.
	 */
	@Override
	public void onMapLoaded() {
		if (Carte.initmap == 2) {
			Carte.campos = Carte.gmap.getCameraPosition();
			if (gpx.filename == null) {
				return;
			}
			Carte.resettrace(true);
		}
		else if (Carte.initmap == 3) {
			mLastLocation = givelastlocation();
			double lat = LAT_CENTRE;
			double lon = LNG_CENTRE;
			float zoom = 12;
			if (mLastLocation == null) {
				Alert.alertesimple(activity.getResources().getString(R.string.txt_avis3),
						activity.getResources().getString(R.string.txt_main10));
				lat = 48.853;
				lon = 2.350;
			}
			else {
				lat = mLastLocation.getLatitude();
				lon = mLastLocation.getLongitude();
				if (gpx.filename != null && gpx.optim != null) {
					lat = gpx.optim.optilat;
					lon = gpx.optim.optilon;
					zoom = (float) gpx.optim.optizoom;
				}
			}
			Carte.gotopoint(lat, lon, zoom, 1500, 2);
			Carte.gmap.setOnMapLoadedCallback(this);
		}
	}

	/**
	 * While online, keeps the zoom at or above the route's optimal zoom. Map modes 3, 4 and 5 snap
	 * to whole zoom levels, so 14.6 becomes 15.
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		Carte.campos = cameraPosition;
		if (!Carte.noconnexion && gpx.optim != null && Carte.campos.zoom < gpx.optim.optizoom)
			Carte.gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, (float)gpx.optim.optizoom));
		if (((Carte.mode_carte == 3) || (Carte.mode_carte == 4) || (Carte.mode_carte == 5))
				&& (Carte.campos.zoom % 1.0f) != 0)
			Carte.gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target,
					Math.round(cameraPosition.zoom)));
		Carte.redrawscale();
	}

	/**
	 * Gestures and API animations both restore full brightness and count as interaction.
	 */
	@Override
	public void onCameraMoveStarted(int reason) {
		if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
			maxbright(true);
		else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION)
			maxbright(true);
	}

	/**
	 * A map tap restores brightness without delaying GPS following, and clears any selected
	 * segment.
	 */
	@Override
	public void onMapClick(LatLng loc) {
		maxbright(false);
		if (gpx.selectedline != -1) {
			gpx.selectedline = -1;
			Carte.resettrace(true);
		}
	}

	/**
	 * Restores full brightness and records the touch. With onmarker, the interaction time is set
	 * only when the screen was not dimmed, so a tap that just wakes a dimmed screen does not pause
	 * GPS following.
	 */
	private void maxbright(boolean onmarker) {
		if (onmarker)
			if (brightnessinstant == brightnessori)
				lastuserinteract = System.currentTimeMillis();
		lastusertouch = System.currentTimeMillis();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		brightnessinstant = brightnessori;
		lp.screenBrightness = brightnessinstant / 100f;
		getWindow().setAttributes(lp);
	}

	/**
	 * Applies the original brightness to the window but leaves brightnessinstant unchanged.
	 */
	private void restorebright() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightnessori / 100f;
		getWindow().setAttributes(lp);
	}

	/**
	 * Steps back one nesting level. It ends any game, pops the current name and reloads the
	 * previous one, or the chosen route (name null) once the level reaches 0. When the route's map
	 * mode is 0 or more, the tile folder is cleared and the zip is checked for tiles again.
	 */
	private void decrootgpx() {
		if (!game.isempty())
			game.forceend();
		rootgpx--;
		String sformation = null;
		if (rootgpx > 0) {
			namegpx.remove(namegpx.size() - 1);
			sformation = namegpx.get(namegpx.size() - 1);
		}
		if (gpx.pref.modecarte >= 0) {
			Misc.deletefiledir(Misc.givefile("tiles"));
			runloadedparcours(sformation, false, true, STATE_WALK);
		}
		else
			runloadedparcours(sformation, false, false, STATE_WALK);
	}

	/**
	 * Loads a GPX into a fresh GPX object. The file is read on the calling thread, parsed and
	 * filtered on a worker, and finished on the UI thread. A null read leaves filename null and
	 * only sets status. On the UI thread the game for the file is loaded and linked, the map mode
	 * is chosen, the trace is drawn at the route's optimal view, and the route is played or, for
	 * STATE_MENUWALK, the intro is shown.
	 */
	private void loadgpxthread(final File fichier, final boolean reload, final int nstatus) {
		gpx = new GPX(activity);
		String sgpxdata = Misc.lirefichierexterne(fichier);
		if (sgpxdata == null) {
			gpx.filename = null;
			status = nstatus;
			return;
		}
		gpx.datagpx = sgpxdata;
		showprogressbar();
		gpx.filename = fichier.getName();
		gpx.thread = new Thread(new Runnable() {
			@Override
			public void run() {
				gpx.GPXload(null);
				gpx.diesefiltre();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						game = Game.load(gpx.filename);
						game.setgpx(gpx);
						if (game.isempty())
							gpx.setwithgame(false);
						else
							gpx.setwithgame(true);
						gpx.markerdraggable = false;
						Carte.gpx = gpx;
						// Non-walk states restore the remembered map mode, unrestricted. Walk and
						// menu states restrict the map and, on reload, take the mode from the
						// fifth character of the first tile file name (s 3, c 4, t 5, n 0, r 1, p
						// 2, i 6), with 1 as the default.
						if (nstatus != STATE_WALK && nstatus != STATE_MENUWALK && nstatus != STATE_MENUNEW) {
							Carte.mode_carte = memomodecarte;
							Carte.initmap(R.id.credits, R.id.scale);
							Carte.restrictedmode(false);
						}
						else {
							Carte.mode_carte = 1;
							if (reload) {
								File file = Misc.givefile("tiles");
								if (file.exists() && file.isDirectory()) {
									File[] list = file.listFiles();
									if (list != null && list.length > 0) {
										String sub = list[0].getName().substring(4, 5);
										if (sub.compareTo("s") == 0)
											Carte.mode_carte = 3;
										if (sub.compareTo("c") == 0)
											Carte.mode_carte = 4;
										if (sub.compareTo("t") == 0)
											Carte.mode_carte = 5;
										if (sub.compareTo("n") == 0)
											Carte.mode_carte = 0;
										if (sub.compareTo("r") == 0)
											Carte.mode_carte = 1;
										if (sub.compareTo("p") == 0)
											Carte.mode_carte = 2;
										if (sub.compareTo("i") == 0)
											Carte.mode_carte = 6;
									}
								}
							}
							memomodecarte = Carte.mode_carte;
							Carte.drawmarkers = false;
							Carte.initmap(R.id.credits, R.id.scale);
							// Cached tiles are cleared so tiles from the previous mode are not
							// reused.
							if (Carte.tileOverlay != null)
								Carte.tileOverlay.clearTileCache();
							Carte.restrictedmode(true);
						}
						Carte.resettrace(true);
						Carte.gotopoint(gpx.optim.optilat, gpx.optim.optilon, gpx.optim.optizoom, 0, 2);
						status = nstatus;
						if (nstatus != STATE_MENUWALK)
							playgame();
						else
							changestatus(nstatus);
					}
				});
			}
		});
		gpx.thread.start();
	}

	/**
	 * Unpacks a route zip on a worker thread. The GPX name comes from the zip or, failing that,
	 * from the zip's own name, so route.zip gives route.gpx. A companion file named <zip>x is
	 * unpacked too. Back on the UI thread, nested routes reload through runloadedparcours in
	 * STATE_MENUNEW, a negative nstatus loads in STATE_MENUWALK, and any other nstatus is kept.
	 */
	private void loadzipthread(final File fichier, final int nstatus) {
		showprogressbar();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				namegpxinzip = Misc.findinzip(fichier, ".gpx");
				if (namegpxinzip == null) {
					namegpxinzip = fichier.getName();
					namegpxinzip = namegpxinzip.substring(0, namegpxinzip.length() - ".zip".length());
					namegpxinzip = namegpxinzip + ".gpx";
				}
				// Nested and top-level unpacks pass different last arguments to Misc.unzip.
				if (rootgpx > 0) {
					Misc.unzip(fichier, "", null);
				}
				else {
					Misc.unzip(fichier, "", "");
				}
				if (Misc.givefile(fichier.getName() + "x").exists())
					Misc.unzip(Misc.givefile(fichier.getName() + "x"), "", "");
				activity.runOnUiThread(new Runnable() {
					public void run() {
						File f = Misc.givefile(namegpxinzip);
						if (rootgpx > 0) {
							String sformation = namegpxinzip.substring(0, namegpxinzip.length() - ".gpx".length());
							runloadedparcours(sformation, false, false, STATE_MENUNEW);
						}
						else if (nstatus < 0) {
							loadgpxthread(f, true, STATE_MENUWALK);
						}
						else
							loadgpxthread(f, true, nstatus);
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Loads a route by base name, or the chosen route when the name is null. With withdelete, a
	 * zip that contains tiles clears the tile folder first and forces an unpack. The zip is
	 * unpacked into the intro state when its GPX is missing or forzip is set, deleting
	 * background.jpg and logo.png first. It is also unpacked, keeping nstatus, when tiles were
	 * cleared. Otherwise the GPX loads directly.
	 */
	private void runloadedparcours(String nomparcours, boolean forzip, boolean withdelete, int nstatus) {
		String nom = nomparcours;
		if (nom == null)
			nom = choosenparcours.name;
		File fichier = Misc.givefile(nom + ".zip");
		boolean reload = false;
		if (withdelete) {
			if (Misc.tileinzip(fichier)) {
				Misc.deletefiledir(Misc.givefile("tiles"));
				reload = true;
			}
		}
		namegpxinzip = Misc.findinzip(fichier, ".gpx");
		File fichiergpx = Misc.givefile(namegpxinzip);
		if (!fichiergpx.exists() || forzip) {
			Misc.givefile("background.jpg").delete();
			Misc.givefile("logo.png").delete();
			loadzipthread(fichier, -1);
		}
		else if (reload)
			loadzipthread(fichier, nstatus);
		else
			loadgpxthread(fichiergpx, true,nstatus);
	}

	/**
	 * Enters a nested route: increments rootgpx, pushes the base name and unpacks. The last four
	 * characters of namezip are dropped whatever they are, so route.gpx and route.zip both give
	 * route.
	 */
	private void runloadedzipparcours(String namezip) {
		rootgpx++;
		if (namegpx == null)
			namegpx = new ArrayList<String>();
		namegpx.add(namezip.substring(0, namezip.length() - ".zip".length()));
		File fichier = Misc.givefile(namezip.substring(0, namezip.length() - ".zip".length()) + ".zip");
		namegpxinzip = Misc.findinzip(fichier, ".gpx");
		if (Misc.tileinzip(fichier)) {
			Misc.deletefiledir(Misc.givefile("tiles"));
		}
		loadzipthread(fichier, -1);
	}

	/**
	 * Opens a route that the current waypoint links to, or one given by name. With no name it uses
	 * currentwpt.toloadgpx, else its immediate route, else its link. CODE@? asks the user for a
	 * code. Otherwise the last path segment minus four characters names the route, which is taken
	 * from storage, copied from the app assets, or fetched using the code in the first segment.
	 */
	private void launchothergpx(String nomparcours) {
		String linkloc;
		String sourceloc;
		final String sformation;
		if (nomparcours == null) {
			nomparcours = currentwpt.toloadgpx();
			if (nomparcours == null) {
				linkloc = currentwpt.immediategpx();
				if (linkloc == null) {
					runloadedzipparcours(currentwpt.link);
					return;
				}
				runloadedzipparcours(linkloc);
				return;
			}
		}
		if (nomparcours.startsWith("CODE@?")) {
			String title = Misc.activity.getResources().getString(R.string.txt_avis5);
			String message = "\n" + Misc.activity.getResources().getString(R.string.txt_main3);
			Alert.alertesaisie(title, message, 2, "", Misc.activity.getResources().getString(R.string.txt_avis6), new ParamRunnable(null) {
				@Override
				public void run() {
					String code = (String)param;
					Parcours.checkcodeuser(code, 100, false, new ParamRunnable(null) {
					             @Override
					             public void run() {
						             runloadedzipparcours(Parcours.parcoursnouv.name + ".gpx");
					             }
				             }, null, Misc.activity.getResources().getString(R.string.txt_main5),
						Misc.activity.getResources().getString(R.string.txt_avis3),
						Misc.activity.getResources().getString(R.string.txt_avis2),
						Misc.activity.getResources().getString(R.string.txt_avis2));
				}
			}, null, null);
			return;
		}
		// CODE@abc/12/walk.gpx, for example, gives the items CODE@abc, 12 and walk.gpx: route
		// walk, code abc and a check value of 12. With only two segments the check value stays
		// 100.
		String[] items = nomparcours.split("/");
		linkloc = items[items.length - 1];
		sformation = linkloc.substring(0, linkloc.length() - 4);
		if (Misc.givefile(sformation + ".zip").exists()) {
			runloadedzipparcours(sformation + ".gpx");
		}
		else if (Misc.existfileinasset(sformation + ".zip")) {
			Misc.copyfromasset(sformation + ".zip", Misc.givefile(sformation + ".zip"));
			runloadedzipparcours(sformation + ".gpx");
		}
		else {
			sourceloc = items[0];
			// When the zip is neither stored nor bundled, a name whose first segment is not a
			// CODE@ link is ignored.
			if (!sourceloc.startsWith("CODE@"))
				return;
			int lettrecheck = 100;
			if (items.length > 2)
				lettrecheck = Integer.valueOf(items[1]);
			Parcours.checkcodeuser(sourceloc.substring(5), lettrecheck, false, new ParamRunnable(null) {
				@Override
				public void run() {
					if (!generic) {
						ArrayList<Parcours> lp = Parcours.loadall();
						lp.add((Parcours) param);
						Parcours.saveall(lp);
					}
					runloadedzipparcours(sformation + ".gpx");
				}
			}, null, Misc.activity.getResources().getString(R.string.txt_main5),
				Misc.activity.getResources().getString(R.string.txt_avis3),
				Misc.activity.getResources().getString(R.string.txt_avis2),
				Misc.activity.getResources().getString(R.string.txt_avis2));
		}
	}

	/**
	 * Runs the store version check, then the derby start.
	 */
	private void runspecific() {
		Misc.testnewversiononplaystore(httpmanager, "Tosh'On Air");
		gestionderby();
	}

	/**
	 * With a saved operation other than the literal compared, plus a login, a launch string and a
	 * positive id, it goes straight to checkandlaunchderby. Otherwise it draws the login form in a
	 * 9:16 frame. On submit it validates the fields and asks the server about the operation with
	 * the fixed login DEFINITION, continuing in rcheckderbycode.
	 */
	private void gestionderby(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		derbycode = settings.getString("Operation", "");
		if (!derbycode.isEmpty() && !derbycode.equalsIgnoreCase("tonair")) {
			derbylogin = settings.getString("Login", "");
			if (!derbylogin.isEmpty()) {
				derbylaunch = settings.getString("Launch", "");
				if (!derbylaunch.isEmpty()) {
					derbyid = settings.getInt("Id", -1);
					if (derbyid > 0) {
						checkandlaunchderby();
						return;
					}
				}
			}
		}
		clearcontainer(false);
		mainview.setBackgroundColor(Color.WHITE);
		int w;
		int h;
		int x;
		int y;
		// Fits a 9:16 frame. On a 1080x2400 screen, 1080*16 is below 2400*9, so w is 1080, h 1920
		// and y 240. On 1600x2560, h is 2560, w 1440 and x 80.
		if (Misc.width * 16 > Misc.height * 9) {
			h = Misc.height;
			w = h * 9 / 16;
			x = (Misc.width - w) / 2;
			y = 0;
		} else {
			w = Misc.width;
			h = w * 16 / 9;
			y = (Misc.height - h) / 2;
			x = 0;
		}
		FrameLayout frame = MiscView.initv(new MiscRect(x, y, w, h));
		mainview.addView(frame);
		frame.addView(MiscView.initassetiv("derby.png", new MiscRect(0, 0, w, h)));
		frame.addView(MiscView.initassetiv("logotonair1024.png", new MiscRect(w * 3 / 8, w / 4, w / 4, w / 4)));
		// Positions use a 1080x1920 design grid scaled by w/1080 and h/1920.
		ImageView iv = MiscView.initassetiv("toshlogin.png", new MiscRect(w * 273 / 1080, h * 1230 / 1920, w * 533 / 1080, h * 149 / 1920));
		frame.addView(iv);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				derbylogin = derbyetlogin.getText().toString();
				derbycode = derbyetcode.getText().toString();
				Bitmap bitmap = Misc.loadassetbitmap("toshloginon.png");
				if (bitmap != null)
					((ImageView)v).setImageBitmap(bitmap);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				// Empty fields bring the form back after the alert.
				if (derbycode.isEmpty() || derbylogin.isEmpty())
					Alert.alerte(activity.getResources().getString(R.string.txt_avis3), "Saisie incorrecte!", 1,
							new ParamRunnable(null) {
								@Override
								public void run() {
									gestionderby();
								}
							}, null);
				else{
					Misc.openprogressdialog(Misc.activity.getResources().getString(R.string.texte_encours));
					HTTPManager.newcommand(false,
							"https://www.derbyserver.example/derbylist.php?operation=" + Uri.encode(derbycode) + "&login=DEFINITION",
							"#temp.txt", "GET", null, false, 0,
							new ParamRunnable(null) {
								@Override
								public void run() {
									if (param != null) ((HTTPCommand) param).set_free();
									Misc.activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											rcheckderbycode();
										}
									});
								}
							});
				}
			}
		});
		derbyetlogin = MiscView.initet(new MiscRect(w * 260 / 1080, h * 743 / 1920, w * 610 / 1080, h * 80 / 1920));
		derbyetlogin.setHint("Login");
		derbyetlogin.setHintTextColor(0xff808080);
		derbyetlogin.setText("");
		if (derbylogin != null)
			derbyetlogin.setText(derbylogin);
		derbyetlogin.setTextColor(Color.BLACK);
		derbyetlogin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		derbyetlogin.setTextSize(TypedValue.COMPLEX_UNIT_PX, Misc.givesize(20));
		frame.addView(derbyetlogin);
		derbyetcode = MiscView.initet(new MiscRect(w * 260 / 1080, h * 950 / 1920, w * 610 / 1080, h * 80 / 1920));
		derbyetcode.setHint("AccessCode");
		derbyetcode.setHintTextColor(0xff808080);
		derbyetcode.setText("");
		if (derbycode != null)
			derbyetcode.setText(derbycode);
		derbyetcode.setTextColor(Color.BLACK);
		derbyetcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		derbyetcode.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
		derbyetcode.setTextSize(TypedValue.COMPLEX_UNIT_PX, Misc.givesize(20));
		frame.addView(derbyetcode);
	}

	/**
	 * Checks the operation reply. A null array, or a first object without Team, redraws the form
	 * after an alert. Otherwise Team becomes derbylaunch, and a second request checks the login,
	 * handled in rcheckderbylogin.
	 */
	private void rcheckderbycode(){
		Misc.closeprogressdialog();
		JSONArray l = Misc.lirejsontab("#temp.txt");
		Misc.givefile("#temp.txt").delete();
		if (l == null) Alert.alerte(activity.getResources().getString(R.string.txt_avis3), "Oups! Problème de connexion, réessayez plus tard.", 1,
				new ParamRunnable(null) {
					@Override
					public void run() {
						gestionderby();
					}
				}, null);
		else if (l.length() < 1 || l.optJSONObject(0) == null || !l.optJSONObject(0).has("Team"))
			Alert.alerte(activity.getResources().getString(R.string.txt_avis3), "Le code de l'opération est incorrect.", 1,
					new ParamRunnable(null) {
						@Override
						public void run() {
							gestionderby();
						}
					}, null);
		else{
			try {
				derbylaunch = l.optJSONObject(0).getString("Team");
			} catch (JSONException e) {
			}
			Misc.openprogressdialog(Misc.activity.getResources().getString(R.string.texte_encours));
			HTTPManager.newcommand(false, "https://www.derbyserver.example/derbylist.php?operation=" + Uri.encode(derbycode) + "&login=" + Uri.encode(derbylogin),
					"#temp.txt", "GET", null, false, 0,
					new ParamRunnable(null) {
						@Override
						public void run() {
							if (param != null) ((HTTPCommand) param).set_free();
							Misc.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									rcheckderbylogin();
								}
							});
						}
					});
		}
	}

	/**
	 * For a valid login object, it takes the Id, adds status START, the OS and the FCM token,
	 * stores the result as Game.derbyuser and posts it, continuing in rfirstlaunchderby. With
	 * org.json, putting a null fbkey removes that key.
	 */
	private void rcheckderbylogin(){
		Misc.closeprogressdialog();
		JSONArray l = Misc.lirejsontab("#temp.txt");
		Misc.givefile("#temp.txt").delete();

		if (l == null) Alert.alerte(activity.getResources().getString(R.string.txt_avis3), "Oups! Problème de connexion, réessayez plus tard.", 1,
				new ParamRunnable(null) {
					@Override
					public void run() {
						gestionderby();
					}
				}, null);
		else if (l.length() < 1 || l.optJSONObject(0) == null)
			Alert.alerte(activity.getResources().getString(R.string.txt_avis3), "Le login est incorrect. Si le problème persiste, contactez l'assistance.", 1,
					new ParamRunnable(null) {
						@Override
						public void run() {
							gestionderby();
						}
					}, null);
		else {
			JSONObject js = l.optJSONObject(0);
			try {
				derbyid = js.getInt("Id");
			} catch (JSONException e) {
			}
			try {
				js.put("Status", "START");
				js.put("OS", "android");
				js.put("FBkey", fbkey);
			} catch (JSONException e) {
			}
			Game.derbyuser = js.toString();
			Misc.openprogressdialog(Misc.activity.getResources().getString(R.string.texte_encours));
			HTTPManager.newcommand(false, "https://www.derbyserver.example/derbychange.php", "#temp.txt", "POST", Game.derbyuser, false, 0,
					new ParamRunnable(null) {
						@Override
						public void run() {
							if (param != null) ((HTTPCommand) param).set_free();
							Misc.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									rfirstlaunchderby();
								}
							});
						}
					});
		}
	}

	/**
	 * Saves operation, login, launch string and id so the next start skips the form through
	 * gestionderby. It then sends a team request without waiting for the reply and starts the
	 * route.
	 */
	private void rfirstlaunchderby(){
		Misc.closeprogressdialog();
		Misc.givefile("#temp.txt").delete();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		sp.edit().putString("Operation", derbycode).apply();
		sp.edit().putString("Login", derbylogin).apply();
		sp.edit().putString("Launch", derbylaunch).apply();
		sp.edit().putInt("Id", derbyid).apply();
		HTTPManager.newcommand(false, "https://www.derbyserver.example/derbygiveteam.php?operation=" + Uri.encode(derbycode) + "&id=" + derbyid,
				"#temp.txt", "GET",null, false, 0,
					new ParamRunnable(null) {
						@Override
						public void run() {
							if (param != null) ((HTTPCommand) param).set_free();
						}
					});
		launchderby();
	}

	/**
	 * Splits derbylaunch: CODE@abc/walk.gpx gives begincode abc and basename walk. When the stored
	 * route has the same code, a 3 s timer and a remote code query race, and suitespecificdone
	 * lets only the first one continue. A newer reply (a nonzero stored size that differs, or a
	 * later creation date) deletes the stored route and downloads it again.
	 */
	private void launchderby(){
		suitespecificdone = false;
		begincode = derbylaunch.substring("CODE@".length());
		begincode = begincode.substring(0, begincode.indexOf("/"));
		basename = derbylaunch.substring(derbylaunch.indexOf("/") + 1);
		basename = basename.substring(0, basename.length() - 4);
		choosenparcours = new Parcours();
		choosenparcours.loadpref(Misc.activity, 0);
		if (choosenparcours.code.equalsIgnoreCase(begincode)){

			playhandler = new Handler();
			playhandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (suitespecificdone) return;
					runspecificsuite();
				}
			}, 3000);

			Parcours.askcodeuser(begincode, new ParamRunnable(null) {
				@Override
				public void run() {
					if (suitespecificdone) return;
					suitespecificdone = true;
					JSONObject json = (JSONObject) param;
					if (json == null)
						runspecificsuite();
					else {
						parcoursnouv = new Parcours(json);
						if ((choosenparcours.size != 0 && parcoursnouv.size != choosenparcours.size) ||
							parcoursnouv.creation.after(choosenparcours.creation)) {
							choosenparcours.delete();
							reloadcode();
						} else runspecificsuite();
					}
				}
			});

		} else runspecificsuite();
	}

	/**
	 * Sets suitespecificdone, then loads the stored route when its code matches and its zip
	 * exists, forcing an unpack into the intro state (nstatus -1). Otherwise the code is checked
	 * remotely: success loads the returned route and failure ends the app.
	 */
	private void runspecificsuite(){
		suitespecificdone = true;
		choosenparcours = new Parcours();
		choosenparcours.loadpref(Misc.activity, 0);
		if (choosenparcours.code.equalsIgnoreCase(begincode) && Misc.givefile(choosenparcours.name + ".zip").exists())
			runloadedparcours(null, true, true, -1);
		else {
			Parcours.checkcodeuser(begincode, 0, false, new ParamRunnable(null) {
				@Override
				public void run() {
					choosenparcours = (Parcours) param;
					runloadedparcours(null, true, true, -1);
				}
			}, new ParamRunnable(null) {
				@Override
				public void run() {
					Misc.activity.finish();
					System.exit(0);
				}
			},	Misc.activity.getResources().getString(R.string.txt_main5), Misc.activity.getResources().getString(R.string.txt_avis3),
					Misc.activity.getResources().getString(R.string.txt_avis2), Misc.activity.getResources().getString(R.string.txt_avis2));
		}
	}

	/**
	 * Landscape goes fullscreen with no margin. Portrait shifts the layout up by the status bar
	 * height so content draws under the bar. After Misc.rotate, playgame runs again, which is how
	 * a rotation requested there continues.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			CoordinatorLayout cl = activity.findViewById(R.id.coordinatorlayout);
			DrawerLayout.LayoutParams cllp = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT,DrawerLayout.LayoutParams.MATCH_PARENT);
			cllp.setMargins(0, 0, 0, 0);
			cl.setLayoutParams(cllp);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			CoordinatorLayout cl = activity.findViewById(R.id.coordinatorlayout);
			DrawerLayout.LayoutParams cllp = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT,DrawerLayout.LayoutParams.MATCH_PARENT);
			cllp.setMargins(0, -Misc.statusbar, 0, 0);
			cl.setLayoutParams(cllp);
		}
		Misc.rotate();
		playgame();
	}

	/**
	 * Lays content under the status bar using stable fullscreen layout flags and a negative top
	 * margin equal to its height, with mainview filling the coordinator layout.
	 */
	private void removeactionbar() {
		activity.findViewById(R.id.drawer_layout)
				.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
		activity.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		CoordinatorLayout cl = activity.findViewById(R.id.coordinatorlayout);
		DrawerLayout.LayoutParams cllp = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT);
		cllp.setMargins(0, -Misc.statusbar, 0, 0);
		cl.setLayoutParams(cllp);
		CoordinatorLayout.LayoutParams mvlp = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
		mvlp.setMargins(0, 0, 0, 0);
		mainview.setLayoutParams(mvlp);
	}

	/**
	 * Removes the game frame, shows the bottom bar, map, credits and scale again, sizes the map to
	 * full width above the bottom bar, and rebuilds the map screen.
	 */
	private void removebackgroundgame() {
		FrameLayout root = findViewById(R.id.framerun);
		mainview.removeView(root);
		FrameLayout botview = findViewById(R.id.bottombar);
		if (botview != null)
			botview.setVisibility(View.VISIBLE);
		RelativeLayout rl = findViewById(R.id.relativemap);
		rl.setVisibility(View.VISIBLE);
		MiscView.placeview(rl, new MiscRect(0, 0, Misc.width, Misc.height - Misc.height / 15));
		findViewById(R.id.credits).setVisibility(View.VISIBLE);
		findViewById(R.id.scale).setVisibility(View.VISIBLE);
		changeinstance(INST_MAP);
	}

	/**
	 * Game hook for 360 content. param is close, clean, or a file name followed by #-separated
	 * options. running makes close and closevideo act only while content is open.
	 */
	private ParamRunnable launch360 = new ParamRunnable(null) {
		private boolean running = false;

		@Override
		public void run() {
			String panoloc = (String)param;
			if (panoloc != null && panoloc.equalsIgnoreCase("close")){
				close();
				return;
			}
			// clean puts the panorama view back into the run frame at the game's size, and only
			// while one is open.
			if (panoloc != null && panoloc.equalsIgnoreCase("clean")){
				if (!running) return;
				VrPanoramaView panoView = Pano360.getpanoview();
				if (panoView == null) return;
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(GameRect.adapt(game.getnormwidth()), GameRect.adapt(game.getnormheight()));
				params.setMargins(0, 0, 0, 0);
				panoView.setLayoutParams(params);
				Game.fl_run.fl.addView(panoView);
				Game.fl_run.setcolor(Color.TRANSPARENT);
				return;
			}
			running = true;
			// An option starting with $P names a sequence to run over the panorama:
			// pano.jpg#$Pnext gives the file pano.jpg and the sequence next. Other options are
			// ignored.
			String[] sa = panoloc.split("#");
			String thenseq = null;
			for (int i = 1; i < sa.length; i++){
				String s = sa[i];
				if (s.isEmpty() || !s.startsWith("$")) continue;
				s = s.substring(1);
				if (s.startsWith("P"))
					thenseq = s.substring(1);
			}
			File fpano = Game.gpx.GPXfindfile(sa[0]);
			// An .mp4 file opens as 360 video and anything else as a panorama bitmap. If either
			// fails to initialise, the game goes on with its current task.
			if (sa[0].endsWith(".mp4")) {
				if (!Pano360.initvideo(fpano))
					game.goon(game.currenttask);
				else {
					VrVideoView videoView = Pano360.getvideoview();
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(GameRect.adapt(game.getnormwidth()), GameRect.adapt(game.getnormheight()));
					params.setMargins(0, 0, 0, 0);
					videoView.setLayoutParams(params);
					Game.fl_run.fl.addView(videoView);
					// A full-size frame layered on top catches the tap that closes the video.
					FrameLayout flx = new FrameLayout(Game.activity);
					FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					params2.width = GameRect.adapt(game.getnormwidth());
					params2.height = GameRect.adapt(game.getnormheight());
					params2.setMargins(0, 0, 0, 0);
					flx.setLayoutParams(params2);
					Game.givecurrentflrun().fl.addView(flx);
					flx.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closevideo();
						}
					});
				}
			}
			else {
				Bitmap bmp = Misc.loadbitmap(fpano);
				if (!Pano360.init(bmp))
					game.goon(game.currenttask);
				else {
					VrPanoramaView panoView = Pano360.getpanoview();
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(GameRect.adapt(game.getnormwidth()), GameRect.adapt(game.getnormheight()));
					params.setMargins(0, 0, 0, 0);
					panoView.setLayoutParams(params);
					Game.fl_run.fl.addView(panoView);
					// With a sequence, the run frame turns transparent and the sequence runs over
					// the panorama; without one, a tap layer closes it.
					if (thenseq != null) {
						Game.fl_run.setcolor(Color.TRANSPARENT);
						game.runseqAR(thenseq, null);
					}
					else {
						FrameLayout flx = new FrameLayout(Game.activity);
						FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						params2.width = GameRect.adapt(game.getnormwidth());
						params2.height = GameRect.adapt(game.getnormheight());
						params2.setMargins(0, 0, 0, 0);
						flx.setLayoutParams(params2);
						Game.givecurrentflrun().fl.addView(flx);
						flx.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								close();
							}
						});
					}
				}
			}
		}

		// Removes the panorama view, closes it and resumes the game's current task.
		private void close(){
			if (!running) return;
			running = false;
			Game.givecurrentflrun().fl.removeView(Pano360.getpanoview());
			Pano360.close();
			game.goon(game.currenttask);
		}

		private void closevideo(){
			if (!running) return;
			running = false;
			Game.givecurrentflrun().fl.removeView(Pano360.getpanoview());
			Pano360.closevideo();
			game.goon(game.currenttask);
		}
	};
}

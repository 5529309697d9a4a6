/*
 * Holds the app's shared settings as plain fields: permission request codes, flag strings, date
 * patterns, ad unit ids, color tables, URL templates filled in with String.format, preference and
 * intent keys with their defaults, map legend ranges paired with colors, and a station list as
 * JSON text. No method computes anything; field initializers run top to bottom whenever an
 * instance is created, so the color arrays and every Color.parseColor result are built again for
 * each new instance. Only the three request codes are static; all other values are read through an
 * instance.
 */
package com.norlabex.sgsweather;

import android.graphics.Color;

import java.util.Map;

/**
 * Every field except the request codes is public and not final, so any code holding an instance
 * can overwrite a value, and the change is seen only through that instance, not through others.
 */
public class Variable {

	//Static final vars
	public final static int MY_PERMISSIONS_REQUEST_CAMERA = 77;
	/**
	 * A permission request code comes back with the permission result, so the three values must
	 * stay distinct for camera, location and storage results to be told apart.
	 */
	public final static int MY_PERMISSIONS_REQUEST_LOCATION = 88;
	public final static int MY_WRITE_EXTERNAL_STORAGE = 99;

	//Global Vars
	public String yes = "1";
	/**
	 * Flags are the strings "1" and "0" rather than booleans, so compare them with equals; a
	 * string read back from storage or the network is a separate object and may fail an == check.
	 */
	public String no = "0";

	//Time Stamp Format
	public String date_format = "yyyy-MM-dd";
	/**
	 * datetime_format sorts correctly as plain text, because every part is zero-padded and ordered
	 * from year down to second.
	 */
	public String datetime_format = "yyyy-MM-dd HH:mm:ss";
	/**
	 * These use Java date pattern letters: HH is a 24-hour clock, h a 12-hour clock, a the AM/PM
	 * marker and MMM the short month name, so 15:05 prints as "3PM" with hr_nice and as "3:05 PM"
	 * with time_nice.
	 */
	public String hr_nice = "ha";
	public String time_nice = "h:mm a";
	public String datehr_nice = "d MMM, ha";
	public String dateyrhr_nice = "d MMM yyyy, ha";
	public String datetime_nice = "d MMM, h:mm a";
	public String dateyrtime_nice = "d MMM yyyy, h:mm a";
	public String date_nice = "d MMM yyyy";
	public String day_nice = "d MMM";
	public String day_format = "d/M";
	public String month_nice = "MMM yy";
	public String month_format = "MMM";
	public String year_nice = "yyyy";
	public String year_format = "yyyy";

	//Ads unit id
	public String ads_banner = "YOUR_ADS_BANNER_UNIT_ID";
	public String ads_fullscreen = "YOUR_ADS_FULLSCREEN_UNIT_ID";//Full Screen
	public String ads_photo_banner = "YOUR_ADS_PHOTO_BANNER_UNIT_ID";

	//Color for Searchable
	public String color_blue = "#66B2FF";
	/**
	 * Each color is a "#RRGGBB" string in the form Color.parseColor accepts. The arrays below
	 * refer to these fields by simple name, and Java rejects such a reference before the field's
	 * declaration, so these fields must stay above them.
	 */
	public String color_white = "#FFFFFF";
	public String color_black = "#000000";
	public String color_gray = "#C0C0C0";
	public String color_red = "#FF6666";
	public String color_darkred = "#800000";
	public String color_green = "#B2FF66";
	public String color_darkgreen = "#4c9900";
	public String color_yellow = "#FFFF66";
	public String color_orange = "#FFB266";
	public String color_purple = "#B266FF";

	/**
	 * temp_color has 20 entries: 7 blue, 3 green, 2 yellow, 1 orange, 1 red and 6 purple, so blue
	 * and purple fill the widest stretches of the scale.
	 */
	public String[] temp_color = {color_blue, color_blue, color_blue, color_blue, color_blue, color_blue, color_blue,
		color_green, color_green, color_green,
		color_yellow, color_yellow,
		color_orange,
		color_red,
		color_purple, color_purple, color_purple, color_purple, color_purple, color_purple
	};
	/**
	 * psi_color has 10 entries; the comma after the last one is legal in a Java array initializer
	 * and adds no element.
	 */
	public String[] psi_color = {color_blue, color_green, color_yellow, color_yellow, color_orange, color_orange, color_red, color_red, color_purple, color_purple,};
	/**
	 * uv_color has 20 entries, and its last 10 are all purple.
	 */
	public String[] uv_color = {color_green, color_green, color_yellow, color_yellow, color_yellow, color_orange, color_orange, color_red, color_red, color_red, color_purple, color_purple, color_purple, color_purple, color_purple, color_purple, color_purple, color_purple, color_purple, color_purple};
	public String[] wind_color = {color_blue, color_green, color_yellow, color_orange, color_red, color_purple};

	/**
	 * wind_max_speed and wind_color both have six entries and line up by index, for example index
	 * 3 pairs 40 with orange; the last limit, 999, sits far above the rest and pairs with purple.
	 */
	public int[] wind_max_speed = {20, 31, 40, 62, 88, 999};
	/**
	 * hotspot_color has 14 entries, the last six purple.
	 */
	public String[] hotspot_color = {color_blue, color_green, color_yellow, color_yellow, color_orange, color_orange, color_red, color_red, color_purple, color_purple, color_purple, color_purple, color_purple, color_purple};
	/**
	 * rain_mm_color has 22 entries: one blue, two yellow, six orange, twelve red and a final
	 * purple.
	 */
	public String[] rain_mm_color = {color_blue, color_yellow, color_yellow, color_orange, color_orange, color_orange, color_orange, color_orange, color_orange, color_red, color_red, color_red, color_red, color_red, color_red, color_red, color_red, color_red, color_red, color_red, color_red, color_purple};

	//Wind Direction for display
	public final Map<String, String> WIND_DIR_REVERSE_MAP = Map.of(
		"N", "S",
		"NE", "SW",
		"E", "W",
		"SE", "NW",
		"S", "N",
		"SW", "NE",
		"W", "E",
		"NW", "SE",
		"", ""
	);

	//Web URL to connect to Server (Auth)
	public String url_member_register_device = "http://app.weatherservice.example/web/userv492/register_device/?device=%s&token=%s&dt=%s&key=%s&type=adr&name=%s&version=%s&screen=%d&os=%d";
	/**
	 * Login and register share one path and differ only in the fixed reg value, 0 here and 1 in
	 * url_member_register, while relogin takes reg as a %d argument.
	 */
	public String url_member_login = "https://app.weatherservice.example/web/userv492/login/?device=%s&email=%s&password=%s&key=%s&type=adr&name=%s&version=%s&reg=0&screen=%d&os=%d";
	public String url_member_relogin = "https://app.weatherservice.example/web/userv492/relogin/?device=%s&email=%s&password=%s&key=%s&type=adr&name=%s&version=%s&reg=%d&screen=%d&os=%d";
	public String url_member_register = "https://app.weatherservice.example/web/userv492/login/?device=%s&email=%s&password=%s&key=%s&type=adr&name=%s&version=%s&reg=1&screen=%d&os=%d";
	/**
	 * String.format fills each %s, %d and %f in order, so arguments must follow placeholder order;
	 * %d needs an integer type and %f a float or double, otherwise the call throws
	 * IllegalFormatConversionException. Values are inserted exactly as given, so any that need
	 * percent-encoding, such as emails or names, must be encoded before they are passed.
	 */
	public String url_member_logout = "http://app.weatherservice.example/web/userv492/logout/?email=%s&device=%s&key=%s&type=adr";
	public String url_alert_list = "http://app.weatherservice.example/web/alertv4/get/?email=%s&device=%s&key=%s";
	public String url_alert_add = "http://app.weatherservice.example/web/alertv4/add/?email=%s&device=%s&key=%s&id=%s&location=%s&lat=%s&lng=%s";
	public String url_alert_delete = "http://app.weatherservice.example/web/alertv4/delete/?email=%s&device=%s&key=%s&id=%s";
	public String url_alert_test = "http://app.weatherservice.example/web/userv492/test_alert/?email=%s&device=%s&dt=%s&key=%s&type=adr&token=%s";
	/**
	 * This template takes ten %s arguments in the order email, device, dt, the three alert values,
	 * daytime, weekday, key and token; passing fewer throws MissingFormatArgumentException.
	 */
	public String url_setting_update = "http://app.weatherservice.example/web/userv492/update_setting/?email=%s&device=%s&dt=%s&warning_alert=%s&rain_alert=%s&psi_alert=%s&daytime=%s&weekday=%s&key=%s&type=adr&token=%s";
	public String url_setting_download = "http://app.weatherservice.example/web/userv492/download_setting/?email=%s&device=%s&dt=%s&key=%s";
	public String url_password_reset = "http://app.weatherservice.example/web/userv492/reset_password/?email=%s&device=%s&key=%s&type=adr";
	/**
	 * lat and lng use %f, which prints six decimals (1.3644 becomes 1.364400), and String.format
	 * without a locale argument uses the default locale, so some locales print a comma as the
	 * decimal mark.
	 */
	public String url_image_upload = "http://app.weatherservice.example/web/photo/upload/?email=%s&device=%s&key=%s&nickname=%s&lat=%f&lng=%f";

	//Web URL for IAP Api
	public String url_adr_buy = "http://store.purchase.example/purchase/adr_buy_v4/?email=%s&device=%s&appname=sgweather&key=%s&receipt=%s&type=adr";

	//Web URL For General
	public String url_google_search = "http://maps.googleapis.com/maps/api/geocode/json?sensor=false&address=%s,Singapore";
	public String url_announcement = "http://app.weatherservice.example/announcement_adr.php";
	public String url_rss_3hr_psi = "http://www.haze.gov.sg/data/rss/nea_psi_3hr.xml";
	public String param_3hr_psi = "param_3hr_psi";

	//Web URL For Crowdsource Api
	public String url_crowdsource_list = "http://app.weatherservice.example/data/crowdsource.json"; //JSON file of location and photo
	public String url_crowdsource_pic = "http://app.weatherservice.example/data/crowdsource_pic.json"; //JSON file of latest photos
	/**
	 * The org and m picture templates take the same three %s values and differ only in the file
	 * suffix.
	 */
	public String url_crowdsource_pic_org = "http://app.weatherservice.example/pic/%s/%s_%s.org.jpg";
	public String url_crowdsource_pic_m = "http://app.weatherservice.example/pic/%s/%s_%s.m.jpg";

	/**
	 * These take device and key first, then coordinates or a picture id, all as %s, so coordinates
	 * appear as whatever text the caller supplies.
	 */
	public String url_crowdsource_report = "http://app.weatherservice.example/web/crowdsource/report/?device=%s&key=%s&status=%s&lat=%s&lng=%s";
	public String url_crowdsource_upload = "http://app.weatherservice.example/web/crowdsource/pic/?device=%s&key=%s&lat=%s&lng=%s";
	public String url_crowdsource_viewphoto = "http://app.weatherservice.example/web/crowdsource/view/?device=%s&key=%s&pic_id=%s";

	//Intent Extra Key
	public String value_view_photo = "value_view_photo";
	public String value_upload_photo = "value_upload_photo";

	//Database storage
	public String param_position = "position";

	//Image URL
	public String hotspotMap = "http://www.nea.gov.sg/data/xml/dt/Warning_Advisory/Haze.gif";
	public String hotspotMapZoom = "http://data.weatherservice.example/data/hazemap_zoom.png";
	public String hotspotMapZoomIpad = "http://data.weatherservice.example/data/hazemap_ipad.png";
	public String weather_data = "http://data.weatherservice.example/data/data.json";
	public String weather_3hr = "http://data.weatherservice.example/data/3hr.json";
	public String air_suma_chart = "http://www.weather.gov.sg/wip/pp/ssops/countchart/suma.gif";
	public String air_java_chart = "http://www.weather.gov.sg/wip/pp/ssops/countchart/java.gif";


	//String[] {url,width,height,map_north,map_west,map_south,map_east,interval,datestamp,animation}
	//Wind Map for Prediction (Radar)
	public String[] wind_radar = {"http://weather.nea.gov.sg/data/320_306/StationWindMaps/%i_0.png", "320", "306", "1.505", "103.614", "1.223", "104.087", "11", ""};
	//Rain Map with animation
	public String[] radar_big = {"http://data.weatherservice.example/data/map.gif.png", "960", "960", "1.98", "103.34", "0.715", "104.60", "10", "http://data.weatherservice.example/data/dt.gif", "http://data.weatherservice.example/data/animap/map_%d.gif.png"};
	//Rain Map Forecast
	public String[] radar_big_forecast = {"http://data.weatherservice.example/data/forecast.png", "960", "960", "1.98", "103.34", "0.715", "104.60", "10", "http://data.weatherservice.example/data/dt.gif", "http://data.weatherservice.example/data/animap/map_%d.gif.png"};
	//Rain Map Prev movement
	public String[] radar_prevmovement = {"http://data.weatherservice.example/data/prevradar.png", "960", "960", "1.98", "103.34", "0.715", "104.60", "10", "http://data.weatherservice.example/data/dt.gif", "http://data.weatherservice.example/data/animap/map_%d.gif.png"};


	//Map Overlay
	public float radar_transparency = 0.5f;
	/**
	 * Transparency defaults are fractions between 0 and 1; each sits beside the key string used to
	 * store a changed value.
	 */
	public String param_radar_transparency = "param_radar_transparency";
	public float marker_transparency = 0.2f;
	public String param_marker_transparency = "param_marker_transparency";
	public float overlay_transparency = 0.2f;
	public String param_overlay_transparency = "param_overlay_transparency";

	public String param_weather_json = "weather_json";

	//Radar Option
	public String param_radar_speed = "radar_speed";
	/**
	 * The default of 600 equals two steps of radar_animate_unit (2 × 300).
	 */
	public int radar_animate_unit = 300;
	public int radar_animate_default = 600;
	public int radar_animate_delay = 3000;

	public String param_text_speed = "text_speed";
	public int value_text_speed_slow = 30000;
	public int value_text_speed_medium = 20000;
	public int value_text_speed_fast = 10000;
	/**
	 * The values shrink from slow to fast (30000, 20000, 10000), so a larger number means slower,
	 * and 0 is the separate stop setting.
	 */
	public int value_text_speed_stop = 0;

	//Constant for default zoom in the Map
	public float map_maxzoom = 21;
	public float map_minzoom = 8;
	/**
	 * The default zoom of 11 lies inside the range of 8 to 21 set by the two fields above.
	 */
	public float map_zoom = 11;//Default
	/**
	 * map_lat and map_lng are written as float literals and widened to double, so they hold the
	 * nearest float values, which differ from 1.364 and 103.821 in the later decimal places.
	 */
	public double map_lat = 1.364f;
	public double map_lng = 103.821f;

	//SetPreference
	public String param_map_lat = "map_lat";
	/**
	 * Keys are matched as exact text, so changing a string here stops any value already saved
	 * under the old text from being found.
	 */
	public String param_map_lng = "map_lng";
	public String param_map_zoom = "map_zoom";
	public String param_fullscreen = "fullscreen";
	public String param_forecast_radar = "forecast_radar";
	public String param_prevmovement_radar = "prev_radar";
	public String param_3hr = "3hr";
	public String param_temperature = "temperature";
	public String param_rain = "rain";
	public String param_humidity = "humidity";
	public String param_wind = "wind";
	public String param_visibility = "visibility";
	public String param_1hrpm25 = "1hrpm25";
	public String param_1hrpsi = "1hrpsi";
	public String param_animation_radar = "animation_radar";

	//Broadcast Action Intent
	public String param_action = "param_action";
	public String value_load_ads = "value_load_ads";

	//Database storage
	public String param_offline_map = "offline_map";


	//Preference of Wind Direction
	public String[] param_wind_direction = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};


	//Preference of Weather Map
	public float[] temperature_range = {0.1f, 27f, 30f, 34f, 37f, 100};
	/**
	 * Each range array below is ascending and has exactly as many entries as its color array (six
	 * here), so an index valid in one is valid in the other.
	 */
	public int[] temperature_color = {Color.LTGRAY, Color.CYAN, Color.GREEN, Color.YELLOW,
		Color.parseColor("#FF3333"), //Light Red
		Color.parseColor("#FF66FF") //Light Purple
	};
	/**
	 * Rainfall reuses the temperature colors in the same order, with its own bounds from 0.1 up to
	 * 1000.
	 */
	public float[] rainfall_range = {0.1f, 2f, 5f, 10f, 20f, 1000};
	public int[] rainfall_color = {Color.LTGRAY, Color.CYAN, Color.GREEN, Color.YELLOW,
		Color.parseColor("#FF3333"), //Light Red
		Color.parseColor("#FF66FF") //Light Purple
	};
	/**
	 * Humidity has six bounds and six colors; its last bound, 101, is above any percentage.
	 */
	public float[] humidity_range = {1f, 40f, 70f, 85f, 95f, 101f};
	public int[] humidity_color = {Color.LTGRAY, Color.parseColor("#FF3333"), Color.GREEN, Color.parseColor("#66B2FF"), Color.parseColor("#0080FF"), Color.parseColor("#0066FF")};
	/**
	 * Wind speed has eight bounds and eight colors, the most of these pairs, and its bounds 20,
	 * 31, 40, 62 and 88 match the first five limits in wind_max_speed.
	 */
	public float[] windspeed_range = {0.1f, 10f, 20f, 31f, 40f, 62f, 88f, 1000};
	public int[] windspeed_color = {Color.BLACK, Color.CYAN, Color.parseColor("#66B2FF"), Color.GREEN, Color.YELLOW, Color.rgb(255, 99, 0), Color.parseColor("#FF3333"), //Light Red
		Color.parseColor("#FF66FF") //Light Purple
	};
	/**
	 * Visibility has three bounds and three colors, running from light red through yellow to green
	 * as the bound rises.
	 */
	public float[] visibility_range = {1f, 5f, 100.0f};
	public int[] visibility_color = {Color.parseColor("#FF3333"), Color.YELLOW, Color.GREEN};
	/**
	 * psi1hr has seven bounds and seven colors, which reuse the hex values of color_green,
	 * color_blue, color_yellow, color_orange, color_red and color_purple, stored as parsed ints
	 * rather than strings.
	 */
	public float[] psi1hr_range = {1f, 51f, 101f, 201f, 301f, 401f, 1000};
	public int[] psi1hr_color = {Color.LTGRAY, Color.parseColor("#B2FF66"), Color.parseColor("#66B2FF"), Color.parseColor("#FFFF66"), Color.parseColor("#FFB266"), Color.parseColor("#FF6666"), Color.parseColor("#B266FF")};
	/**
	 * pm25 has six bounds and six colors, the same scale as psi1hr but without the blue step after
	 * green.
	 */
	public float[] pm25_range = {1f, 56f, 151f, 251f, 350f, 1000};
	public int[] pm25_color = {Color.LTGRAY, Color.parseColor("#B2FF66"), Color.parseColor("#FFFF66"), Color.parseColor("#FFB266"), Color.parseColor("#FF6666"), Color.parseColor("#B266FF")};

	//Weather stations: id -> [id, name, lat, lng]
	public String param_station_json = "{\"S06\":[\"S06\",\"Paya Lebar\",\"1.352400\",\"103.900703\"],\"S07\":[\"S07\",\"Macritchie Reservoir\",\"1.341800\",\"103.833900\"],\"S08\":[\"S08\",\"Lower Peirce Reservoir\",\"1.370033\",\"103.827065\"],\"S101\":[\"S101\",\"Jurong (North)\",\"1.350533\",\"103.713402\"],\"S102\":[\"S102\",\"Semakau Island\",\"1.207168\",\"103.772202\"],\"S104\":[\"S104\",\"Admiralty\",\"1.443867\",\"103.785385\"],\"S105\":[\"S105\",\"Admiralty West\",\"1.458167\",\"103.795250\"],\"S106\":[\"S106\",\"Pulau Ubin\",\"1.416800\",\"103.967300\"],\"S107\":[\"S107\",\"East Coast Parkway\",\"1.313317\",\"103.961983\"],\"S108\":[\"S108\",\"Marina Barrage\",\"1.279917\",\"103.870300\"],\"S109\":[\"S109\",\"Ang Mo Kio\",\"1.379267\",\"103.850014\"],\"S11\":[\"S11\",\"Choa Chu Kang (West)\",\"1.374250\",\"103.693733\"],\"S110\":[\"S110\",\"Serangoon North\",\"1.365317\",\"103.870766\"],\"S111\":[\"S111\",\"Newton\",\"1.310550\",\"103.836502\"],\"S112\":[\"S112\",\"Lim Chu Kang\",\"1.438800\",\"103.701736\"],\"S113\":[\"S113\",\"Marine Parade\",\"1.305017\",\"103.911217\"],\"S114\":[\"S114\",\"Choa Chu Kang (Central)\",\"1.382083\",\"103.738098\"],\"S115\":[\"S115\",\"Tuas South\",\"1.288400\",\"103.637901\"],\"S116\":[\"S116\",\"Pasir Panjang\",\"1.282350\",\"103.754501\"],\"S117\":[\"S117\",\"Jurong Island\",\"1.256000\",\"103.679001\"],\"S118\":[\"S118\",\"Dhoby Ghaut\",\"1.299400\",\"103.846069\"],\"S119\":[\"S119\",\"Nicoll Highway\",\"1.295033\",\"103.862183\"],\"S120\":[\"S120\",\"Botanic Garden\",\"1.308717\",\"103.818016\"],\"S121\":[\"S121\",\"Choa Chu Kang (South)\",\"1.385800\",\"103.711403\"],\"S122\":[\"S122\",\"Khatib\",\"1.417250\",\"103.825134\"],\"S123\":[\"S123\",\"Whampoa\",\"1.321417\",\"103.857651\"],\"S23\":[\"S23\",\"Tengah\",\"1.385800\",\"103.711403\"],\"S24\":[\"S24\",\"Changi\",\"1.367800\",\"103.982597\"],\"S25\":[\"S25\",\"Seletar\",\"1.416600\",\"103.865402\"],\"S29\":[\"S29\",\"Pasir Ris (West)\",\"1.386500\",\"103.941330\"],\"S31\":[\"S31\",\"Kampong Bahru\",\"1.274317\",\"103.828171\"],\"S33\":[\"S33\",\"Jurong Pier\",\"1.308183\",\"103.709869\"],\"S35\":[\"S35\",\"Ulu Pandan\",\"1.332467\",\"103.754982\"],\"S36\":[\"S36\",\"Serangoon\",\"1.337650\",\"103.866150\"],\"S39\":[\"S39\",\"Jurong (East)\",\"1.331514\",\"103.739685\"],\"S40\":[\"S40\",\"Mandai\",\"1.406650\",\"103.783203\"],\"S43\":[\"S43\",\"Tai Seng\",\"1.340617\",\"103.888168\"],\"S44\":[\"S44\",\"Jurong (West)\",\"1.345233\",\"103.683334\"],\"S46\":[\"S46\",\"Upper Thomson\",\"1.341550\",\"103.810783\"],\"S50\":[\"S50\",\"Clementi\",\"1.331783\",\"103.776115\"],\"S55\":[\"S55\",\"Buangkok\",\"1.383583\",\"103.886032\"],\"S60\":[\"S60\",\"Sentosa Island\",\"1.250400\",\"103.827530\"],\"S61\":[\"S61\",\"Chai Chee\",\"1.327100\",\"103.920647\"],\"S63\":[\"S63\",\"Boon Lay (West)\",\"1.327467\",\"103.704170\"],\"S64\":[\"S64\",\"Bukit Panjang\",\"1.382283\",\"103.760666\"],\"S66\":[\"S66\",\"Kranji Reservoir\",\"1.438667\",\"103.736015\"],\"S69\":[\"S69\",\"Upper Peirce Reservoir\",\"1.370350\",\"103.804634\"],\"S71\":[\"S71\",\"Kent Ridge\",\"1.292300\",\"103.781502\"],\"S72\":[\"S72\",\"Tanjong Pagar\",\"1.275786\",\"103.843224\"],\"S77\":[\"S77\",\"Queenstown\",\"1.293600\",\"103.812683\"],\"S78\":[\"S78\",\"Tanjong Katong\",\"1.307033\",\"103.890671\"],\"S79\":[\"S79\",\"Somerset (Road)\",\"1.300400\",\"103.837196\"],\"S80\":[\"S80\",\"Sembawang\",\"1.425200\",\"103.820198\"],\"S81\":[\"S81\",\"Punggol\",\"1.402850\",\"103.909485\"],\"S82\":[\"S82\",\"Tuas West\",\"1.324800\",\"103.635201\"],\"S84\":[\"S84\",\"Simei\",\"1.344283\",\"103.944054\"],\"S86\":[\"S86\",\"Boon Lay (East)\",\"1.322185\",\"103.713051\"],\"S88\":[\"S88\",\"Toa Payoh\",\"1.341717\",\"103.851501\"],\"S89\":[\"S89\",\"Tuas\",\"1.319850\",\"103.661316\"],\"S90\":[\"S90\",\"Bukit Timah\",\"1.319100\",\"103.819283\"],\"S91\":[\"S91\",\"Yishun\",\"1.429933\",\"103.830620\"],\"S92\":[\"S92\",\"Buona Vista\",\"1.284083\",\"103.788750\"],\"S94\":[\"S94\",\"Pasir Ris (Central)\",\"1.367933\",\"103.948982\"]}";

}

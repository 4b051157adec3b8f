/*
 * A dialog for map display settings, with a spinner for the map type and check boxes for traffic,
 * buildings and indoor maps. setupViews reads the current values from the settings object to set
 * the initial state of each control. Every later change is written to the settings and followed at
 * once by storeMapConfig, so the stored config tracks each click. On the way in, a map type is
 * turned into a spinner position through layerIndexes. On the way out, the selected item's text is
 * matched against localized names to get the type back.
 */
package app.map;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.milalia.eptt.android.common.ui.StringIds;
import com.milalia.eptt.jcommon.Debugger;

import app.ids.LayoutIds;

class LayerSettingsDialog extends Dialog implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	/**
	 * Indexed by GoogleMap map type, giving a spinner position: MAP_TYPE_NONE (0) selects position
	 * 4 and MAP_TYPE_HYBRID (4) selects position 1.
	 */
	private static final int[] layerIndexes = new int[] { 4, 0, 2, 3, 1 };
	
	private final Context context;
	private final MapViewWrapper2 settings;
	
	private Spinner layerSpinner;
	private CheckBox trafficBox, buildingsBox, indoorBox;
	
	private int selectionCount;

	public LayerSettingsDialog(Context context, MapViewWrapper2 settings) {
		super(context);
		this.context = context;
		this.settings = settings;
		
		setTitle(StringIds.config_map_title);
		setContentView(LayoutIds.config_map);
		
		setupViews();
	}
	
	private void setupViews() {
		int viewType = settings.getMapType();
		// Also covers the -1 a settings object may report before a map exists; any out-of-range
		// type shows as type 1, spinner position 0.
		if (viewType < 0 || viewType > 4) viewType = 1;
		
		layerSpinner = (Spinner) findViewById(ViewIds.layers_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, LayerIds.layers_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		layerSpinner.setAdapter(adapter);
		layerSpinner.setSelection(layerIndexes[viewType]);
		layerSpinner.setOnItemSelectedListener(this);
		
		trafficBox = (CheckBox) findViewById(ViewIds.traffic);
		trafficBox.setChecked(settings.isTrafficEnabledOnMap());
		trafficBox.setOnClickListener(this);
		
		buildingsBox = (CheckBox) findViewById(ViewIds.buildings);
		buildingsBox.setChecked(settings.isBuildingsEnabledOnMap());
		buildingsBox.setOnClickListener(this);

		indoorBox = (CheckBox) findViewById(ViewIds.indoor);
		indoorBox.setChecked(settings.isIndoorEnabledOnMap());
		indoorBox.setOnClickListener(this);
	}
	
	private void applyBuildings() {
		settings.setBuildingsEnabled(buildingsBox.isChecked());
		settings.storeMapConfig();
	}

	private void applyIndoor() {
		settings.setIndoorEnabled(indoorBox.isChecked());
		settings.storeMapConfig();
	}

	private void applyMapType() {
		final String layerName = (String) layerSpinner.getSelectedItem();
		
		Debugger.i("CMD", "updateMapType, layerName=" + layerName);
		int mapType;
		// The spinner holds display text, so it is compared with each localized map-type name.
		if (layerName.equals(context.getString(StringIds.map_normal))) {
			mapType = GoogleMap.MAP_TYPE_NORMAL;
		} else if (layerName.equals(context.getString(StringIds.map_hybrid))) {
			mapType = GoogleMap.MAP_TYPE_HYBRID;
		} else if (layerName.equals(context.getString(StringIds.map_satellite))) {
			mapType = GoogleMap.MAP_TYPE_SATELLITE;
		} else if (layerName.equals(context.getString(StringIds.map_terrain))) {
			mapType = GoogleMap.MAP_TYPE_TERRAIN;
		} else if (layerName.equals(context.getString(StringIds.map_none))) {
			mapType = GoogleMap.MAP_TYPE_NONE;
		} else {
			// Unmatched text leaves the map type and stored config unchanged.
			Debugger.w("CMD", "Fail: updateMapType: " + layerName);
			return;
		}
		
		settings.setMapType(mapType);
		settings.storeMapConfig();
	}

	private void applyTraffic() {
		settings.setTrafficEnabled(trafficBox.isChecked());
		settings.storeMapConfig();
	}
	
	@Override
	public void onClick(View view) {
		final int id = view.getId();
		Debugger.i("CMD", "onClick: " + id);
		
		if (id == ViewIds.traffic) {
			applyTraffic();
		} else if (id == ViewIds.buildings) {
			applyBuildings();
		} else if (id == ViewIds.indoor) {
			applyIndoor();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// Setting the spinner selection in setupViews also reports a selection, so skipping the
		// first event keeps opening the dialog from rewriting the stored config.
		Debugger.i("CMD", "onItemSelected: " + position + ", " + id);
		
		// The first selection event is ignored
		if (selectionCount++ > 0) applyMapType();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}

/*
 * Provides the preference screen for the live wallpaper. onCreate binds the "pano3Dsettings"
 * preferences file and the XML layout, and wires two click listeners that open the about and help
 * dialogs through showDialog and onCreateDialog. It also fills the sd-card panorama list with
 * sorted file names from the app directory on external storage, or disables that list. The change
 * listener registered in onCreate is removed in onDestroy, and its callback does nothing.
 */
package com.norraren.livePano3D.full;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LivePano3DSettings extends PreferenceActivity implements   SharedPreferences.OnSharedPreferenceChangeListener {

	  private static final int ABOUT_DIALOG = 0;
	  private static final int HELP_DIALOG = 1;
	
      /**
       * Preference key strings; the values must match the keys stored in the preferences file,
       * including spellings such as "autoRevertToGorizont".
       */
      public static final String 
									// tag for store current panorama
									CURRENT_PANORAMA_PATH = "currentPanoramaPath",
									// tag for enable G mode
		  							ENABLE_G_MODE		= "gSensorMode",
		  							// "autoRevertToGorizont"
		  							AUTO_REVERT_TO_HORIZONT = "autoRevertToGorizont",
		  							// "enableFingerRotationMode"
		  							ENABLE_TOUCH_FINGER_MODE = "enableFingerRotationMode",
		  							ENABLE_MULTITOUCH_ZOOM_MODE = "enableMultitouchZoomMode", 
									// tag for compass smoothness
									COMPASS_SMOOTHNESS_PREFERENCE_KEY = "compassModeSmoothness",
									// tag for rotate speed preference
									ROTATE_SPEED_PREFERENCE_KEY = "panRotateSpeed",
									// tag for view angle preference
		  							VIEW_ANGLE_PREFERENCE_KEY = "viewAngle";
      
      /**
       * Both arrays hold the same file names, so the value stored for a chosen panorama is its
       * bare file name; they stay null when no file is found.
       */
      private CharSequence[] sdcardPanListEntries = null;  
      private CharSequence[] sdcardPanListEntryValues = null;  
  
	  public Preference.OnPreferenceClickListener aboutClickListener = new Preference.OnPreferenceClickListener() {  
	    public boolean onPreferenceClick(Preference pref) {  
	           showDialog(ABOUT_DIALOG);  
	            // Returning false reports the click as not consumed, so the preference's default
	            // click handling may still run after the dialog is requested.
	            return false;  
	      }  
	    };  
	
	  public Preference.OnPreferenceClickListener helpClickListener = new Preference.OnPreferenceClickListener() {  
		    public boolean onPreferenceClick(Preference pref) {  
			    	showDialog(HELP_DIALOG); 
		            return false;  
		      }  
		    };  
	
	  
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // This must come before addPreferencesFromResource, so the inflated preferences read and
        // write the "pano3Dsettings" file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("pano3Dsettings");
        addPreferencesFromResource(R.xml.livepano3d_settings);
        
        // Registers on the same named preferences that onDestroy unregisters from, so the two
        // calls must keep using getPreferenceManager().
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        

        // These keys must match keys in the XML resource, since the result is used without a null
        // check.
        Preference aboutMessage = findPreference("prefkey");  
        aboutMessage.setOnPreferenceClickListener(aboutClickListener);  
        
        Preference helpMessage = findPreference("helpDialog");  
        helpMessage.setOnPreferenceClickListener(helpClickListener);
        
        ListPreference sdcardpanorama = (ListPreference) findPreference("livePano3D_sdcard_panorama");
        // Only mounted storage is scanned; in any other state the list is disabled and keeps
        // whatever entries the XML gave it.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	
            // Builds the directory as the storage root, then "/", then the app_dir string, then
            // "/".
            File panFiles = new File(Environment.getExternalStorageDirectory() + "/" + this.getString(R.string.app_dir) + "/");
        	String[] panoramaNames = _listPanoramaFiles(panFiles);
        	
            // A missing, unreadable or empty directory gives a zero-length array here, which
            // disables the list.
            if(panoramaNames.length > 0){
            	sdcardPanListEntries = new CharSequence[panoramaNames.length];
            	sdcardPanListEntryValues = new CharSequence[panoramaNames.length];
            	
            	// Fill the arrays
            	for(int i = 0; i < panoramaNames.length; i++){
            		sdcardPanListEntries[i] = panoramaNames[i];
            		sdcardPanListEntryValues[i] = panoramaNames[i];
            	}
        
            	sdcardpanorama.setEntries(sdcardPanListEntries);
                sdcardpanorama.setEntryValues(sdcardPanListEntryValues);
                sdcardpanorama.setEnabled(true);
            }else
            	sdcardpanorama.setEnabled(false);
    	      	
        }else
        	sdcardpanorama.setEnabled(false);
        
    }

    @Override
    protected void onResume() {
    	
        super.onResume();
    }    
    
    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy pairs with the registration in onCreate, so the
        // preferences no longer call back into this activity after it is destroyed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

	/**
	 * Changes are only saved by the preference framework; nothing here reacts to them.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
	}

    @Override
    protected Dialog onCreateDialog(int id) {
            // The same builder serves both ids; an id other than the two constants yields a dialog
            // with no title, message or button.
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            switch(id) {
            case ABOUT_DIALOG:
                    b.setTitle(R.string.livePano3D_about_title)
                                    .setMessage(R.string.livePano3D_about_message)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                            // Cancelling closes the dialog.
                                                            dialog.cancel();                                                        
                                                    }
                                    });
                    break;
            case HELP_DIALOG:
                    b.setTitle(R.string.livePano3D_help_title)
                                    .setMessage(R.string.livePano3D_help_message)
                                    .setIcon(android.R.drawable.ic_menu_help)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                            dialog.cancel();                                                        
                                                    }
                                    });
                    break;
            }
            
            return b.create();
            
    }

	// sorted names of the plain files in the panorama directory
    private String[] _listPanoramaFiles(File rootDir){

    	// The filter keeps regular files only, so subdirectories never appear in the list.
    	File[] files = rootDir.listFiles(new FileFilter(){
    	    public boolean accept(File pathname){
    	        return   (pathname.isFile()) ;
    	        
    	    }

		});
    	// directory missing or unreadable
    	if (files == null)
    		return new String[0];
    	// Arrays.asList is backed by the files array, so the sort below reorders that array in
    	// place.
    	List<File> panoramaList = Arrays.asList(files);
    	
		// The list order, and so the order shown to the user, is whatever NumAlphaComparator
		// defines.
		Collections.sort(panoramaList, new NumAlphaComparator());
				
    	String[] result = new String[panoramaList.size()];
	    for (int i = 0; i < panoramaList.size(); i++) {
	            // getName keeps only the last path part, so each stored value has no directory
	            // prefix.
	            result[i] = panoramaList.get(i).getName().toString();
	    }
     
	    return result;
 
    }


	
}

/*
 * Sets up crash reporting and the objects that every activity shares when the process starts. The
 * ACRA annotation gives the default report fields and upload target. acraInit then overrides the
 * interaction mode from AppSettings.ACRA_MODE and adds a project tag. The one BonAppetitTimer and
 * the one FragmentDataBackUp created in onCreate live as long as the process and are reached
 * through the getters, so state kept in them survives activity recreation.
 */
package com.zennerex.BonAppetit;

import android.app.Application;

import com.zennerex.BonAppetit.util.BonAppetitTimer;
import com.zennerex.BonAppetit.util.FragmentDataBackUp;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ACRAConfigurationException;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
		formKey = "",
		formUri = "http://crashreports.example/",
		customReportContent = {
				ReportField.APP_VERSION_CODE,
				ReportField.APP_VERSION_NAME,
				ReportField.ANDROID_VERSION,
				ReportField.PHONE_MODEL,
				ReportField.CUSTOM_DATA,
				ReportField.STACK_TRACE,
				ReportField.TOTAL_MEM_SIZE,
				ReportField.AVAILABLE_MEM_SIZE,
				ReportField.DISPLAY,
				ReportField.USER_APP_START_DATE,
				ReportField.USER_CRASH_DATE,
				ReportField.THREAD_DETAILS,
		},
		mode = ReportingInteractionMode.DIALOG,
		resDialogText = R.string.acra_crash_dialog_text
)
public class BonAppetitApplication extends Application {
	
	// One timer per process, built with the Application, so activities can add and remove
	// listeners across their own lifecycles.
	BonAppetitTimer mTimer;
    private FragmentDataBackUp mBackUpFragment;

	@Override
	public void onCreate() {
		super.onCreate();
		// ACRA is initialised first so that failures in the setup that follows can be reported.
		acraInit();
		mTimer = new BonAppetitTimer(this);
        mBackUpFragment = new FragmentDataBackUp();
	}

    public BonAppetitTimer getTimer() {
		return mTimer;
	}

    public FragmentDataBackUp getBackUpFragment() {
        return mBackUpFragment;
    }

    private void acraInit(){
		ACRA.init(this);
		ACRAConfiguration acraConfiguration = ACRA.getConfig();
		try{
			// With ACRA_MODE 1 the annotation's DIALOG mode is replaced by TOAST, while value 0
			// leaves the annotation's settings unchanged.
			switch (AppSettings.ACRA_MODE) {
				case 0:
					break;
				case 1:
					acraConfiguration.setResToastText(R.string.acra_toast_text);
					acraConfiguration.setMode(ReportingInteractionMode.TOAST);
					break;
				case 2:
					acraConfiguration.setMode(ReportingInteractionMode.DIALOG);
					acraConfiguration.setResDialogText(R.string.acra_crash_dialog_text);
					break;
			}
		}catch(ACRAConfigurationException e){
			// A configuration error only prints the stack trace, and the configuration is still
			// applied below.
			e.printStackTrace();
		}
		ACRA.setConfig(acraConfiguration);
		// Adds a PROJECT_NAME entry to the CUSTOM_DATA field listed in the annotation.
		ACRA.getErrorReporter().putCustomData("PROJECT_NAME", "BonAppetit");
	}


}

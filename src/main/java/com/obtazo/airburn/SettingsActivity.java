/*
 * Settings screen where the user picks a target disc size, resets the connection, opens the about
 * screen, shares the app or sends feedback. onCreate binds the views first. It then checks the
 * radio button for the stored format, and only after that attaches the listeners, so the initial
 * check writes nothing back. A new format choice is stored through Setting at once, with no
 * separate save step. Feedback runs through a chain of dialogs that ends at the store page or at
 * FeedbackManager, with a log from external storage attached when one can be exported.
 */
package com.obtazo.airburn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obtazo.uicommon.feedback.FeedbackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PortraitActivity
{
	private RadioGroup			selectdiscgroup;
	private LinearLayout			about;
	private LinearLayout			sharefriend;
	private LinearLayout			feedback;
	private LinearLayout			resetconnecttion;
	/**
	 * Mirrors the checked radio button; the radio listener updates it and writes it to Setting.
	 */
	private DiscFormatType			discFormatType;
	private TextView				resetintroducetext;
	/**
	 * Store listing address, put in place of the [APP_URL] marker in the share text and opened
	 * directly by showAppStoreUri.
	 */
	private static String	APP_URL	= "https://play.google.com/store/apps/details?id=com.obtazo.airburn&referrer=utm_source=ShareWithFriends&utm_campaign=AirBurn";

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.settings));

		// getViewObject must run first because the next two calls use the fields it fills.
		// setListener runs last so the check() in getsettingInfo fires no listener and does not
		// store the format again.
		getViewObject();
		getsettingInfo();
		setListener();
	}


	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Any item whose order is 0 closes the screen, and the item is still passed to the
		// superclass, whose result is returned.
		if(0 == menuItem.getOrder()){
			this.finish();
		}
		
		return super.onOptionsItemSelected(menuItem);
	}

	private void getsettingInfo()
	{
		// A stored value matching none of the five cases falls to the default branch and shows CD.
		discFormatType = DiscFormatType.valueOf(Setting.getDiscFormatId());
		switch(discFormatType)
		{
			case CD:
			{
				selectdiscgroup.check(R.id.cddisc);
			}break;
			
			case DVD:
			{
				selectdiscgroup.check(R.id.dvddisc);
			}break;
			
			case DVD9:
			{
				selectdiscgroup.check(R.id.dvd9disc);
			}
			break;
			
			case BLURAY:
			{
				selectdiscgroup.check(R.id.bluraydisc);
			}
			break;
			
			case BLURAYDL:
			{
				selectdiscgroup.check(R.id.bluraydldisc);
			}
			break;
			
			default:
			{
				selectdiscgroup.check(R.id.cddisc);
			}
			break;
		}

	}

	/**
	 * Looks up every view the screen uses and keeps them in fields. It also sets the five capacity
	 * labels in code, which replace any text the layout gives those buttons.
	 */
	private void getViewObject()
	{
		selectdiscgroup = (RadioGroup) findViewById(R.id.selectdiscgroup);
		resetconnecttion = (LinearLayout) findViewById(R.id.resetconnecttion);
		about = (LinearLayout) findViewById(R.id.about);
		feedback = (LinearLayout) findViewById(R.id.feedback);
		sharefriend = (LinearLayout) findViewById(R.id.share);
		
		resetintroducetext = (TextView) findViewById(R.id.resetintroducetext);
		resetintroducetext.setText(Util.removePlaceHolder(getString(R.string.reset_introduce)));
		
		((RadioButton) findViewById(R.id.cddisc)).setText("CD (701 MB)");
		((RadioButton) findViewById(R.id.dvddisc)).setText("DVD (4.7 GB)");
		((RadioButton) findViewById(R.id.dvd9disc)).setText("DVD9 (8.5 GB)");
		((RadioButton) findViewById(R.id.bluraydisc)).setText("Blu-ray (25 GB)");
		((RadioButton) findViewById(R.id.bluraydldisc)).setText("Blu-ray DL (50 GB)");
	}

	private void setListener()
	{
		// One listener serves all four rows and tells them apart by view id, so a new row needs a
		// case in its switch as well as a line here.
		selectdiscgroup.setOnCheckedChangeListener(selectgroup);
		resetconnecttion.setOnClickListener(linearlayoutclick);
		about.setOnClickListener(linearlayoutclick);
		feedback.setOnClickListener(linearlayoutclick);
		sharefriend.setOnClickListener(linearlayoutclick);
	}

	private void showAboutActivity()
	{
		Intent aboutactiviyintent = new Intent(this, AboutActivity.class);
		startActivity(aboutactiviyintent);
	}


	/**
	 * The share text comes from share_content with the store address put in place of the [APP_URL]
	 * marker. The user picks the target app from a chooser titled with this activity's title.
	 */
	public void onShareClicked()
	{
		String clickshare = getResources().getString(R.string.share_content);
		clickshare = clickshare.replace("[APP_URL]", APP_URL);
		//Defined a sharing operation to intent
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
		sendIntent.putExtra(Intent.EXTRA_TEXT, clickshare);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(sendIntent, getTitle()));
		
		return;
	}

	/**
	 * Reads the group's checked id rather than the checkedId argument. If that id matches no case
	 * (for example -1 when nothing is checked), the previous format is kept and stored again.
	 */
	private RadioGroup.OnCheckedChangeListener	selectgroup	= new RadioGroup.OnCheckedChangeListener()
															{
																@Override
																public void onCheckedChanged(RadioGroup group,
																		int checkedId)
																{
																	switch(group.getCheckedRadioButtonId())
																	{
																		case R.id.cddisc:
																		{
																			discFormatType = DiscFormatType.CD;
																		}
																		break;
																		
																		case R.id.dvddisc:
																		{
																			discFormatType = DiscFormatType.DVD;
																		}
																		break;
																		
																		case R.id.dvd9disc:
																		{
																			discFormatType = DiscFormatType.DVD9;
																		}
																		break;
																		
																		case R.id.bluraydisc:
																		{
																			discFormatType = DiscFormatType.BLURAY;
																		}
																		break;
																		
																		case R.id.bluraydldisc:
																		{
																			discFormatType = DiscFormatType.BLURAYDL;
																		}
																		break;
																	}

																	Setting.setDiscFormatId(discFormatType);
																}
															};

	private View.OnClickListener				linearlayoutclick	= new View.OnClickListener()
																	{
																		@Override
																		public void onClick(View v)
																		{
																			switch(v.getId())
																			{
																				case R.id.about:
																				{
																					showAboutActivity();
																				}break;
																				
																				case R.id.feedback:
																				{
																					showFeedbackDialog();
																				}
																				break;
																				
																				case R.id.resetconnecttion:
																				{
																					// The clear call is made while the connection is
																					// still up; disconnect comes after it.
																					ABApplication.getConnection().clearServerCompilation();
																					ABApplication.getConnection().disconnect();
																				}
																				break;
																				
																				case R.id.share:
																				{
																					onShareClicked();
																				}
																				break;
																			}
																		}
																	};
	
	/**
	 * First step of the feedback flow: Yes leads to showUserLikeDialog, No goes straight to the
	 * feedback screen.
	 */
	private void showFeedbackDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.common_message_ask_user));
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setPositiveButton(getResources().getString(R.string.common_Yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showUserLikeDialog();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.common_No), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showFeedbackActivity();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Second step, reached only after Yes: one button opens the store page to write a review, the
	 * other still leads to the feedback screen.
	 */
	private void showUserLikeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.common_message_user_like));
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setPositiveButton(getResources().getString(R.string.common_write_review), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showAppStoreUri();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.common_feedback), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showFeedbackActivity();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();

		alert.show();

	}

	/**
	 * Opens the store address with ACTION_VIEW, so whichever installed app handles that address
	 * shows the listing.
	 */
	public void showAppStoreUri() {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(APP_URL));
		startActivity(intent);
	}

	/**
	 * With a URI, the overload that attaches the file is used. With null (no log, or an exception
	 * during export), the screen opens with the tag only.
	 */
	private void showFeedbackActivity() {
		Uri uri = exportLogToFile();
		ArrayList<String> tag = new ArrayList<String>();
		tag.add("AirBurn");
		if (uri != null) {
			FeedbackManager.getInstance().showFeedbackActivity(this, null, tag, uri);
		} else {
			FeedbackManager.getInstance().showFeedbackActivity(this, tag);
		}
	}

	/**
	 * Zips the log file from the Airburn folder on external storage into a file beside it and
	 * returns a file URI. Returns null when the log does not exist or an exception is caught
	 * before a URI is set. If zipping leaves no zip file, the raw log's URI is returned instead.
	 */
	public static Uri exportLogToFile() 
	{
	    Uri uri = null;
	   
	    try 
	    {
	        File rootpath = new File(Environment.getExternalStorageDirectory(), "Airburn");
	        if(!rootpath.exists())
	        	rootpath.mkdir();
	        String logpath = rootpath + File.separator + "airburn_log.txt";
	        String zipPath = rootpath + File.separator +"airburn_log.zip"; 
	        File log = new File(logpath);
	        File zip = new File(zipPath);
	        // The old zip is deleted first so a zip left from an earlier run is never attached
	        // when a new one fails to be written.
	        if(zip.exists())
	        	zip.delete();
	        if (!log.exists()) {         
	        	return uri;
	        }
	        List<File> files = new ArrayList<File>();
	        files.add(new File(logpath));
	        ZipUtils.zipFiles(files, new File(zipPath));
	        if(zip.exists()){
	        	uri = Uri.fromFile(new File(zipPath));
	        }else{
	        	uri = Uri.fromFile(new File(logpath)); 
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return uri;
	}
}

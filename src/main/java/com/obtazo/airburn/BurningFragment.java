/*
 * Shows the servers found on the network, connects to the one the user taps, and then follows the
 * shared connection from ABApplication.getConnection() through connecting, transferring, preparing
 * and burning. The connection status drives everything: EventBus events and onStart call
 * updateServerStatus, which refreshes the adapter snapshot, may switch between discovering and
 * discovered, then lets updateUI set panel visibility per status and updateProcessStatus fill the
 * progress bars. Status text and speed-sampling state are static, so they outlive any one view.
 * EventBus registration in onCreateView and the speed thread started in onStart are both undone in
 * onDestroyView.
 */
package com.obtazo.airburn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.obtazo.airborne.client.ABServerInfo;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;

public class BurningFragment extends ListFragment {
  /**
   * Static so the last status text survives view recreation; reset() sets it to "" so the next
   * onCreateView rebuilds it from the current status.
   */
  private static String statusInfo = "";
  /**
   * Entry of the connection's server list whose id matches the connected server id, found by
   * settingConnectServerView; it stays null when no entry matches.
   */
  private static ABServerInfo connectServerInfo;
  private TextView server_connectinfo ;
  
  /**
   * Burn percentage from the last OnStatusEvent that carried a non-zero progress; it is forced to
   * 100 once the status is burned.
   */
  private int        currentProcessProgress = 0;
  
  /**
   * Volatile because onEventMainThread writes it on the main thread while the speed thread reads
   * it.
   */
  private volatile long transferedSize      = 0;
  /**
   * Total size of the compilation's root folder, re-read on each transfer event and used as the
   * denominator of the transfer percentage.
   */
  private long       compilationSize        = 0;

  /**
   * Baseline time and byte count of the previous speed sample and the last computed speed in bytes
   * per millisecond; being static, they carry over to the next fragment instance.
   */
  private static long m_lLastTs = 0;
  private static float m_fLastSpeed = 0.0f;
  private static long m_lLastBytes = 0;
  /**
   * Armed when the burning status is shown and consumed by the burned status, so the completion
   * notification goes out once per burn.
   */
  private static boolean sendNotify = false;
  /**
   * Consecutive slow samples; noSpeedShowed limits the stall toast to one showing until a fast
   * sample clears both.
   */
  private static int	noSpeedCount = 0;
  private static boolean noSpeedShowed = false;
  
  public int fileIndex = 0;
  private ServerListAdapter adapter = null;
  private LinearLayout serverView = null;  
  private LinearLayout transferInfo = null;
  private LinearLayout connectServerView = null;
  private RelativeLayout transferingLayout = null;
  private ImageView cancelburnButton = null;
  private ViewGroup statusView = null;
  private ViewGroup processView = null;
  private TextView statusText = null;
  private TextView transferInfoText = null;
  private TextView burningInfoCloseText = null;
  private TextView burningInfoNotifyText = null;
  private TextView burnStatus = null;  
  private TextView transferFile   = null;
  private TextView transferSpeed  = null;
  private ProgressBar transferProgress   = null;
  private ProgressBar prepProgressBar   = null;
  private ImageView img_burningstatuimage  = null;
  private CircleProgressBar burnProgressBar = null;
   
  /**
   * Prompt for the control-client status, kept so a second one is not stacked on it and so it can
   * be dismissed later.
   */
  private AlertDialog clientControlDlg = null;
  
  /**
   * Stop flag shared with the speed thread; set in onDestroyView and cleared in onStart before a
   * new thread starts.
   */
  private volatile boolean mTerminated = false;
  private CheckSpeedThread mSpeedThread = null;

  // Samples the transferred byte count every two seconds while transferring
  // and shows the resulting speed; disconnects after a long stall.
  private class CheckSpeedThread extends Thread {
    public CheckSpeedThread(String name, int prio) {
      super(name);
      setPriority(prio);
    }

    public void run() {
      while (!mTerminated) {
        try {
          // An interrupt during the sleep cuts it short; the body then still runs once more before
          // the loop test sees mTerminated.
          Thread.sleep(2000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        
        // Samples are taken only while transferring; in other statuses the baseline is left
        // untouched, so the first sample after a pause spans the whole pause.
        if (ABApplication.getConnection().getStatus() == Connection.STATUS_TRANSFERING)
        {
          long lCurrentTs = System.currentTimeMillis();
          long lDifTs = lCurrentTs - m_lLastTs;
          long lCurrentBytes = transferedSize;
          long lDifBytes = lCurrentBytes - m_lLastBytes;
          // A drop in the byte count, as when a new transfer starts again from zero, skips the
          // speed update but still resets the baseline below.
          if (lDifTs > 0 && lDifBytes >= 0) {
            ABApplication.getConnection().UpdateServer();
            // Bytes per millisecond is close to kilobytes per second, which the label shows; for
            // example 500,000 bytes over 2,000 ms gives 250.0, shown as "250.00KB/S".
            m_fLastSpeed = (float)lDifBytes / (float)(lDifTs);
            getActivity().runOnUiThread(new Runnable() {
              public void run() {
                // Below 10 (about 10,000 bytes per second) a sample counts as slow. Counts 0 to 3
                // increment; at 4 the toast is shown once without incrementing; the count then
                // climbs to 31, and from then on every slow sample disconnects, about 33 slow
                // samples or roughly 66 seconds of stall. If the fragment is detached at count 4
                // the toast is skipped and counting goes on.
                if (m_fLastSpeed < 10.0f)
                {
                  if (noSpeedCount > 3 && !noSpeedShowed && isAdded() && getActivity() != null) {
                    MainActivity.setToast(Toast.makeText(getActivity(), getString(R.string.no_speed), Toast.LENGTH_SHORT));
                    MainActivity.getToast().show();
                    noSpeedShowed = true;
                  } else if (noSpeedCount > 30)
                    ABApplication.getConnection().disconnect();
                  else
                    noSpeedCount++;
                }
                else {
                  noSpeedCount = 0;
                  noSpeedShowed = false;
                }
                transferSpeed.setText(String.format("%1$,4.2fKB/S", m_fLastSpeed));
              }
            });
          }
          m_lLastTs = lCurrentTs;
          m_lLastBytes = lCurrentBytes;
        }
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout holds both the discovery panels (status text, server list) and the process
    // panels; updateUI decides which are visible.
    View thisView = inflater.inflate(R.layout.serverlist, container, false);
    setHasOptionsMenu(true);
    getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);  
    getActivity().getActionBar().setTitle(getString(R.string.connectserver_title));
    // The adapter starts with an empty snapshot; it is first filled when onStart calls
    // updateServerStatus.
    adapter = new ServerListAdapter((MainActivity)getActivity());
    setListAdapter(adapter);
    serverView = (LinearLayout)thisView.findViewById(R.id.serverView);
    transferInfo = (LinearLayout)thisView.findViewById(R.id.transferInfo);
    connectServerView = (LinearLayout)thisView.findViewById(R.id.connectServerView);
    // Tapping the connected-server panel drops the connection.
    connectServerView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        ABApplication.getConnection().disconnect();
      }
    });

    transferingLayout = (RelativeLayout)thisView.findViewById(R.id.transferingLayout);
    cancelburnButton = (ImageView)thisView.findViewById(R.id.img_cancelburning);
    statusView = (ViewGroup)thisView.findViewById(R.id.statusView);
    statusText = (TextView)thisView.findViewById(R.id.statusText);
    burnStatus = (TextView)thisView.findViewById(R.id.burnstatus);
    server_connectinfo = (TextView)thisView.findViewById(R.id.server_connectinfo);
    transferInfoText = (TextView)thisView.findViewById(R.id.transferInfoText);
    transferInfoText.setText(Util.removePlaceHolder(getString(R.string.transfer_info)));    
        
    burningInfoCloseText = (TextView)thisView.findViewById(R.id.burningInfoCloseText);
    burningInfoCloseText.setText(Util.removePlaceHolder(getString(R.string.burning_info_close)));
        
    burningInfoNotifyText = (TextView)thisView.findViewById(R.id.burningInfoNotifyText);
    TextView item2 = (TextView)thisView.findViewById(R.id.textViewItem2);
    item2.setText(Util.removePlaceHolder(getString(R.string.info_discover_item2)));
    
    processView = (ViewGroup)thisView.findViewById(R.id.processView);
    transferFile  = (TextView)thisView.findViewById(R.id.transferFile);
    transferSpeed   = (TextView)thisView.findViewById(R.id.transferSpeed);  
    transferProgress    = (ProgressBar)thisView.findViewById(R.id.transferProgress);
    ImageView cancelbutton = (ImageView)thisView.findViewById(R.id.img_canceltransfering);
    // Transfer cancel goes through the event bus, the same path the back key uses during a
    // transfer, while the burn cancel below calls the connection directly.
    cancelbutton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        Events.OnCancelTransferEvent event = new Events.OnCancelTransferEvent();
        EventBus.getDefault().post(event);
      }
    });
    cancelburnButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        ABApplication.getConnection().CancelBurn();
      }
    });    
    prepProgressBar  = (ProgressBar)thisView.findViewById(R.id.prepProgressBar);
    burnProgressBar = (CircleProgressBar)thisView.findViewById(R.id.burningProgressBar);
    img_burningstatuimage  = (ImageView)thisView.findViewById(R.id.img_burningstatuimage);
    // Subscribes the onEvent and onEventMainThread methods of this fragment; it is matched by the
    // unregister in onDestroyView.
    EventBus.getDefault().register(this);

    // Only an empty text is rebuilt, so text from an earlier status event is kept when the view is
    // recreated.
    if(statusInfo.equals("")){
      statusInfo = getStatusString();
    }

    TextView text = (TextView)statusView.findViewById(R.id.discovering_ad_buy_text);
    // Makes links inside that text clickable.
    text.setMovementMethod(LinkMovementMethod.getInstance());
    return thisView;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Refreshes the list and panels from the current connection state, since no events reach the
    // fragment while it has no view.
    updateServerStatus();

    // The same verifyServerInfo call OnStatusEvent makes on reaching connected, so a fragment that
    // starts already connected gets it too.
    if(ABApplication.getConnection().getStatus() == Connection.STATUS_CONNECTED){    	
      ABApplication.getConnection().verifyServerInfo();    
    }
         
    // Only one speed thread runs per view; onDestroyView ends it and clears the reference.
    // mTerminated is cleared before start so the new loop does not exit at once.
    if (mSpeedThread == null) {
          mSpeedThread = new CheckSpeedThread("Speed", Thread.MAX_PRIORITY);
          mTerminated = false;
          mSpeedThread.start();
    }
  } 
  
  @Override
  public void onDestroyView() {
    // The flag is set before the interrupt so the woken thread leaves its loop; join then waits
    // for run to return, so the thread has ended before the views go away.
    mTerminated = true;
    if (mSpeedThread != null) {
      mSpeedThread.interrupt();
      try {
        mSpeedThread.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      } 
      mSpeedThread = null;
    }
    // The prompt of state 7 goes with the view; a new view in that state shows it again.
    hideControlClient();
    EventBus.getDefault().unregister(this);
    super.onDestroyView();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
            // Unlike the back-press handler, leaving this way keeps the connection status
            // unchanged.
            int status = ABApplication.getConnection().getStatus();
            // no way back while connecting or between transferring and burning
            if((status < Connection.STATUS_TRANSFERING || status > Connection.STATUS_BURNING) && status != Connection.STATUS_CONNECTING)
              ((MainActivity)getActivity()).gotoCompilation(null);
      return true;
    default:
      return super.onOptionsItemSelected(item);      
    }
  }
  
  /**
   * A finished burn drops back to connected so the process panels show a connected state again,
   * and the cleared text lets onCreateView rebuild it from that status.
   */
  public void reset(){
    int nStatus = ABApplication.getConnection().getStatus();
    if( nStatus == Connection.STATUS_BURNED )
            ABApplication.getConnection().setStatus(Connection.STATUS_CONNECTED);
    statusInfo = "";
  }

  /**
   * The adapter is refreshed first so getCount reflects the current server list. An empty list
   * forces discovering from any status, even connected or burning; a non-empty list only moves
   * discovering to discovered and leaves other statuses alone. Nothing happens before onCreateView
   * has made the adapter.
   */
  public void updateServerStatus(){
    updateServer();  
    if (adapter != null) {
      if (adapter.getCount() <= 0){
        ABApplication.getConnection().setStatus(Connection.STATUS_DISCOVERING);
        statusInfo = getStatusString();
      }else{
        if(ABApplication.getConnection().getStatus() == Connection.STATUS_DISCOVERING){
          ABApplication.getConnection().setStatus(Connection.STATUS_DISCOVERED);
          statusInfo = getStatusString();
        }
      }
      updateUI();   
      updateProcessStatus();               
    }
  }
  
  /**
   * EventBus calls onEvent on the posting thread. Leaving is allowed outside transferring through
   * burning, connecting and control-client, and statuses above connected are first put back to
   * connected. The range test relies on the numeric order of the Connection status constants.
   * During a transfer the key cancels it instead; in the other blocked statuses it does nothing.
   */
  public void onEvent(Events.OnBackPressEvent event) {
    int status = ABApplication.getConnection().getStatus();
    if(!((status >= Connection.STATUS_TRANSFERING && status <= Connection.STATUS_BURNING) ||
        status == Connection.STATUS_CONNECTING ||
        status == Connection.STATUS_CONTROLCLIENT)){
      if(status > Connection.STATUS_CONNECTED)
        ABApplication.getConnection().setStatus(Connection.STATUS_CONNECTED);
      ((MainActivity)getActivity()).gotoCompilation(null);
    }
    else if(status == Connection.STATUS_TRANSFERING)
    {
      Events.OnCancelTransferEvent event1 = new Events.OnCancelTransferEvent();
      EventBus.getDefault().post(event1);
    }
  } 
  
  public void onEventMainThread(Events.OnTransferringEvent event) {
    // Bytes sent so far; together with the total it gives the transfer line and bar.
    transferedSize = event.progress;
    compilationSize = ABApplication.getCompilation().getRootFolder().fileSize ;
    updateProcessStatus();
  }
  
  public void onEventMainThread(Events.OnTransferringError e) {
    // The failing file's name is put in place of [FILE_NAME] in the message.
    MainActivity.setToast(Toast.makeText(getActivity(), getString(R.string.error_transfer).replace("[FILE_NAME]", e.filename), Toast.LENGTH_SHORT));
    MainActivity.getToast().show();
  }  

  public void onEventMainThread(Events.OnServerChangedEvent event) {
    updateServerStatus();
  }
  
  public void onEventMainThread(Events.OnStatusEvent event) {
    // Empty info falls back to the default text for the status, which is itself empty for statuses
    // without a case in getStatusString.
    if(!event.info.isEmpty()){
      statusInfo = event.info;
    }else{
      statusInfo = getStatusString();
    }
    // A zero progress keeps the previous value, so events without progress do not reset the burn
    // bar.
    if(event.progress != 0)
      currentProcessProgress = event.progress;
    updateServerStatus();

    // verifyServerInfo runs after the UI update, and only when the event itself reports connected.
    if(event.status == Connection.STATUS_CONNECTED){      
      ABApplication.getConnection().verifyServerInfo();     
    }

  }

  private void updateUI() {
    // Action bar defaults for the discovery panels; settingConnectServerView overrides them in
    // every process status.
    getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    getActivity().getActionBar().setTitle(getString(R.string.connectserver_title));

    // Each case sets the visibility of the panels it handles; panels a case does not touch, such
    // as transferInfo in preparing and control-client, keep what the previous status left.
    switch (ABApplication.getConnection().getStatus()) {
    case Connection.STATUS_DISCOVERING:
      statusText.setText(statusInfo);
      // With no servers the status panel replaces the list.
      if (adapter == null || adapter.getCount() <= 0) {
        statusView.setVisibility(View.VISIBLE);
        serverView.setVisibility(View.GONE);
      }
      else {
        statusView.setVisibility(View.GONE); 
        serverView.setVisibility(View.VISIBLE);
      }
      processView.setVisibility(View.GONE);
      transferInfoText.setVisibility(View.GONE);
      burningInfoCloseText.setVisibility(View.GONE);
      burningInfoNotifyText.setVisibility(View.GONE);
      break;
    case Connection.STATUS_DISCOVERED:
      statusView.setVisibility(View.GONE);
      serverView.setVisibility(View.VISIBLE);
      processView.setVisibility(View.GONE);
      transferInfoText.setVisibility(View.GONE);
      burningInfoCloseText.setVisibility(View.GONE);
      burningInfoNotifyText.setVisibility(View.GONE);
      break;
    case Connection.STATUS_CONNECTING:
      burnStatus.setText(statusInfo);
      transferInfo.setVisibility(View.GONE);
      transferingLayout.setVisibility(View.GONE);
      cancelburnButton.setVisibility(View.GONE);
      prepProgressBar.setVisibility(View.GONE);
      burnProgressBar.setVisibility(View.GONE);
      statusView.setVisibility(View.GONE);
      serverView.setVisibility(View.GONE);
      img_burningstatuimage.setImageResource(R.drawable.burning_disable);

      processView.setVisibility(View.VISIBLE);
      transferInfoText.setVisibility(View.GONE);
      burningInfoCloseText.setVisibility(View.GONE);
      burningInfoNotifyText.setVisibility(View.GONE);
      settingConnectServerView();
      break;
    case Connection.STATUS_CONNECTED:
      burnStatus.setText(statusInfo);
      transferInfo.setVisibility(View.GONE);
      transferingLayout.setVisibility(View.GONE);
      cancelburnButton.setVisibility(View.GONE);
      prepProgressBar.setVisibility(View.GONE);
      burnProgressBar.setVisibility(View.GONE);
      statusView.setVisibility(View.GONE);
      serverView.setVisibility(View.GONE);
      img_burningstatuimage.setImageResource(R.drawable.burning_disable);
      processView.setVisibility(View.VISIBLE);
      transferInfoText.setVisibility(View.GONE);
      burningInfoCloseText.setVisibility(View.GONE);
      burningInfoNotifyText.setVisibility(View.GONE);
      settingConnectServerView();
      break;
    case Connection.STATUS_TRANSFERED:
      // The status line is blanked, and any open control-client prompt is closed once the transfer
      // is done.
      burnStatus.setText("");
      transferInfo.setVisibility(View.GONE);
      transferingLayout.setVisibility(View.GONE);
      cancelburnButton.setVisibility(View.GONE);
      prepProgressBar.setVisibility(View.VISIBLE);
      burnProgressBar.setVisibility(View.GONE);
      statusView.setVisibility(View.GONE);
      serverView.setVisibility(View.GONE);
      img_burningstatuimage.setImageResource(R.drawable.burning_disable);
      processView.setVisibility(View.VISIBLE);
      transferInfoText.setVisibility(View.GONE);
      burningInfoCloseText.setVisibility(View.GONE);
      burningInfoNotifyText.setVisibility(View.GONE);
      settingConnectServerView();
      hideControlClient();
      break;
    case Connection.STATUS_PREPARING:
      burnStatus.setText(statusInfo);
      transferingLayout.setVisibility(View.GONE);
      // The cancel button appears only when the connection reports that the burn can be cancelled.
      if(ABApplication.getConnection().getCanCancelBurning())
        cancelburnButton.setVisibility(View.VISIBLE);
      else
        cancelburnButton.setVisibility(View.GONE);
      prepProgressBar.setVisibility(View.VISIBLE);
      burnProgressBar.setVisibility(View.GONE);
      statusView.setVisibility(View.GONE);
      serverView.setVisibility(View.GONE);
      img_burningstatuimage.setImageResource(R.drawable.burning_disable);
      processView.setVisibility(View.VISIBLE);
      transferInfoText.setVisibility(View.GONE);
      burningInfoCloseText.setVisibility(View.GONE);
      burningInfoNotifyText.setVisibility(View.GONE);
      settingConnectServerView();
      hideControlClient();
      break;
    case Connection.STATUS_CONTROLCLIENT: // server asks the client whether to continue
      // burnStatus is not updated here; the status text becomes the prompt's message instead.
      transferingLayout.setVisibility(View.GONE);
      cancelburnButton.setVisibility(View.GONE);
      prepProgressBar.setVisibility(View.VISIBLE);
      burnProgressBar.setVisibility(View.GONE);
      statusView.setVisibility(View.GONE);
      serverView.setVisibility(View.GONE);
      img_burningstatuimage.setImageResource(R.drawable.burning_disable);
      processView.setVisibility(View.VISIBLE);
      transferInfoText.setVisibility(View.GONE);
      burningInfoCloseText.setVisibility(View.GONE);
      burningInfoNotifyText.setVisibility(View.GONE);
      settingConnectServerView();
      // A prompt is built when none is showing.
      showControlClient();
      break;
    case Connection.STATUS_TRANSFERING:
      burnStatus.setText(statusInfo);
      transferInfo.setVisibility(View.VISIBLE);
      transferingLayout.setVisibility(View.VISIBLE);
      cancelburnButton.setVisibility(View.GONE);
      prepProgressBar.setVisibility(View.VISIBLE);
      burnProgressBar.setVisibility(View.GONE);
      statusView.setVisibility(View.GONE);
      serverView.setVisibility(View.GONE);
      img_burningstatuimage.setImageResource(R.drawable.burning_disable);
      processView.setVisibility(View.VISIBLE);
      transferInfoText.setVisibility(View.VISIBLE);
      burningInfoCloseText.setVisibility(View.GONE);
      burningInfoNotifyText.setVisibility(View.GONE);
      settingConnectServerView();
      break;
    case Connection.STATUS_BURNING:
      // Arms the one-time completion notification for the burned case.
      sendNotify = true;
      burnStatus.setText(statusInfo);
      transferInfo.setVisibility(View.GONE);
      transferingLayout.setVisibility(View.GONE);
      if(ABApplication.getConnection().getCanCancelBurning())
        cancelburnButton.setVisibility(View.VISIBLE);
      else
        cancelburnButton.setVisibility(View.GONE);
      prepProgressBar.setVisibility(View.GONE);
      burnProgressBar.setVisibility(View.VISIBLE);
      statusView.setVisibility(View.GONE);
      serverView.setVisibility(View.GONE);
      img_burningstatuimage.setImageResource(R.drawable.burning);
      processView.setVisibility(View.VISIBLE);
      transferInfoText.setVisibility(View.GONE);
      burningInfoCloseText.setVisibility(View.VISIBLE);
      burningInfoNotifyText.setVisibility(View.VISIBLE);
      settingConnectServerView();
      break;
    case Connection.STATUS_BURNED:
      burnStatus.setText(statusInfo);
      transferInfo.setVisibility(View.GONE);
      transferingLayout.setVisibility(View.GONE);
      cancelburnButton.setVisibility(View.GONE);
      prepProgressBar.setVisibility(View.GONE);
      burnProgressBar.setVisibility(View.VISIBLE);
      statusView.setVisibility(View.GONE);
      serverView.setVisibility(View.GONE);
      img_burningstatuimage.setImageResource(R.drawable.burning);
      processView.setVisibility(View.VISIBLE);
      transferInfoText.setVisibility(View.GONE);
      burningInfoCloseText.setVisibility(View.GONE);
      burningInfoNotifyText.setVisibility(View.GONE);
      settingConnectServerView();
      // The flag is cleared before notifying, so repeated burned updates notify once, and a burned
      // status with no burning status shown before it sends none.
      if(sendNotify){
        sendNotify = false;
        ((MainActivity)getActivity()).updateNotify(Connection.STATUS_BURNED,statusInfo);
      }
      break;
    }
  }  

  private void settingConnectServerView(){
    // Title and up button change even when detached; the rest needs resources and the view, so it
    // stops when the fragment is not added.
    getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
    getActivity().getActionBar().setTitle(getString(R.string.burning_title));

    if(!isAdded())
      return;
    int status = ABApplication.getConnection().getStatus();
    // While connecting or connected the header shows the status text; later statuses show the
    // fixed connected text.
    if(status == Connection.STATUS_CONNECTING || status == Connection.STATUS_CONNECTED){
      server_connectinfo.setText(statusInfo);
    }else{
      String info = getResources().getString(R.string.status_connected);
      server_connectinfo.setText(info);      
    }

    connectServerInfo = null;
    // Linear search for the server whose id equals the connected id; the first match wins.
    Iterator<ABServerInfo> iter = ABApplication.getConnection().getServerList().iterator(); 
    while (iter.hasNext()){ 
      ABServerInfo information = iter.next();
      if(information.getId() == ABApplication.getConnection().getServerId()){
        connectServerInfo = information;
        break;
      }
    }
    
    // Without a match the header keeps whatever it showed before.
    if(connectServerInfo == null)
      return;

    TextView item1 = (TextView)getView().findViewById(R.id.server_head);
    TextView item2 = (TextView)getView().findViewById(R.id.server_name);
    TextView item3 = (TextView)getView().findViewById(R.id.server_ip);
    // The instance name is split on "/": "Host/App/x" shows "Host" and "App" with the rest
    // ignored, and a name without "/" shows whole in the head with an empty name line.
    String[] parts = connectServerInfo.getInstanceName().split("/");
    if(parts.length >= 2){

      item1.setText(parts[0]);
      item2.setText(parts[1]);
    }else{
      item1.setText(parts[0]);
      item2.setText("");
    }
    item3.setText(connectServerInfo.getHost());  
    
  }
  
  /**
   * Maps the current status to its default text; preparing, control-client and any other status
   * without a case give "".
   */
  public String getStatusString(){
    String statusString = new String("");
    switch (ABApplication.getConnection().getStatus()) {
    case Connection.STATUS_DISCOVERING:
      statusString = getResources().getString(R.string.status_discovering);
      break;
    case Connection.STATUS_DISCOVERED:
      statusString = getResources().getString(R.string.status_discovered);
      break;
    case Connection.STATUS_TRANSFERING:
      statusString = getResources().getString(R.string.status_transferring);
      break;
    case Connection.STATUS_TRANSFERED:
      statusString = getResources().getString(R.string.status_transferred);
      break;
    case Connection.STATUS_CONNECTED:
      statusString = getResources().getString(R.string.status_connected);
      break;
    case Connection.STATUS_BURNED:
      statusString = getResources().getString(R.string.status_burned);
      break;
    case Connection.STATUS_BURNING:
      statusString = getResources().getString(R.string.status_burning);
      break;
    case Connection.STATUS_CONNECTING:
      statusString = getResources().getString(R.string.status_connecting);
      break;
    }

    return statusString;
  }
  
  private void showControlClient(){
    // Keeps repeated updateUI calls in the control-client status from stacking prompts.
    if(clientControlDlg != null && clientControlDlg.isShowing())
      return;
    AlertDialog.Builder builder = new AlertDialog.Builder((MainActivity)getActivity());
    clientControlDlg = builder
        .setTitle("Warning")
        .setMessage(statusInfo)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) { 
            ABApplication.getConnection().doClientControl( 6 );
          }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) { 
            ABApplication.getConnection().doClientControl( 7 );
          }
        })
        .create();
    
    // Not cancelable, so back or an outside tap cannot close it; only a button, which AlertDialog
    // dismisses on click, or hideControlClient does.
    clientControlDlg.setCancelable(false);
    clientControlDlg.show();
  }
  
  private void hideControlClient(){
    if(clientControlDlg != null && clientControlDlg.isShowing()){
      // dismiss releases the dialog's window. A later showControlClient replaces the reference.
      clientControlDlg.dismiss();
    }
  }
  
  private void updateProcessStatus() {
    int status = ABApplication.getConnection().getStatus();
    if (status == Connection.STATUS_TRANSFERING || status == Connection.STATUS_TRANSFERED) {
      // Example: 5,242,880 of 10,485,760 bytes shows "5.00MB/10.00MB" and a bar at 50. The product
      // 100 * transferedSize is computed as a long, and a zero total sets the bar to 0 instead of
      // dividing.
      transferFile.setText(String.format("%1$.2fMB/%2$.2fMB", (double)transferedSize / 1024/ 1024, (double)compilationSize / 1024 / 1024));
      if (compilationSize != 0)
        transferProgress.setProgress((int)((100 * transferedSize) / compilationSize));
      else
        transferProgress.setProgress(0);
    }
    else if (status == Connection.STATUS_BURNING || status == Connection.STATUS_BURNED) {
      // A burned status always shows a full bar, whatever progress was last reported.
      if(status == Connection.STATUS_BURNED)
        currentProcessProgress = 100;
      burnProgressBar.setProgress(currentProcessProgress);
    }
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // A tap connects to the tapped server by its id; a position beyond the snapshot yields null
    // from getItem and is ignored.
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ServerListAdapter adapter = (ServerListAdapter)parent.getAdapter();
        ABServerInfo information = (ABServerInfo)adapter.getItem(position);
        if(information != null){
            ABApplication.getConnection().connect(information.getId());
        }
      }
    });
  }
  
   /**
    * Goes through the adapter's own notifyDataSetChanged, which re-reads the server list.
    */
   public void updateServer() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Serves rows from its own list filled at each notifyDataSetChanged, so the list view reads a
   * fixed set of servers between refreshes.
   */
  public class ServerListAdapter extends BaseAdapter {     
    private ArrayList< ABServerInfo >         mLastSnapshot;
    private android.view.LayoutInflater       inflater               = null;

    public ServerListAdapter(MainActivity context) {
      inflater = (android.view.LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mLastSnapshot = new ArrayList< ABServerInfo >();
    }

    @Override
    public final int getCount() {
      return mLastSnapshot.size();
    }

    @Override
    public final Object getItem(int position) {
      // Out-of-range positions give null rather than throwing.
      if (position < mLastSnapshot.size())
        return mLastSnapshot.get(position);
      else
        return null;
    }

    @Override
    public final long getItemId(int position) {
      // Ids are positions, which is why hasStableIds reports false.
      return position;
    }

    @Override
    public final boolean hasStableIds() {
      return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View vi = convertView;
      
      // A row is inflated only when the list view has none to recycle.
      if (convertView == null)
        vi = inflater.inflate(R.layout.server_item, null);
      
      TextView item1 = (TextView)vi.findViewById(R.id.server_title);
      TextView item2 = (TextView)vi.findViewById(R.id.server_application);
      
      TextView item3 = (TextView)vi.findViewById(R.id.server_info);
      ABServerInfo information = (ABServerInfo)getItem(position);
     
      // Same "/" split as the connected-server header: first part as title, second as application,
      // otherwise empty.
      String[] parts = information.getInstanceName().split("/");
      if(parts.length >= 2){
     
        item1.setText(parts[0]);
        item2.setText(parts[1]);
      }else{
        item1.setText(parts[0]);
        item2.setText("");
      }
      item3.setText(information.getHost());       

      return vi;
    }

    // refreshes the snapshot from the connection's current server list
    public void notifyDataSetChanged() {
      // The list is rebuilt before super notifies, since observers re-read getCount and getItem
      // when notified.
      mLastSnapshot.clear();
      mLastSnapshot.addAll(ABApplication.getConnection().getServerList());
      super.notifyDataSetChanged();
    }

  }
}

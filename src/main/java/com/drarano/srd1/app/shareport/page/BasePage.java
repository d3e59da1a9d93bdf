/*
 * Abstract base activity for the list pages. onCreate loads the shared list layout, fetches shared
 * state from the FM singleton and looks up the common views. It then calls the subclass's init()
 * and getFirstAdapter(), and uses pageOffSetEnable() to choose which of two ListViews shows the
 * data. Clicks from the list and toolbar icons are routed to this object, and a WifiReceiver
 * registered in onCreate is unregistered in onDestroy. The listener, tunnel and service callbacks
 * do nothing here, so subclasses override only the ones they need.
 */
package com.drarano.srd1.app.shareport.page;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.entity.Device;
import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.adapter.DefaultAdapter;
import com.drarano.srd1.app.shareport.adapter.DestAdapter;
import com.drarano.srd1.app.shareport.adapter.LocalAdapter;
import com.drarano.srd1.app.shareport.adapter.NodeAdapter;
import com.drarano.srd1.app.shareport.adapter.PlayListAdapter;
import com.drarano.srd1.app.shareport.adapter.PlayListContentAdapter;
import com.drarano.srd1.app.shareport.adapter.RootAdapter;
import com.drarano.srd1.app.shareport.adapter.UploadContentAdapter;
import com.drarano.srd1.app.shareport.ctrl.FavCtrl;
import com.drarano.srd1.app.shareport.ctrl.WifiReceiver;
import com.drarano.srd1.app.shareport.ctrl.WifiStateDelegate;
import com.drarano.srd1.app.shareport.service.DownloadQueueService;
import com.drarano.srd1.app.shareport.service.ITunnelState;
import com.drarano.srd1.app.shareport.service.ServiceBaseActivity;
import com.drarano.srd1.app.shareport.service.SharePortService;
import com.drarano.srd1.lib.protocol.drws.DrwsProtocol;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsRootInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsSvrInfo;
import com.drarano.srd1.lib.ui.scroll.IMyScrollListener;
import com.drarano.srd1.lib.ui.scroll.MyScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * BasePage 是所有頁面繼承的基本類別。 負責對於所有頁面的基礎功能設定以及處理頁面的入口。
 */
@SuppressLint("HandlerLeak") 
abstract public class BasePage extends ServiceBaseActivity 
implements IMyScrollListener, AdapterView.OnItemClickListener, View.OnClickListener,
	AdapterView.OnItemLongClickListener,  WifiStateDelegate, ITunnelState
{
	/**
	 * Threshold compared with mDrws.getDrwsVer(): a server reporting 203 gets the legacy list,
	 * while 204 or higher gets the paged list.
	 */
	public static final int API_VER_204 = 204;

	protected AutoCompleteTextView mAutoComplete;
	protected ImageView mImgSearch;
	protected TextView mEmpty;
	protected TextView mEmptyFav;
	protected DrwsProtocol mDrws;
	protected TextView mTxtStatus;
	protected TextView mTitle;
	protected LinearLayout mToolbarLayout;
	protected ImageView mImgHome;
	protected ImageView mImgEdit;
	protected ImageView mImgUpload;
	protected ImageView mImgSlider;
	protected ImageView mImgPlayList;
	protected SlidingDrawer mMusicPanel;
	protected ListView mListView;
	protected ProgressDialog mProgDlg;
	protected DownloadQueueService mDownloadService;
	protected List<String> mPathArray;
	protected List<Integer> mFilterSizeKeep;
	protected List<DrwsRootInfo> mRootInfos;
	protected FavCtrl mFavCtrl;
	protected boolean mForceDisablePageOffset;
	boolean bRefreshPrev = false; 
	Button mBtnScrollViewBottom;
	Button mBtnScrollViewTop;
	protected MyScrollView mScrollView;
	private WifiReceiver mReceiver; 

	protected NodeAdapter mRootNodeAdapter;
	protected PlayListAdapter mPlayListAdapter;
	protected PlayListContentAdapter mPlayListContentAdapter;
	protected  RootAdapter mRootAdapter;
	protected  DefaultAdapter mDefaultAdapter;
	protected  LocalAdapter mLocalAdapter;
	protected  DestAdapter mDestAdapter; 
	protected  NodeAdapter mVolidAdapter;
	private ListAdapter mAdapter;
	
	protected static UploadContentAdapter mUploadContentAdapter;

	int mCurrentPage = 1;	//for load more
	int mCurPlayPage = 1;	//for play list
	int maxPageOffsetCnt = 100; 	//for load more

	/**
	 * Caps the row count used by ListViewHandler.handleUpdate, so a list of 1500 items is sized as
	 * if it had 1000 rows.
	 */
	final int maxFileSize = 1000;
	protected int mFilterSize = 0 ;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_base);
		// Reset before init() runs, so a subclass can set it to true in init() and force the
		// legacy list whatever the server version.
		mForceDisablePageOffset = false;
		
		mDownloadService = FM.getInstance().getDownloadService();
		mFilterSizeKeep = new ArrayList<Integer>();
		
		mAutoComplete = (AutoCompleteTextView)findViewById(R.id.autoCompleteTextView);
		mImgSearch = (ImageView)findViewById(R.id.imgSearch);
		mTxtStatus = (TextView)findViewById(R.id.txtStatus);
		mTitle = (TextView)findViewById(R.id.txtListViewTitle);
		mEmpty = (TextView)findViewById(R.id.empty);
		mEmptyFav = (TextView)findViewById(R.id.emptyFav);
		mToolbarLayout = (LinearLayout)findViewById(R.id.toolbarLinearLayout);
		mScrollView = (MyScrollView)this.findViewById(R.id.myScrollView1);
		mBtnScrollViewBottom = (Button)this.findViewById(R.id.btnRefreshBottom);
		mBtnScrollViewTop = (Button)this.findViewById(R.id.btnRefreshTop);
		mImgHome = (ImageView)findViewById(R.id.imgHome);
		mImgEdit = (ImageView)findViewById(R.id.imgEdit);
		mImgUpload= (ImageView)findViewById(R.id.imgUpload);
		mImgSlider = (ImageView)findViewById(R.id.imgSlide);
		mImgPlayList = (ImageView)findViewById(R.id.imgPlayList);
		mMusicPanel = (SlidingDrawer)findViewById(R.id.musicPanel); 
		mRootInfos = FM.getInstance().getRootInfos();
		mFavCtrl = FM.getFavCtrl(getApplicationContext());
		mPathArray = new ArrayList<String>();
		// Runs after the views and shared fields above are assigned, so subclasses can use them,
		// and before getFirstAdapter() and pageOffSetEnable(), which may depend on state init()
		// prepares.
		init();
		
		// Kept in mAdapter so that getAdapter() returns the adapter actually attached, whichever
		// ListView is picked below.
		mAdapter = getFirstAdapter(); 
 
		// 依 pageOffSetEnable() 決定使用哪一個 ListView
		if(pageOffSetEnable()){
			((ListView)findViewById(R.id.listViewBaseLegacy)).setVisibility(View.GONE);
			// Paged mode hides the legacy list and leaves mScrollView visible along with the list
			// it uses.
			mListView = (ListView)findViewById(R.id.listViewBase);
		}else{

			// Legacy mode uses the plain list and hides the scroll view, including its top and
			// bottom refresh buttons.
			mListView = (ListView)findViewById(R.id.listViewBaseLegacy);
			mScrollView.setVisibility(View.GONE);
		}
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mImgHome.setOnClickListener(this);
		mImgEdit.setOnClickListener(this);
		mImgUpload.setOnClickListener(this);
		mImgSlider.setOnClickListener(this);
 		mImgPlayList.setOnClickListener(this);
		// Both empty-state labels start hidden; subclasses decide when to show them.
		mEmpty.setVisibility(View.INVISIBLE);
		mEmptyFav.setVisibility(View.INVISIBLE);
		
		// Register to receive network service notification.
		IntentFilter filter = new IntentFilter(
				android.net.ConnectivityManager.CONNECTIVITY_ACTION);		//"android.net.conn.CONNECTIVITY_CHANGE"
		filter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION); //"android.net.wifi.WIFI_STATE_CHANGED"
		// The receiver is given this page as its WifiStateDelegate; wifiStateChanged below is a
		// no-op unless a subclass overrides it.
		mReceiver = new WifiReceiver(this);
		registerReceiver(mReceiver, filter);
	}
	

	
	
	/**
	 * Inflates with mToolbarLayout as parent so the view gets that layout's params, but
	 * attachToRoot is false so it is added exactly once by addView. Repeated calls append more
	 * views. The returned view lets callers find their buttons.
	 */
	protected View setToolbar(int layoutId) {
		LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
		View Btn = layoutInflater.inflate(layoutId, mToolbarLayout , false);
		mToolbarLayout.addView(Btn);
		return Btn;
	}	

	/**
	 * Updates the field and the ListView together so getAdapter() and the displayed list never
	 * disagree.
	 */
	protected void setAdapter(ListAdapter listAdpt) {
		mAdapter = listAdpt;
		mListView.setAdapter(mAdapter);
	}
	
	protected Object getAdapter() {
		return mAdapter;
	}
 

	protected String margePath(String a, String b){
		if(a == null || b == null) return "";
		return "";
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate; the receiver must be released before the
		// activity goes away.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory(); 
	}	
	
	/**
	 * Package-private abstract actions, so only subclasses in this package can implement them.
	 */
	abstract void doRename(int index);
	abstract void doDelete();
	abstract void doUpload();
	abstract void doRefresh();

	
	abstract void doCreateFolder();
	abstract void doCopy();
	abstract void doPaste();
	abstract void doMove();
	abstract void doSort();
	abstract void doOpenFile(String filenName, String mimeType);
	abstract void doSliderShow(List<DrwsFileInfo> fileInfos);
	
	/**
	 * Default handlers do nothing; onItemLongClick returns false, so an unhandled long press is
	 * not consumed and the normal click can still fire.
	 */
	@Override
	public void onClick(View v) {
	}

	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}

	/**
	 * 初始化相關參數及變數
	 * */
	abstract protected void init();

	/**
	 * 
	 * @return 此頁面預設的ListAdapter。
	 */
	abstract protected ListAdapter getFirstAdapter();

	
	/* 判斷是否啟用 page offset 功能 (需要 DRWS API 版本 204 以上) */
	protected boolean pageOffSetEnable() {
		// The force flag wins over the version check. Otherwise mDrws must already be set when
		// this runs, since it is dereferenced directly.
		if(mForceDisablePageOffset) return false;
		
		return((mDrws.getDrwsVer()) >= API_VER_204);
	}
	
	/* 依項目數量計算並設定 ListView 的高度 */
 
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// The height is computed in a handler message rather than inline. It runs on the Looper of
		// the thread that built the activity, which is where its field initializer ran.
		listViewHandler.setListView(listView);
		listViewHandler.sendEmptyMessage(ListViewHandler.MSG_UPDATE_VIEW);
	}

	/**
	 * Handle with update ListView.
	 * */
	ListViewHandler listViewHandler = new ListViewHandler();

	/**
	 * Holds a single target list. Calling setListViewHeightBasedOnChildren twice before the
	 * message is handled sizes only the last list passed.
	 */
	class ListViewHandler extends Handler {
		public static final int MSG_UPDATE_VIEW = 1;
		ListView mListView;

		public void setListView(ListView lv) {
			mListView = lv;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_UPDATE_VIEW)
				handleUpdate();
			super.handleMessage(msg);
		}

		void handleUpdate() {
		 

			// With no adapter the list keeps its current height.
			ListAdapter listAdapter = mListView.getAdapter();
			if (listAdapter == null)
				return;

			int totalHeight = 0;
			int itemCnt = listAdapter.getCount();
			if (itemCnt > 0) {
				// Only the first row is measured, with unspecified size specs (0, 0). Every row is
				// assumed to have that height.
				View listItem = listAdapter.getView(0, null, mListView); // 先量測第一個的高度
				listItem.measure(0, 0);

				itemCnt = listAdapter.getCount() > maxFileSize ? maxFileSize: listAdapter.getCount();
				// Example: rows of 60 px, 30 items and a 2 px divider give 60*30 + 2*29 = 1858,
				// and with the extra 10 below the height is 1868.
				totalHeight = listItem.getMeasuredHeight()*itemCnt;
				 
			}

			// 計算分隔線的總高度，分隔線數量為 itemCnt - 1
			totalHeight += mListView.getDividerHeight() * (itemCnt - 1);

			ViewGroup.LayoutParams params = mListView.getLayoutParams();
			// Adds 10 to the computed content height before applying it.
			params.height = totalHeight+10;
			mListView.setLayoutParams(params);
		}
	}
	 


	@Override
	public void onSendError(int errCode, String errMsg) {
	}

	@Override
	public void onReadyWishportBackground() {
	}

	@Override
	protected void onServiceAvailable(SharePortService mService) {
	}

	@Override
	protected void onServiceDisconnecting(SharePortService mService){
	}


	abstract protected String getFilterType();
	

	
	
	@Override
	public void onDirectDrwsLoginSuccess() {
	}
	
	@Override
	public void onDirectDrwsLoginError(int errCode, String errMsg) {
	}

	@Override
	public void onTunnelDrwsLoginSuccess() {
	}

	@Override
	public void onTunnelDrwsLoginError(int errCode, String errMsg) {
	}
	
	@Override
	public void onTunnelDrwsReLoginSuccess() {
	}

	@Override
	public void onTunnelDrwsReLoginError(int errCode, String errMsg) {
	}
	
	@Override
	public void onTunnelError(Device dev,
			TunnelWorker.TunnelConnState connState, TunnelWorker.TunnelErrorCode code) {
	}

	@Override
	public void onGetLocalRealIpError() {
	}
	
	@Override
	public void onGetDirectServerSuccess(DrwsSvrInfo drwsServer) {
	}
	
	@Override
	public void onGetDirectServerError(DrwsSvrInfo drwsServer) {
	}
	
	@Override
	public void onNotSupportGetDirectServer() {
	}
	
	@Override
	public void onStandbyChangePort() {
	}
	
	@Override
	public void wifiStateChanged(String state) {
	}
}

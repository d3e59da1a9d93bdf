/*
 * Lets the user browse remote storage through the mDrws protocol client, in folder, category
 * (document, movie, music, photo) and local favorite views, and sort, search, delete, rename, open
 * files and mark favorites. User actions (onItemClick, toolbar clicks, onBackPressed, search
 * typing, scroll edges) update mParam, mPathArray and the paging fields, then call showList.
 * showList fetches on a worker thread into mFileInfos and posts an ID_UPDATE_* code through
 * sendMsg. MyEventHandler then picks the adapter, title and toolbars on the main thread and closes
 * the dialog kept by ProgHandler. onRestart decides whether to reconnect through TunnelHandler or
 * a local connect; the login callbacks close the loading dialog or raise an alert that ends in
 * doDisconnectedAction and finish. Subclasses change the behaviour through getFilterType and the
 * show* hooks.
 */
package com.drarano.srd1.app.shareport.page;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.entity.Device;
import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.adapter.DefaultAdapter;
import com.drarano.srd1.app.shareport.adapter.DestAdapter;
import com.drarano.srd1.app.shareport.adapter.IAdapterEvent;
import com.drarano.srd1.app.shareport.adapter.LocalAdapter;
import com.drarano.srd1.app.shareport.adapter.NodeAdapter;
import com.drarano.srd1.app.shareport.adapter.PlayListAdapter;
import com.drarano.srd1.app.shareport.adapter.PlayListContentAdapter;
import com.drarano.srd1.app.shareport.adapter.RootAdapter;
import com.drarano.srd1.app.shareport.adapter.UploadContentAdapter;
import com.drarano.srd1.app.shareport.ctrl.DownloadParam;
import com.drarano.srd1.app.shareport.ctrl.ErrMsgCtrl;
import com.drarano.srd1.app.shareport.ctrl.KKProgressDialog;
import com.drarano.srd1.app.shareport.ctrl.MusicServiceCtrl;
import com.drarano.srd1.app.shareport.ctrl.ReConnectCtrl;
import com.drarano.srd1.app.shareport.ctrl.ScreenReceiver;
import com.drarano.srd1.app.shareport.service.DownloadQueueService;
import com.drarano.srd1.app.shareport.service.MusicService;
import com.drarano.srd1.app.shareport.service.SharePortService;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.DrwsProtocol;
import com.drarano.srd1.lib.protocol.drws.DrwsUpload;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFilePath;
import com.drarano.srd1.lib.protocol.drws.data.DrwsRootInfo;
import com.drarano.srd1.lib.protocol.drws.data.PlayList;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;
import com.drarano.srd1.lib.protocol.drws.param.ParamForDelFile;
import com.drarano.srd1.lib.protocol.drws.param.ParamForListFile;
import com.drarano.srd1.lib.protocol.drws.param.ParamForListGategory;
import com.drarano.srd1.lib.protocol.drws.param.ParamForRenameFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public abstract class FlowPage extends BasePage implements IAdapterEvent {

    /**
     * The ID_UPDATE_* codes are msg.what values for MyEventHandler only; each picks an adapter and
     * toolbar layout. They share numbers with the ID_PROGRESS_* codes, so each kind must go to its
     * own handler: sendMsg for these, mProgHandler for the progress ones.
     */
    final int ID_UPDATE_LIST = 1;
    final int ID_UPDATE_ROOT = 2;
    final int ID_UPDATE_LOCAL = 3;
    final int ID_UPDATE_ADAPTER = 4;
    final int ID_UPDATE_ROOTNODE = 5;
    final int ID_UPDATE_PLAYLIST = 6;
    final int ID_UPDATE_PLAYLIST_CONTENT = 7;
    final int ID_UPDATE_DEST = 8;
    final int ID_UPLOAD = 9;
    final int ID_UPDATE_VOLIDNODE = 10;
    final int ID_UPDATE_PLAYLIST_SEL_MUSIC = 11;

    /**
     * The sort directions are static, so all FlowPage instances share them. Each sort runs with
     * the current value and then flips it, so tapping the same button twice alternates between
     * ascending and descending.
     */
    static boolean bSortNameFromMin = true;
    static boolean bSortDateFromMin = true;
    static boolean bSortSizeFromMin = true;
    /**
     * Holds the extension ExtractType is grouping at the moment. It is static and survives between
     * calls, and it is reset to "" once no file with that extension remains.
     */
    static String mExtFileName = "";
    /**
     * These static references are shared by every page. stopPlayMusic reloads them from
     * FM.getInstance() before using them, while onDestroy and doDisconnectedAction use whatever
     * they hold at that moment.
     */
    static public MusicService mMusicService;
    static public MusicServiceCtrl mMusicServiceCtrl;
    /**
     * The selection count last reported to onCheckBoxChange. A higher new count means a position
     * was checked, a lower one means it was unchecked. resetSelCnt and the edit resets set it back
     * to 0.
     */
    static int mLastSelCnt = 0;

    /**
     * Created in onCreate, so its messages run on the main thread. Each message sets the adapter,
     * title and buttons for one view, then updates the paging buttons and finally closes the
     * progress dialog.
     */
    class MyEventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The locale is reapplied on every message so the resource strings fetched below
            // follow the stored language setting.
            initLang();
            FM.setDoNotReConnect(true);
            switch (msg.what) {
                // Both codes share the button logic further down; only the adapter setup in the
                // first block differs.
                case ID_UPDATE_LIST:
                case ID_UPDATE_PLAYLIST_CONTENT:
                    if (msg.what == ID_UPDATE_LIST) {
                        // The download messenger is registered again on each list update, so a
                        // finished download reaches downloadHandler and can set the favorite star
                        // through updateFavList.
                        if (mDownloadService != null) {
                            mDownloadService.regMessenger(FM.getInstance()
                                    .getMainContext(), new Messenger(
                                    downloadHandler));
                        }
                        mDefaultAdapter.updateData(mFileInfos);
                        mDefaultAdapter.setEditMode(mbEditMode);
                        setAdapter(mDefaultAdapter);
                        // The empty label is shown when the list is null or has no items, and
                        // hidden otherwise.
                        if (mFileInfos != null && mFileInfos.size() > 0) {
                            mEmpty.setVisibility(View.INVISIBLE);
                        } else {
                            mEmpty.setVisibility(View.VISIBLE);
                        }
                    } else if (msg.what == ID_UPDATE_PLAYLIST_CONTENT) {
                        // In playlist content the empty label stays hidden even when the list is
                        // empty.
                        setAdapter(mPlayListContentAdapter);
                        mPlayListContentAdapter.updateData(mFileInfos,
                                isLastPlayContent());
                        mEmpty.setVisibility(View.INVISIBLE);
                    }
                    if (showImgEdit()) {
                        mImgEdit.setVisibility(Button.VISIBLE);
                    } else {
                        mImgEdit.setVisibility(Button.GONE);
                    }
                    mImgUpload.setVisibility(Button.GONE);
                    mIsRoot = false;

                    // Folder view shows new-folder, sort and upload, but hides new-folder again
                    // when the server does not use the new API. The title is the current folder
                    // name followed by "/".
                    if (getFilterType() == "folder") {
                        mBtnNewFolder.setVisibility(Button.VISIBLE);
                        mBtnSort.setVisibility(Button.VISIBLE);
                        mImgUpload.setVisibility(Button.VISIBLE);
                        if (!mIsNewAPI) {
                            mBtnNewFolder.setVisibility(Button.GONE);
                        }
                        mTitle.setText(mLastFolder + "/");
                    } else if (getFilterType() == "favorite") {
                        if (getFilterType() == "favorite") {
                            mDefaultAdapter.setFavoriteMode(true);
                            mDefaultAdapter.setEditMode(mbEditMode);
                        }
                        mBtnNewFolder.setVisibility(Button.GONE);
                        mBtnSort.setVisibility(Button.VISIBLE);
                        mImgUpload.setVisibility(Button.GONE);
                    } else if (getFilterType() == "document"
                            || getFilterType() == "movie"
                            || getFilterType() == "music"
                            || getFilterType() == "photo") {
                        // In category views the sort button is hidden and then shown again, so it
                        // ends up visible unless the music branch below hides it through
                        // showBtnSort. Only photo shows the slider button.
                        mBtnNewFolder.setVisibility(Button.GONE);
                        mBtnSort.setVisibility(Button.GONE);
                        mImgUpload.setVisibility(Button.GONE);
                        mBtnSort.setVisibility(Button.VISIBLE);
                        if (getFilterType() == "photo") {
                            mImgSlider.setVisibility(View.VISIBLE);
                        } else {
                            mImgSlider.setVisibility(View.GONE);
                        }
                        // Music decides the playlist button, music panel, save and sort buttons
                        // through overridable hooks; other categories hide the playlist button and
                        // the panel.
                        if (getFilterType() == "music") {
                            if (showBtnPlay()) {
                                mImgPlayList.setVisibility(View.VISIBLE);
                            } else {
                                mImgPlayList.setVisibility(View.GONE);
                            }
                            if (showMusicPanel()) {
                                mMusicPanel.setVisibility(LinearLayout.VISIBLE);
                            } else {
                                mMusicPanel
                                        .setVisibility(LinearLayout.INVISIBLE);
                            }
                            if (showBtnSave()) {
                                mBtnSave.setVisibility(Button.VISIBLE);
                            } else {
                                mBtnSave.setVisibility(Button.GONE);
                            }
                            if (showBtnSort()) {
                                mBtnSort.setVisibility(Button.VISIBLE);
                            } else {
                                mBtnSort.setVisibility(Button.GONE);
                            }
                        } else {
                            mImgPlayList.setVisibility(View.GONE);
                            mMusicPanel.setVisibility(LinearLayout.INVISIBLE);
                        }
                    }
                    break;
                // The root list of storages comes from mRootInfos. mIsRoot makes the next tap in
                // onItemClick count as a volume choice, and the edit toolbar layout is hidden.
                case ID_UPDATE_ROOT:
                    mIsRoot = true;
                    setAdapter(mRootAdapter);
                    mLastAdapterMode = ID_UPDATE_ROOT;
                    mRootAdapter.updateData(mRootInfos);
                    mImgUpload.setVisibility(Button.INVISIBLE);
                    mToolbarLayout.setVisibility(LinearLayout.GONE);
                    if (mRootInfos != null && mRootInfos.size() > 0) {
                        mEmpty.setVisibility(View.INVISIBLE);
                    } else {
                        mEmpty.setVisibility(View.VISIBLE);
                    }
                    break;
                // The local upload source list reuses mFileInfos, hides edit and upload, and uses
                // the Upload string as its title.
                case ID_UPDATE_LOCAL:
                    setAdapter(mLocalAdapter);
                    mLastAdapterMode = ID_UPDATE_LOCAL;
                    mLocalAdapter.updateData(mFileInfos);
                    mToolbarLayout.setVisibility(LinearLayout.GONE);
                    mImgEdit.setVisibility(Button.INVISIBLE);
                    mImgUpload.setVisibility(Button.GONE);
                    mTitle.setText(getResources().getString(R.string.Upload));
                    if (mFileInfos != null && mFileInfos.size() > 0) {
                        mEmpty.setVisibility(View.INVISIBLE);
                    } else {
                        mEmpty.setVisibility(View.VISIBLE);
                    }
                    break;
                // Only the data of the default adapter is refreshed; the adapter and toolbars stay
                // as they are. Sort, rename and favorite changes use this code.
                case ID_UPDATE_ADAPTER:
                    mLastAdapterMode = ID_UPDATE_ADAPTER;
                    mDefaultAdapter.updateData(mFileInfos);
                    if (mFileInfos != null && mFileInfos.size() > 0) {
                        mEmpty.setVisibility(View.INVISIBLE);
                    } else {
                        mEmpty.setVisibility(View.VISIBLE);
                    }
                    break;
                // The node names of the chosen volume come from mNewNodes. mIsRoot stays true, so
                // a tap reaches the node branch of onItemClick.
                case ID_UPDATE_ROOTNODE:
                    mIsRoot = true;
                    setAdapter(mRootNodeAdapter);
                    mLastAdapterMode = ID_UPDATE_ROOTNODE;
                    mRootNodeAdapter.updateNodeInfo(mNewNodes);
                    mImgUpload.setVisibility(Button.INVISIBLE);
                    mToolbarLayout.setVisibility(LinearLayout.GONE);
                    if (mNewNodes != null && mNewNodes.size() > 0) {
                        mEmpty.setVisibility(View.INVISIBLE);
                    } else {
                        mEmpty.setVisibility(View.VISIBLE);
                    }
                    mTitle.setText(getResources().getString(R.string.folder));
                    break;
                // The playlists are loaded again from FM.getPlayList() on each update instead of
                // using a cached copy.
                case ID_UPDATE_PLAYLIST:
                    setAdapter(mPlayListAdapter);
                    mArrPlayList = FM.getPlayList();
                    mPlayListAdapter.updateData(mArrPlayList);
                    mImgUpload.setVisibility(Button.INVISIBLE);
                    mEmpty.setVisibility(View.INVISIBLE);
                    break;
                // The destination picker shows the main toolbar layout without the refresh toolbar
                // and with edit and upload hidden.
                case ID_UPDATE_DEST:
                    setAdapter(mDestAdapter);
                    mLastAdapterMode = ID_UPDATE_DEST;
                    mDestAdapter.updateData(mFileInfos);
                    mIsRoot = false;
                    mToolbarLayout.setVisibility(LinearLayout.VISIBLE);
                    mToolbarRs.setVisibility(LinearLayout.GONE);
                    mImgEdit.setVisibility(Button.GONE);
                    mImgUpload.setVisibility(Button.GONE);
                    if (mFileInfos != null && mFileInfos.size() > 0) {
                        mEmpty.setVisibility(View.INVISIBLE);
                    } else {
                        mEmpty.setVisibility(View.VISIBLE);
                    }
                    // On the first destination update only, the title starts at the URL-decoded
                    // FolderPage.srcFolder. Later updates use mLastFolder as navigation sets it.
                    // If decoding throws, the title becomes just "/".
                    if (mIsFirstDest) {
                        String strDstFolder = "";
                        try {
                            strDstFolder = URLDecoder.decode(
                                    FolderPage.srcFolder, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        mLastFolder = strDstFolder;
                    }
                    mTitle.setText(mLastFolder + "/");
                    mIsFirstDest = false;
                    break;
                // The upload content adapter takes its paths from getUploadPath, which returns
                // null in this class.
                case ID_UPLOAD:
                    setAdapter(mUploadContentAdapter);
                    mUploadContentAdapter.updateFilePath(getUploadPath());
                    mToolbarLayout.setVisibility(LinearLayout.GONE);
                    mImgEdit.setVisibility(Button.GONE);
                    mImgUpload.setVisibility(Button.GONE);
                    mTitle.setText(mContext.getResources().getString(
                            R.string.Upload));
                    break;
                // The volume-id level lists mNewVolids, which onItemClick fills when one volume
                // name has several ids.
                case ID_UPDATE_VOLIDNODE:
                    mIsRoot = true;
                    setAdapter(mVolidAdapter);
                    mLastAdapterMode = ID_UPDATE_VOLIDNODE;
                    mVolidAdapter.updateNodeInfo(mNewVolids);
                    mImgUpload.setVisibility(Button.INVISIBLE);
                    mToolbarLayout.setVisibility(LinearLayout.GONE);
                    if (mNewVolids != null && mNewVolids.size() > 0) {
                        mEmpty.setVisibility(View.INVISIBLE);
                    } else {
                        mEmpty.setVisibility(View.VISIBLE);
                    }
                    mTitle.setText(getResources().getString(R.string.folder));
                    break;
            }

            // Search is hidden on the root adapter. Playlist, destination and local views keep
            // whatever search visibility they already had; every other view shows it.
            if (mThis.getAdapter() instanceof RootAdapter) {
                mImgSearch.setVisibility(View.GONE);
                mAutoComplete.setVisibility(View.GONE);
            } else if (msg.what != ID_UPDATE_PLAYLIST && msg.what != ID_UPDATE_DEST && msg.what != ID_UPDATE_LOCAL) {
                mImgSearch.setVisibility(View.VISIBLE);
                mAutoComplete.setVisibility(View.VISIBLE);
            }
            // The paging buttons follow the list that was just shown. Playlist content hides both
            // buttons and only resizes the list when paging is on.
            if (msg.what == ID_UPDATE_PLAYLIST) {
                updateScrollView(mArrPlayList);
            }else if (msg.what == ID_UPDATE_PLAYLIST_CONTENT){
                mBtnScrollViewBottom.setVisibility(View.GONE);
                mBtnScrollViewTop.setVisibility(View.GONE);
                if(mThis.pageOffSetEnable()){
                    setListViewHeightBasedOnChildren(mListView);
                }
            } else {
                updateScrollView(mFileInfos);
            }

            // While doOpenFile is downloading a document, the loading dialog is left open; that
            // worker closes it itself after the viewer starts or fails.
            if(mOpenTxt){
                return;
            }
            Log.i("tag","ID_PROGRESS_CLOSE");
            mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
        }
    }

    /**
     * Watches the search box. Outside root views, each change stores the keyword, turns search
     * mode on for a non-empty keyword and off for an empty one, and calls showList(false). In
     * search mode showList filters the kept snapshot instead of fetching. Example: typing "a"
     * filters locally; deleting it clears search mode and fetches again.
     */
    class SearchAdapter implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // At root, volume and node levels, typing is ignored, because those lists are not
            // filtered.
            if (!mIsRoot) {
                mKeyword = String.format("%s", s);
                if (mKeyword.length()>0){
                    mbSearchMode = true;
                }else{
                    mbSearchMode = false;
                }
                showList(false);
            }
        }
    }

    /**
     * ID_OPEN_FILE is the request code for the document viewer and SliderPage; onActivityResult
     * uses it to delete the temporary document copy when the viewer returns RESULT_CANCELED.
     */
    final int ID_OPEN_FILE = 10001;
    /**
     * The ID_PROGRESS_* codes are sent to mProgHandler. CLOSE dismisses the dialog, and every
     * other code shows one with the matching text.
     */
    final int ID_PROGRESS_CLOSE = 0;
    final int ID_PROGRESS_SORT = 1;
    final int ID_PROGRESS_DELETE = 2;
    final int ID_PROGRESS_MOVE = 3;
    final int ID_PROGRESS_COPY = 4;
    final int ID_PROGRESS_LOAD = 5;
    final int ID_PROGRESS_SAVE = 6;

    /**
     * mFileInfos is the list on screen. mFileInfosKeepForSearch is the full snapshot that searches
     * filter from: getFilterList fills it when it is empty, and a new listing or sort clears it.
     */
    protected List<DrwsFileInfo> mFileInfos, mFileInfosKeepForSearch;
    /**
     * The download list comes from FM.getInstance().getDownloadArr(). onFavoriteBtnChecked adds
     * entries, the getDownload* helpers look them up, and doDisconnectedAction cancels each one by
     * id.
     */
    List<DownloadItem> mDataArr;
    protected List<PlayList> mArrPlayList = null;
    String mKeyword = "";
    protected ParamForListFile mParam;
    protected ParamForListGategory mParamCategory;
    String mVolname = "";
    String mVolIdSelected;
    String mVolnameSelected;
    /**
     * The distinct volume ids for the chosen volume name. The list is built again on every
     * first-level tap in onItemClick.
     */
    static List<String> mNewVolids;
    List<String> mNewNodes;
    /**
     * "-1" until a volume is chosen through setRootInfo or setNewRootInfo.
     */
    String mCurrentVolumId = "-1", mCurrentVolumName = "";
    /**
     * mIsVolidMode and mIsNodeMode record which level of the new-API root navigation is shown, and
     * onBackPressed unwinds them. mIsCombin3Layer marks the case where one volume id and one node
     * opened a folder at once, so Back returns straight to the root list. mSorting blocks a second
     * sort while one is running.
     */
    boolean mbEditMode = false, mbSearchMode = false, mIsNewAPI = false,
            mIsVolidMode = false,mIsNodeMode = false, mIsCombin3Layer = false, mSorting = false;
    String mTmpFileName = "";
    /**
     * Positions in mFileInfos of the checked rows, in the order they were checked. doDelete walks
     * all of them and rename uses the first one.
     */
    protected List<Integer> mArrSelIndex;
    /**
     * mLongClick lets onItemClick ignore the click that follows a long press. mIsFirstDest makes
     * only the first destination update take its title from FolderPage.srcFolder.
     */
    boolean mLongClick = false, mIsFirstDest = true;
    BroadcastReceiver mScrReceiver;
    AlertDialog.Builder mAlertBuilder;
    AlertDialog mAlertNoLink, mAlertNoDevice;
    boolean mIsFlowPageOnPause = false;
    /**
     * Set while doOpenFile downloads a document, and cleared in that worker's finally block.
     */
    private boolean mOpenTxt = false;
    DrwsUpload mDrwsUpload;
    int mLastAdapterMode = -1;
    protected NotificationManager mNotifyManager;
    /**
     * The last error code reported by a listing callback. showList resets it to 0, and
     * checkDeviceExist reads it to choose which alert to show.
     */
    int nError = 0;
    boolean mIsBack, mIsRoot, mIsUploadMode;
    /**
     * The decoded folder name shown in the title, with "/" added after it.
     */
    String mLastFolder;
    /**
     * Both are null until onServiceAvailable runs. onActivityResult, the relay branch of
     * doDisconnectedAction and the reconnect branches of onRestart use them.
     */
    TunnelHandler handler;
    SharePortService service;
    boolean mError = false;
    /**
     * The outcome of the local reconnect in onRestart: 1 after doLocalConnect returns, 9002 after
     * it throws.
     */
    long mConnectInit = 0;
    /**
     * The highest page whose music was already added to the play queue. A paged music listing adds
     * tracks only when mCurrentPage goes past it, so going back to an earlier page adds nothing
     * twice.
     */
    int mKeepLastPage = 0;
    /**
     * Both handlers are created with the activity, on the main thread, so their dialogs and UI
     * changes run there.
     */
    DownloadHandler downloadHandler = new DownloadHandler();
    ProgHandler mProgHandler = new ProgHandler();

    protected ImageButton mBtnNewFolder, mBtnSave, mBtnSort, mBtnRefresh,
            mBtnAdd, mBtnDel, mBtnMove, mBtnRename, mBtnCopy;
    /**
     * mToolbarRs holds refresh, sort, new-folder and save; mToolbarEdit holds the delete, rename,
     * move, copy and add buttons shown while rows are checked.
     */
    View mToolbarRs = null, mToolbarEdit = null;
    protected AlertDialog mDlg;
    BasePage mThis = null;
    protected ProgressDialog mProgDlgLoad, mProgCopyDlg;
    Context mContext = null;
    protected MyEventHandler mHandler;
    SearchAdapter mSearchAdapter;
    /**
     * The local copy of the last downloaded document. It is deleted when the viewer comes back
     * cancelled.
     */
    File mFileForOpenin = null;

    /**
     * The order matters. The handler exists before anything can send a message, the toolbars are
     * inflated before their buttons are looked up and before regListener, and the root fetch
     * starts only after the alerts it may show have been built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLang();
        mThis = this;
        mHandler = new MyEventHandler();
        mDataArr = FM.getInstance().getDownloadArr();
        mDrwsUpload = FM.getInstance().getDrwsUpload();
        ReConnectCtrl.getInstance(this);
        mToolbarRs = setToolbar(R.layout.toolbar_hrs);
        mToolbarEdit = setToolbar(R.layout.toolbar_fm);
        mToolbarEdit.setVisibility(View.GONE);
        // The application context is kept for building adapters and reading resources that must
        // not hold this activity.
        mContext = mThis.getApplicationContext();
        mBtnNewFolder = (ImageButton) mToolbarRs
                .findViewById(R.id.imgNewFolder);
        mBtnSave = (ImageButton) mToolbarRs.findViewById(R.id.imgSave);

        mBtnSort = (ImageButton) mToolbarRs.findViewById(R.id.imgSort);
        mBtnRefresh = (ImageButton) mToolbarRs.findViewById(R.id.imgRefresh);
        mBtnAdd = (ImageButton) mToolbarEdit.findViewById(R.id.imgAdd);
        mBtnDel = (ImageButton) mToolbarEdit.findViewById(R.id.imgDelete);
        mBtnMove = (ImageButton) mToolbarEdit.findViewById(R.id.imgMove);
        mBtnRename = (ImageButton) mToolbarEdit.findViewById(R.id.imgRename);
        mBtnCopy = (ImageButton) mToolbarEdit.findViewById(R.id.imgCopy);

        // The toolbar layout starts hidden; setModeChange and the destination view show it when
        // needed.
        mToolbarLayout.setVisibility(LinearLayout.GONE);
        mTxtStatus.setVisibility(View.GONE);
        // The loading dialog opens at once. It is closed by the first list update from
        // MyEventHandler, or by setRootToolbar in folder view.
        mProgHandler.sendEmptyMessage(ID_PROGRESS_LOAD);
        mAutoComplete.setVisibility(View.VISIBLE);
        mImgSearch.setVisibility(View.VISIBLE);

        // The scroll view calls needRefreshPrev and needRefreshNext on this page when its edges
        // are reached.
        mScrollView.regListener(this);
        mFileInfosKeepForSearch = new ArrayList<DrwsFileInfo>();
        mbEditMode = false;
        mDefaultAdapter.setEditMode(mbEditMode);
        if (mIsRoot) {
            setRootToolbar();
        }
        mArrSelIndex = new ArrayList<Integer>();
        regListener();
        mIsUploadMode = false;
        initAlertMsg();

        // With no cached roots in folder view, listRoot runs on a worker thread. The result goes
        // to FM and mRootInfos, volume mode is cleared and the path stack emptied before the UI
        // step decides between the root list and the no-device alert.
        if (mRootInfos == null || mRootInfos.size() == 0) {
            mEmpty.setVisibility(View.VISIBLE);
            if (getFilterType() == "folder") {

                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<DrwsRootInfo> infos = mDrws.listRoot();
                        FM.getInstance().setRootInfos(infos);
                        mRootInfos = infos;
                        mIsVolidMode = false;
                        mPathArray.clear();
                        // This check runs on the UI thread once the fetch has finished.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mRootInfos == null || mRootInfos.size() == 0) {
                                    mEmpty.setText(getApplicationContext().getResources()
                                            .getString(R.string.noStorages));
                                    // A finishing activity cannot show a dialog, so the no-device
                                    // alert is skipped in that case.
                                    if (!mThis.isFinishing()) {
                                        mAlertNoDevice.show();
                                    }
                                } else {
                                    sendMsg(ID_UPDATE_ROOT);
                                }
                            }
                        });
                    }
                });
                t.start();
            }
        }

        // Screen-off broadcasts go to ScreenReceiver while this page lives; onDestroy unregisters
        // it.
        IntentFilter scrFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        mScrReceiver = new ScreenReceiver();
        registerReceiver(mScrReceiver, scrFilter);

        // Registering here too means downloads that finish before the first list update still
        // reach downloadHandler.
        if (mDownloadService != null) {
            mDownloadService.regMessenger(FM.getInstance().getMainContext(),
                    new Messenger(downloadHandler));
        }
        // The search box is hidden only while the root adapter is showing.
        if (mThis.getAdapter() instanceof RootAdapter) {
            mImgSearch.setVisibility(View.GONE);
            mAutoComplete.setVisibility(View.GONE);
        } else {
            mImgSearch.setVisibility(View.VISIBLE);
            mAutoComplete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * id is the number sent with the download request and later used to cancel it; path is the
     * remote path used to find the entry again.
     */
    public class DownloadItem {
        public int id;
        public String path;
        public String name;
    }

    /**
     * Groups one volume's id, its node names and its status fields; volid starts as "0".
     */
    class TmpNode {
        public String volid = "0";
        public List<String> nodeName = new ArrayList<String>();
        String volname;
        String volstatus;
        String exist;
        int mode;
    }

    /**
     * Linear scan of mDataArr. It returns -1 when no entry matches, which onFavoriteBtnChecked
     * reads as "not downloading".
     */
    private int getDownloadIdByPath(String path) {
        for (DownloadItem item : mDataArr) {
            if (item.path == path) {
                return item.id;
            }
        }
        return -1;
    }

    /**
     * Returns the path of the entry with this id, or "" when none has it.
     */
    private String getDownloadPathById(int id) {
        for (DownloadItem item : mDataArr) {
            if (item.id == id) {
                return item.path;
            }
        }
        return "";
    }

    /**
     * Returns the position of the matching entry in mDataArr, or -1.
     */
    private int getDownloadIndexByPath(String path) {
        int i = 0;
        for (DownloadItem item : mDataArr) {
            if (item.path == path) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Applies stored preferences. LANG "0" (also when the key is missing) uses the device locale
     * and lang 0; any other value forces US English and lang 1. BG "0" turns background mode on,
     * anything else turns it off. The updated SettingInfo is stored back.
     */
    protected void initSP() {
        Resources resources = this.getResources();
        Configuration config = resources.getConfiguration();
        Log.i("tag", "Country=" + config.locale.getCountry());
        Log.i("tag", "Lang=" + config.locale.getLanguage());
        SettingInfo settingInfo = FM.getInstance().getSettingInfo();
        SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        String lang = settings.getString("LANG", "0");
        if (lang.equals("0")) {
            Configuration _config = new Configuration();
            _config.locale = Locale.getDefault();
            resources.updateConfiguration(_config, resources.getDisplayMetrics());
            settingInfo.setLang(0);
        } else {
            Configuration _config = new Configuration();
            _config.locale = Locale.US;
            resources.updateConfiguration(_config, resources.getDisplayMetrics());
            settingInfo.setLang(1);
        }
        String bg = settings.getString("BG", "0");
        if (bg.equals("0")) {
            settingInfo.setBackgroundMode(true);
        } else {
            settingInfo.setBackgroundMode(false);
        }
        FM.getInstance().setSettingInfo(settingInfo);
    }

    /**
     * Used before localized strings are built, so dialogs and labels follow the stored choice even
     * after the system configuration changes.
     */
    public void initLang() {
        initSP();
        Resources resources = this.getResources();
        if (FM.getInstance().getSettingInfo().getLang() == 0) {
            Configuration config = new Configuration();
            config.locale = Locale.getDefault();
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } else {
            Configuration config = new Configuration();
            config.locale = Locale.US;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    /**
     * Builds the two non-cancelable alerts once. No-link finishes with the extra nolink=1;
     * no-device finishes. The builder field is replaced before the second alert, so each create()
     * keeps only the settings made just before it.
     */
    private void initAlertMsg() {
        mAlertBuilder = new AlertDialog.Builder(this);
        mAlertBuilder
                .setIcon(R.drawable.warning_icon48)
                .setMessage(
                        getResources().getString(R.string.wifiChange)
                                + "[9008]")
                .setTitle("Error!")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Intent _intent = new Intent();
                                _intent.putExtra("nolink", 1);
                                FlowPage.this.setResult(RESULT_OK, _intent);
                                finish();
                            }
                        });
        mAlertNoLink = mAlertBuilder.create();

        mAlertBuilder = new AlertDialog.Builder(this);
        mAlertBuilder
                .setIcon(R.drawable.warning_icon48)
                .setMessage(
                        getResources().getString(R.string.NoDevice)
                                + "[5002]")
                .setTitle("Error!")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                FM.setDoNotReConnect(true);
                                finish();
                            }
                        });
        mAlertNoDevice = mAlertBuilder.create();

    }

    /**
     * Reacts to Wi-Fi changes. When the link state is not MODE_FAVOR and the view is not
     * favorites, losing the network finishes the page with nolink=1. Favorite views list local
     * files and stay open.
     */
    @Override
    public void wifiStateChanged(String szWifiSSID) {
        Log.i("tag", "call stateChanged");
        if (FM.getLinkState() != FM.MODE_FAVOR) {
            if (getFilterType() == "favorite") {

            } else {
                if (CommonFun.isOnline(this)) {
                    Log.i("tag", "call stateChanged,isOnline=true");
                } else {
                    Intent _intent = new Intent();
                    _intent.putExtra("nolink", 1);
                    setResult(RESULT_OK, _intent);
                    finish();
                }
            }
        }
    }

    /**
     * Called when the user pulls past the top. It is ignored while a listing runs, and acts only
     * when the top button is visible. Example: page 3 becomes 2 and is listed again; page 1 would
     * become 0, so it is clamped back to 1 and nothing is fetched.
     */
    @Override
    public void needRefreshPrev() {
        Log.i("pageOffset", "needRefreshPrev");
        if(isShowingList){
            Log.i("pageOffset", "ignore scrolling");
            return;
        }
        if (mBtnScrollViewTop.getVisibility() == View.VISIBLE) {
            mBtnScrollViewTop.setText(mThis.getApplicationContext()
                    .getResources().getString(R.string.update));
            bRefreshPrev = true;
            mCurrentPage--;
            if (mCurrentPage < 1) {
                mCurrentPage = 1;
                return;
            }
            doRefreshScroll();
            mScrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    /**
     * Called at the bottom edge. It moves to the next page without an upper limit, but only while
     * the bottom button is visible, and updateScrollView shows that button only when bHaveNextPage
     * is true.
     */
    @Override
    public void needRefreshNext() {
        Log.i("pageOffset", "needRefreshNext");
        if(isShowingList){
            Log.i("pageOffset", "ignore scrolling");
            return;
        }
        if (mBtnScrollViewBottom.getVisibility() == View.VISIBLE) {
            mBtnScrollViewBottom.setText(mThis.getApplicationContext()
                    .getResources().getString(R.string.update));
            bRefreshPrev = false;
            mCurrentPage++;
            doRefreshScroll();
            mScrollView.fullScroll(View.FOCUS_UP);
        }
    }

    /**
     * Adds every item of the current list to the service's play queue in place. The method is
     * synchronized on the page, so two listing threads cannot add at the same time. The time taken
     * is logged.
     */
    synchronized private void addMusicListToQueue() {
        if (mMusicService != null) {
            List<DrwsFileInfo> queue = mMusicService.getMusicPlayQueue();
            long startTime = System.currentTimeMillis();
            for (DrwsFileInfo item : mFileInfos) {
                queue.add(item);
            }
            getQ(queue);
            long endTime = System.currentTimeMillis();
            Log.i("tag", "time=" + String.valueOf(endTime - startTime) + "ms");
        }
    }

    /**
     * Returns the distinct elements of q, by equals and hashCode, in HashSet order; q itself is
     * left unchanged.
     */
    private List getQ(List q) {

        List tmpItems = new ArrayList(new HashSet(q));
        return tmpItems;
    }

    /**
     * Walks the list once and swaps each position with a randomly chosen one. List.set returns the
     * old value, so the nested set call does the swap in one statement. A null list is ignored.
     */
    protected void makeRandomArray(List<DrwsFileInfo> arrData) {
        if (arrData != null) {
            int i;
            Random ran = new Random();
            for (i = 0; i < arrData.size(); i++) {
                int pos = ran.nextInt(arrData.size());
                arrData.set(i, arrData.set(pos, arrData.get(i)));
            }
        }
    }

    /**
     * nRealListSize is the item count the server returned for the page: the items shown plus
     * mFilterSize, the ones the category filter dropped. Example: 30 shown and 20 dropped give 50,
     * so with maxPageOffsetCnt 50 and page 2 the top button shows.
     */
    void doRefreshScroll() {
        int nRealListSize=mFileInfos.size()+mThis.mFilterSize;
        if ( nRealListSize>= maxPageOffsetCnt && mCurrentPage > 1) {
            mBtnScrollViewTop.setVisibility(View.VISIBLE);
        } else {
            // When moving forward past page 1 onto a short, non-empty page, only the top button is
            // shown and the method returns without listing again.
            if((bRefreshPrev==false && mCurrentPage>1) && (nRealListSize!=0 && nRealListSize<maxPageOffsetCnt)){
                mBtnScrollViewTop.setVisibility(View.VISIBLE);
                return;
            }
            if(mCurrentPage<=1){
                mBtnScrollViewTop.setVisibility(View.GONE);
            }
            mBtnScrollViewBottom.setVisibility(View.VISIBLE);
        }
        if (bRefreshPrev == false || nRealListSize >= 0) {
            showList(false);
        }
    }

    /**
     * Runs on the UI thread and does nothing for a null list or when paging is off. "Pull up"
     * appears only if the probe found a next page. "Pull down" needs mCurrentPage above 1 and
     * startPage not 1, so it stays hidden after the first paged listing.
     */
    private void updateScrollView( final List<?> arrList) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (arrList == null) {
                    return;
                }
                if(!pageOffSetEnable()){
                    return;
                }
                if (mBtnScrollViewBottom!=null){
                    if(bHaveNextPage){
                        mBtnScrollViewBottom.setVisibility(View.VISIBLE);
                    }else{
                        mBtnScrollViewBottom.setVisibility(View.GONE);
                    }
                    mBtnScrollViewBottom.setText(mThis.getApplicationContext()
                            .getResources().getString(R.string.pullup));
                }
                if(mBtnScrollViewTop!=null) {
                    if(mCurrentPage>1 && startPage!=1){
                        mBtnScrollViewTop.setVisibility(View.VISIBLE);
                        mBtnScrollViewTop.setText(mThis.getApplicationContext()
                                .getResources().getString(R.string.pulldown));
                    }else{
                        mBtnScrollViewTop.setVisibility(View.GONE);
                    }
                }
                // The list height is set from its rows so the outer scroll view can scroll the
                // whole list and reach its edges.
                setListViewHeightBasedOnChildren(mListView);
            }
        });
    }

    /**
     * Inflates the layout into a new AlertDialog, stores it in mDlg in place of any earlier one,
     * shows it and returns the view so the caller can find its buttons. bError adds the warning
     * icon. bAniBottom drops the title and anchors the dialog bottom-right with a 7% vertical
     * margin and a custom animation.
     */
    protected View showDlg(String szTitle, String szMsg, int iLayout,
                           boolean bError, boolean bAniBottom) {
        View convertView = LayoutInflater.from(this).inflate(iLayout,
                null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(szTitle);
        if (bError) {
            builder.setIcon(R.drawable.warning_icon48);
        }
        if (szMsg != "") {
            builder.setMessage(szMsg);
        }
        builder.setView(convertView);
        mDlg = builder.create();
        // requestWindowFeature must run before show() adds the content, which is why the window is
        // set up between create() and show().
        if (bAniBottom) {
            mDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams winSet = mDlg.getWindow()
                    .getAttributes();
            winSet.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            winSet.verticalMargin = 0.07f;
            mDlg.getWindow().setAttributes(winSet);
            mDlg.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
        }
        mDlg.show();

        return convertView;
    }

    /**
     * Only the dialog from the latest showDlg call can be closed this way; closing is skipped when
     * it is not showing.
     */
    void closeDlg() {
        if (mDlg != null) {
            if (mDlg.isShowing()) {
                mDlg.dismiss();
            }
        }
    }

    /**
     * The play button is offered only when the server uses the new API.
     */
    protected boolean showBtnPlay() {
        if (mDrws.isNewDrwsAPI()) {
            return true;
        }
        return false;
    }

    protected void closeSWKeybord(EditText szPath) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(szPath.getApplicationWindowToken(), 0);
    }

    /**
     * Sets the favorite flag on the first row whose path equals strPath, then refreshes the
     * adapter data. Any exception, for example from a null list, is dropped, and then no update is
     * sent.
     */
    protected void updateFavList(String strPath, boolean bOn) {
        try {
            for (DrwsFileInfo item : mFileInfos) {
                if (strPath.compareTo(item.getPath()) == 0) {
                    item.setFav(bOn);
                    break;
                }
            }
            sendMsg(ID_UPDATE_ADAPTER);
        } catch (Exception e) {
        }
    }

    /**
     * Toggles a favorite. A path that already has a download entry is ignored. A stored favorite
     * is removed and its star cleared. Otherwise a download into the working folder is requested,
     * and DownloadHandler.handleComplete sets the star when it finishes.
     */
    @Override
    public void onFavoriteBtnChecked(String _volid, int _api, String szPath,
                                     String szName) {
        Log.i("tag", "onFavoriteBtnChecked volid=" + _volid + " id=" + _api
                + " name=" + szName + " strPath=" + szPath);
        // This guard stops a second tap from starting a second download of the same path while the
        // first is running.
        if (getDownloadIdByPath(szPath) != -1) {
            Log.i("tag", "onFavoriteBtnChecked return.fileDowning");
            return;
        }

        List<DrwsFilePath> arrPaths = new ArrayList<DrwsFilePath>();
        DrwsFilePath path = new DrwsFilePath();
        // The random id ties this entry to the request sent to the download service and to later
        // cancel calls.
        int id = CommonFun.getRandomNum(5);
        DownloadItem item = new DownloadItem();
        item.id = id;
        item.path = szPath;
        item.name = szName;
        mDataArr.add(item);
        path.setID(item.id);
        path.setFileName(szName);
        path.setVolid(_volid);
        path.setRemotePath(szPath);
        // The local copy is named after the remote file and placed directly in the working folder.
        String strLocal = FM.getInstance().getWorkingFolder() + "/"
                + szName;
        path.setLocalPath(strLocal);
        arrPaths.add(path);

        // The entry was added before this check, so on removal it is taken out of mDataArr again.
        if (mFavCtrl.isFavFile(path)) {
            mFavCtrl.removeFav(path, true);
            updateFavList(szPath, false);
            mDataArr.remove(item);
        } else {
            // The messenger is registered just before the request, so the completion reaches this
            // page.
            if (mDownloadService != null) {
                mDownloadService.regMessenger(FM.getInstance().getMainContext(),
                        new Messenger(downloadHandler));
                DownloadParam param = new DownloadParam(item.id, _volid, szPath,
                        szName);
                mDownloadService.requestDownload(param);
            }
        }
    }

    /**
     * All toolbar buttons go to onClick, which dispatches by view id.
     */
    void regListener() {
        mBtnNewFolder.setOnClickListener(this);
        mBtnRename.setOnClickListener(this);
        mBtnRefresh.setOnClickListener(this);
        mBtnSort.setOnClickListener(this);
        mBtnDel.setOnClickListener(this);
        mBtnAdd.setOnClickListener(this);
        mBtnSave.setOnClickListener(this);
        mBtnMove.setOnClickListener(this);
        mBtnCopy.setOnClickListener(this);
    }

    // Takes the next item of the given category out of the list; clears the list when none is left.
    DrwsFileInfo FilterFileType(String szFileType, List<DrwsFileInfo> arrSource) {
        DrwsFileInfo ret = null;
        String szExtName = "";
        // Extensions are lower-cased before matching, so "JPG" counts as a photo. An unknown
        // szFileType matches nothing, and the list is cleared on the first call. Example: [a.txt,
        // b.JPG] with "photo" returns b.JPG and leaves [a.txt]; the next call returns null and
        // empties the list, which ends the loop in showList.
        for (int i = 0; i < arrSource.size(); i++) {
            String strFileName = arrSource.get(i).getName();
            szExtName = CommonFun.getExtName(strFileName);
            szExtName = szExtName.toLowerCase();
            if (szFileType.equals("photo")) {
                if (szExtName.equals("bmp") || szExtName.equals("gif")
                        || szExtName.equals("jpg") || szExtName.equals("png")) {
                    ret = arrSource.get(i);
                    arrSource.remove(i);
                    break;
                }
            } else if (szFileType.equals("movie")) {
                if (szExtName.equals("3g2") || szExtName.equals("3gp")
                        || szExtName.equals("avi") || szExtName.equals("mov")
                        || szExtName.equals("mp4") || szExtName.equals("mpg")
                        || szExtName.equals("rm") || szExtName.equals("wmv")
                        || szExtName.equals("m4v")) {
                    ret = arrSource.get(i);
                    arrSource.remove(i);
                    break;
                }
            } else if (szFileType.equals("music")) {
                if (szExtName.equals("aac") || szExtName.equals("mp3")
                        || szExtName.equals("wav") || szExtName.equals("wma")
                        || szExtName.equals("m4a")) {
                    ret = arrSource.get(i);
                    arrSource.remove(i);
                    break;
                }
            } else if (szFileType.equals("document")) {
                if (szExtName.equals("pdf") || szExtName.equals("pps")
                        || szExtName.equals("doc") || szExtName.equals("docx")
                        || szExtName.equals("ppt") || szExtName.equals("pptx")
                        || szExtName.equals("xls") || szExtName.equals("xlsx")) {
                    ret = arrSource.get(i);
                    arrSource.remove(i);
                    break;
                }
            }
        }
        if (ret == null) {
            arrSource.clear();
        }
        return ret;
    }

    /**
     * Removes and returns the smallest name, ignoring case, or the largest when bSortNameFromMin
     * is false. The list must not be empty, because get(0) throws on an empty list.
     */
    private static DrwsFileInfo ExtractName(List<DrwsFileInfo> arrItems) {
        DrwsFileInfo ret = null;
        String szName = arrItems.get(0).getName();
        int nPos = 0;
        if (bSortNameFromMin) {
            for (int i = 0; i < arrItems.size(); i++) {
                int iRet = arrItems.get(i).getName()
                        .compareToIgnoreCase(szName);
                // Because equal names also pass, ties go to the later index. Example ascending [b,
                // A, a]: "A" replaces "b", then "a" equals "A" ignoring case and replaces it, so
                // "a" is returned.
                if (iRet < 0 || iRet == 0) {
                    szName = arrItems.get(i).getName();
                    nPos = i;
                }
            }
        } else {
            for (int i = 0; i < arrItems.size(); i++) {
                int iRet = arrItems.get(i).getName()
                        .compareToIgnoreCase(szName);
                if (iRet > 0 || iRet == 0) {
                    szName = arrItems.get(i).getName();
                    nPos = i;
                }
            }
        }
        ret = arrItems.get(nPos);
        arrItems.remove(nPos);
        return ret;
    }

    /**
     * The first folder in list order is returned before any file. After that, sizes are parsed as
     * doubles, and a size that is not a number throws NumberFormatException.
     */
    private static DrwsFileInfo ExtractSize(List<DrwsFileInfo> arrItems) {
        DrwsFileInfo ret = null;
        double nSize = 0;
        int nPos = 0;
        boolean bIsFolderFound = false;
        for (int i = 0; i < arrItems.size(); i++) {
            if (arrItems.get(i).getType().contains(DrwsFileInfo.TYPE_FOLDER)) {
                ret = arrItems.get(i);
                arrItems.remove(i);
                bIsFolderFound = true;
                break;
            }
        }
        if (bIsFolderFound) {
            return ret;
        }
        String szSize = arrItems.get(0).getSize();
        nSize = Double.valueOf(szSize);
        // Strict comparisons keep the earliest of equal sizes. Example ascending ["300", "20",
        // "20"]: position 1 is taken and position 2 comes out on the next call.
        if (bSortSizeFromMin) {
            for (int i = 0; i < arrItems.size(); i++) {
                if (Double.valueOf(arrItems.get(i).getSize()) < nSize) {
                    szSize = arrItems.get(i).getSize();
                    nSize = Double.valueOf(szSize);
                    nPos = i;
                }
            }
        } else {
            for (int i = 0; i < arrItems.size(); i++) {
                if (Double.valueOf(arrItems.get(i).getSize()) > nSize) {
                    szSize = arrItems.get(i).getSize();
                    nSize = Double.valueOf(szSize);
                    nPos = i;
                }
            }
        }
        ret = arrItems.get(nPos);
        arrItems.remove(nPos);
        return ret;
    }

    // Folders come first; files are then grouped by the extension of the first remaining file.
    DrwsFileInfo ExtractType(List<DrwsFileInfo> arrItems) {
        DrwsFileInfo ret = null;
        String szExtName = "";
        boolean bIsFolderFound = false;
        for (int i = 0; i < arrItems.size(); i++) {
            if (arrItems.get(i).getType().contains(DrwsFileInfo.TYPE_FOLDER)) {
                ret = arrItems.get(i);
                arrItems.remove(i);
                bIsFolderFound = true;
                break;
            }
        }
        if (bIsFolderFound) {
            return ret;
        }
        // A new extension is taken from the first remaining file only when the field is empty, so
        // calls in a row drain one extension before starting another.
        if (mExtFileName.equals("")) {
            mExtFileName = arrItems.get(0).getName();
            mExtFileName = CommonFun.getExtName(mExtFileName);
            mExtFileName = mExtFileName.toLowerCase();
        }

        // Extensions are compared in lower case, so "MP3" and "mp3" form one group.
        for (int i = 0; i < arrItems.size(); i++) {
            String strFileName = arrItems.get(i).getName();
            szExtName = CommonFun.getExtName(strFileName);
            szExtName = szExtName.toLowerCase();
            if (szExtName.equals(mExtFileName)) {
                ret = arrItems.get(i);
                arrItems.remove(i);
                break;
            }
        }
        // No match returns null and clears the field, and callers skip null. Example: [a.mp3,
        // b.txt, c.MP3] gives a.mp3, c.MP3, then null, then b.txt.
        if (ret == null) {
            mExtFileName = "";
        }
        return ret;
    }

    /**
     * Dates are parsed as whole numbers (getFileList stores seconds). Strict comparison keeps the
     * earliest of equal dates. An empty list or a date that is not a number throws.
     */
    private static DrwsFileInfo ExtractDate(List<DrwsFileInfo> arrItems) {
        DrwsFileInfo ret = null;
        int nDate = Integer.valueOf(arrItems.get(0).getDate());
        int nPos = 0;
        if (bSortDateFromMin) {
            for (int i = 0; i < arrItems.size(); i++) {
                if (Integer.valueOf(arrItems.get(i).getDate()) < nDate) {
                    nDate = Integer.valueOf(arrItems.get(i).getDate());
                    nPos = i;
                }
            }
        } else {
            for (int i = 0; i < arrItems.size(); i++) {
                if (Integer.valueOf(arrItems.get(i).getDate()) > nDate) {
                    nDate = Integer.valueOf(arrItems.get(i).getDate());
                    nPos = i;
                }
            }
        }
        ret = arrItems.get(nPos);
        arrItems.remove(nPos);
        return ret;
    }

    /**
     * Shows the sort dialog anchored at the bottom. Each button starts a worker that sorts by
     * repeatedly removing the next item into a new list, replaces mFileInfos, refreshes the
     * adapter and then calls showSortList.
     */
    @Override
    void doSort() {
        initLang();
        View convertView = showDlg("", "", R.layout.sort_dlg, true, true);
        Button btnByName = (Button) convertView.findViewById(R.id.btnByName);
        Button btnBySize = (Button) convertView.findViewById(R.id.btnBySize);
        Button btnByType = (Button) convertView.findViewById(R.id.btnByType);
        Button btnByDate = (Button) convertView.findViewById(R.id.btnByDate);
        btnByName.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap while a sort thread is running is ignored; the worker sets the flag and
                // clears it after showSortList.
                if(mSorting){
                    return;
                }
                mProgHandler.sendEmptyMessage(ID_PROGRESS_SORT);
                Log.i("tag", "doSort by Name");
                closeDlg();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mSorting = true;
                        // The copy is drained by the Extract* calls, so the list still bound to
                        // the adapter is not changed until the finished order replaces it.
                        List<DrwsFileInfo> arrCopy = new ArrayList<DrwsFileInfo>();
                        for (DrwsFileInfo item : mFileInfos) {
                            arrCopy.add(item);
                        }
                        List<DrwsFileInfo> arrData = new ArrayList<DrwsFileInfo>();
                        while (arrCopy.size() > 0) {
                            DrwsFileInfo drwsfile = ExtractName(arrCopy);
                            if (drwsfile != null)
                                arrData.add(drwsfile);
                        }
                        arrCopy.clear();
                        mFileInfos = arrData;
                        sendMsg(ID_UPDATE_ADAPTER);
                        // The flip comes after the sort, so this sort used the old direction and
                        // the next tap reverses it.
                        if (bSortNameFromMin) {
                            bSortNameFromMin = false;
                        } else {
                            bSortNameFromMin = true;
                        }
                        // showSortList clears edit mode and, in search mode, filters again from
                        // the snapshot before sending ID_UPDATE_LIST.
                        showSortList();
                        mSorting = false;
                        mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
                    }
                });
                t.start();
            }
        });

        btnBySize.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mSorting){
                    return;
                }
                mProgHandler.sendEmptyMessage(ID_PROGRESS_SORT);
                Log.i("tag", "doSort by Size");
                closeDlg();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mSorting = true;
                        List<DrwsFileInfo> arrCopy = new ArrayList<DrwsFileInfo>();
                        for (DrwsFileInfo item : mFileInfos) {
                            arrCopy.add(item);
                        }
                        List<DrwsFileInfo> arrData = new ArrayList<DrwsFileInfo>();
                        while (arrCopy.size() > 0) {
                            DrwsFileInfo item = ExtractSize(arrCopy);
                            if (item != null)
                                arrData.add(item);
                        }
                        arrCopy.clear();
                        mFileInfos = arrData;
                        sendMsg(ID_UPDATE_ADAPTER);
                        if (bSortSizeFromMin) {
                            bSortSizeFromMin = false;
                        } else {
                            bSortSizeFromMin = true;
                        }
                        showSortList();
                        mSorting = false;
                        mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
                    }
                });
                t.start();
            }
        });
        btnByType.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mSorting){
                    return;
                }
                mProgHandler.sendEmptyMessage(ID_PROGRESS_SORT);
                Log.i("tag", "doSort by Type");
                closeDlg();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mSorting = true;
                        List<DrwsFileInfo> arrCopy = new ArrayList<DrwsFileInfo>();
                        for (DrwsFileInfo item : mFileInfos) {
                            arrCopy.add(item);
                        }
                        List<DrwsFileInfo> arrData = new ArrayList<DrwsFileInfo>();
                        while (arrCopy.size() > 0) {
                            DrwsFileInfo item = ExtractType(arrCopy);
                            if (item != null)
                                arrData.add(item);
                        }
                        arrCopy.clear();
                        mFileInfos = arrData;
                        // Sorting by type has no direction flag, so repeated taps give the same
                        // grouping.
                        sendMsg(ID_UPDATE_ADAPTER);
                        showSortList();
                        mSorting = false;
                        mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
                    }
                });
                t.start();
            }
        });
        btnByDate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mSorting){
                    return;
                }
                mProgHandler.sendEmptyMessage(ID_PROGRESS_SORT);
                Log.i("tag", "doSort by Date");
                closeDlg();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mSorting=true;
                        List<DrwsFileInfo> arrCopy = new ArrayList<DrwsFileInfo>();
                        for (DrwsFileInfo item : mFileInfos) {
                            arrCopy.add(item);
                        }
                        List<DrwsFileInfo> arrData = new ArrayList<DrwsFileInfo>();
                        while (arrCopy.size() > 0) {
                            DrwsFileInfo item = ExtractDate(arrCopy);
                            if (item != null)
                                arrData.add(item);
                        }
                        arrCopy.clear();
                        mFileInfos = arrData;
                        sendMsg(ID_UPDATE_ADAPTER);
                        if (bSortDateFromMin) {
                            bSortDateFromMin = false;
                        } else {
                            bSortDateFromMin = true;
                        }
                        showSortList();
                        mSorting=false;
                        mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
                    }
                });
                t.start();
            }
        });
    }

    /**
     * Does nothing in this class; the copy button reaches it through onClick.
     */
    @Override
    void doCopy() {
    }

    /**
     * Does nothing in this class.
     */
    @Override
    void doPaste() {
    }

    /**
     * Asks for confirmation using the edit layout with its name field hidden. OK deletes every
     * checked row on a worker thread; Cancel only clears the selection and lists again.
     */
    @Override
    void doDelete() {
        initLang();
        View convertView = showDlg("Warning",
                getResources().getString(R.string.DoDeleteFile), R.layout.edit_dlg, true, false);
        EditText editFileName = (EditText) convertView
                .findViewById(R.id.editName);
        editFileName.setVisibility(View.GONE);
        Button btnOK = (Button) convertView.findViewById(R.id.btnOK);
        Button btnCancel = (Button) convertView.findViewById(R.id.btnCancel);
        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each delete request gets the parent path with its trailing "%2F" and the
                        // file name percent-encoded, with spaces as %20 to match how paths are
                        // built elsewhere.
                        if (mArrSelIndex != null) {
                            ParamForDelFile paramDelete = new ParamForDelFile();
                            DrwsProtocol drws = FM.getInstance().getDrws();
                            // The dialog is closed and the progress dialog requested from the
                            // worker before the first request.
                            closeDlg();
                            mProgHandler.sendEmptyMessage(ID_PROGRESS_DELETE);
                            List<DrwsFileInfo> arrRemoved = new ArrayList<DrwsFileInfo>();
                            for (int iIndex : mArrSelIndex) {
                                ArrayList<String> filename = new ArrayList<String>();
                                String tmpName = mFileInfos.get(iIndex).getName();
                                String strDeleteName = "";
                                try {
                                    strDeleteName = URLEncoder.encode(tmpName,
                                            "UTF-8");
                                    strDeleteName = strDeleteName.replace("+","%20");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                filename.add(strDeleteName);
                                String szPath = mFileInfos.get(iIndex).getPath();
                                String szTemp = null;
                                String strPath_delete = "";
                                // URLEncoder turns parentheses in the name into %28 and %29, so
                                // the path gets the same treatment before the name is searched for
                                // in it.
                                if(szPath.indexOf("(")>0){
                                    szPath = szPath.replace("(", "%28");
                                }
                                if(szPath.indexOf(")")>0){
                                    szPath = szPath.replace(")", "%29");
                                }
                                strPath_delete = szPath;
                                // The encoded name is cut out after the last "%2F" that is
                                // followed by it. Example: path "%2Fvol%2Fdir%2Fa%20b.txt" with
                                // name "a b.txt" leaves "%2Fvol%2Fdir%2F".
                                int DeletionPoint = strPath_delete.lastIndexOf("%2F" + strDeleteName);
                                StringBuffer now= new StringBuffer(strPath_delete);
                                szTemp = now.delete(DeletionPoint+3,DeletionPoint+3+strDeleteName.length()).toString();
                                paramDelete.volid = mFileInfos.get(iIndex)
                                        .getVolid();
                                paramDelete.path = szTemp;
                                paramDelete.arrFileName = filename;
                                try {
                                    drws.delFile(paramDelete, new IDrwsListener() {
                                        @Override
                                        public void progress(int api, int progs) {
                                            Log.i("tag", "delFile.id=" + api
                                                    + ",progs=" + progs);
                                        }

                                        @Override
                                        public void taskCompleted(long key,
                                                                  String remotePath, String localPath) {
                                            Log.i("tag", "delFile taskCompleted:id="
                                                    + key + ",remotePath="
                                                    + remotePath + ",localPath="
                                                    + localPath);
                                        }

                                        // A delete error closes the progress dialog and shows the
                                        // error box; the loop still goes on with the remaining
                                        // rows.
                                        @Override
                                        public void error(int iError, String szError) {
                                            mProgHandler
                                                    .sendEmptyMessage(ID_PROGRESS_CLOSE);
                                            alertMsgOnClickOK(FlowPage.this, iError);
                                        }
                                    });
                                } catch (Exception e) {
                                    mProgHandler
                                            .sendEmptyMessage(ID_PROGRESS_CLOSE);
                                    ErrMsgCtrl.getInstance(mThis).outputMsg(
                                            FlowPage.this,
                                            0,
                                            getResources().getString(
                                                    R.string.error),
                                            "Exception delFile", true, true, null);
                                }
                                // On music pages the deleted track is also taken out of the
                                // service's play queue.
                                if (mThis instanceof MusicPage) {
                                    List<DrwsFileInfo> queue = mMusicService
                                            .getMusicPlayQueue();
                                    if (queue != null) {
                                        DrwsFileInfo item = mFileInfos.get(iIndex);
                                        if (item != null) {
                                            queue.remove(item);
                                        }
                                    }
                                }
                                // Only in search mode are deleted rows removed locally, and only
                                // after the loop, so the stored indices stay valid while the loop
                                // runs.
                                if (mbSearchMode) {
                                    arrRemoved.add(mFileInfos.get(iIndex));
                                }
                            }
                            mFileInfos.removeAll(arrRemoved);
                        }
                        // Back on the UI thread: search mode shows the trimmed local list,
                        // otherwise showList fetches the folder again. Edit mode and the selection
                        // are cleared in both cases.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
                                mLastSelCnt = 0;
                                mbEditMode = false;
                                mDefaultAdapter.setEditMode(mbEditMode);
                                if (mbSearchMode) {
                                    sendMsg(ID_UPDATE_LIST);
                                } else {
                                    showList(false);
                                }
                                mToolbarEdit.setVisibility(View.GONE);
                                resetSelCnt();
                            }
                        });
                    }
                });
                t.start();
            }
        });
        // Cancel deletes nothing but still leaves edit mode and lists again.
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDlg();
                mLastSelCnt = 0;
                mbEditMode = false;
                mDefaultAdapter.setEditMode(mbEditMode);
                showList(false);
                mToolbarEdit.setVisibility(View.GONE);
                resetSelCnt();
            }
        });
    }

    /**
     * Does nothing in this class.
     */
    @Override
    void doMove() {
    }

    /**
     * Does nothing in this class.
     */
    @Override
    void doCreateFolder() {
    }

    /**
     * Renames the row at pos. The parent path is worked out once, when the dialog opens, by
     * cutting the last encoded copy of the current name out of the entry's path.
     */
    @Override
    void doRename(final int pos) {
        initLang();
        View convertView = showDlg(getResources().getString(R.string.rename),
                "", R.layout.edit_dlg, false, false);
        final EditText editFileName = (EditText) convertView
                .findViewById(R.id.editName);
        Button btnOK = (Button) convertView.findViewById(R.id.btnOK);
        Button btnCancel = (Button) convertView.findViewById(R.id.btnCancel);

        final DrwsFileInfo entry = mFileInfos.get(pos);
        final String strVolId = entry.getVolid();
        final String strSrcName = entry.getName();
        String szTemp = entry.getPath();
        String strSrcFullNameURLEncoder = "";
        try {
            strSrcFullNameURLEncoder = URLEncoder.encode(strSrcName, "UTF-8");
            strSrcFullNameURLEncoder = strSrcFullNameURLEncoder.replace("+","%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Example: path "%2Fvol%2Fold%20name.txt" with name "old name.txt" gives "%2Fvol%2F". If
        // the encoded name does not occur, the whole path is used.
        int nNamePos = szTemp.lastIndexOf(strSrcFullNameURLEncoder);
        final String strPath = nNamePos >= 0 ? szTemp.substring(0, nNamePos)
                + szTemp.substring(nNamePos + strSrcFullNameURLEncoder.length()) : szTemp;
        Log.i("tag", "doRename: Src filename = " + strSrcName);
        editFileName.setText(strSrcName);
        editFileName.selectAll();
        btnOK.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The request runs on a worker thread, so the network call stays off the UI
                // thread.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String strDstName = editFileName.getText().toString();
                        Log.i("tag", "doRename: Dst filename = " + strDstName);
                        // An empty name returns without a message and leaves the dialog open.
                        if (strDstName.equals("")) {
                            return;
                        }
                        // Names containing a character that isSpecialChar rejects get an error box
                        // on the UI thread, and no request is sent.
                        if (isSpecialChar(strDstName)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initLang();
                                    ErrMsgCtrl.getInstance(mThis).outputMsg(
                                            FlowPage.this,
                                            0,
                                            getResources().getString(
                                                    R.string.error),
                                            getResources().getString(
                                                    R.string.specialChar),
                                            true, true, null);
                                }
                            });
                            return;
                        }
                        // Both names are percent-encoded with spaces as %20, in the same form as
                        // the path.
                        ParamForRenameFile param = new ParamForRenameFile();
                        String strSrcName_URLEncoder = "";
                        String strDstName_URLEncoder = "";
                        try {
                            strSrcName_URLEncoder = URLEncoder.encode(
                                    strSrcName, "UTF-8");
                            strSrcName_URLEncoder = strSrcName_URLEncoder.replace("+","%20");
                            strDstName_URLEncoder = URLEncoder.encode(
                                    strDstName, "UTF-8");
                            strDstName_URLEncoder = strDstName_URLEncoder.replace("+","%20");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                        param.volid = strVolId;
                        param.path = strPath;
                        param.fileName = strSrcName_URLEncoder;
                        param.dstFileName = strDstName_URLEncoder;
                        // A failure arrives either through the error callback or as an exception;
                        // both show an error box on the UI thread, and the steps below run in
                        // either case.
                        try {
                            mDrws.renameFile(param, new IDrwsListener() {
                                @Override
                                public void progress(int api, int progs) {
                                    Log.i("tag", "renameFile.id=" + api
                                            + ",progs=" + progs);
                                }

                                @Override
                                public void taskCompleted(long key,
                                                          String remotePath, String localPath) {
                                    Log.i("tag", "renameFile taskCompleted:id="
                                            + key + ",remotePath=" + remotePath
                                            + ",localPath=" + localPath);
                                }

                                @Override
                                public void error(final int iError,
                                                  final String szError) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            ErrMsgCtrl.getInstance(mThis).outputMsg(
                                                    FlowPage.this,
                                                    iError,
                                                    getResources().getString(
                                                            R.string.error),
                                                    szError, true, true, null);
                                        }
                                    });
                                }
                            });
                        } catch (final Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ErrMsgCtrl
                                            .getInstance(mThis)
                                            .outputMsg(
                                                    FlowPage.this,
                                                    0,
                                                    getResources().getString(
                                                            R.string.error),
                                                    "Exception renameFile",
                                                    true, true, null);
                                }
                            });
                        }
                        // After the request, the adapter data is refreshed, the keyboard and
                        // dialog are closed, and then edit mode is cleared and the folder listed
                        // again.
                        sendMsg(ID_UPDATE_ADAPTER);
                        closeSWKeybord(editFileName);
                        closeDlg();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLastSelCnt = 0;
                                mbEditMode = false;
                                mDefaultAdapter.setEditMode(mbEditMode);
                                showList(false);
                                mToolbarEdit.setVisibility(View.GONE);
                                resetSelCnt();
                            }
                        });
                    }
                });
                t.start();
            }
        });
        // Cancel hides the keyboard before closing the dialog, then leaves edit mode and lists
        // again.
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSWKeybord(editFileName);
                closeDlg();
                mLastSelCnt = 0;
                mbEditMode = false;
                mDefaultAdapter.setEditMode(mbEditMode);
                showList(false);
                mToolbarEdit.setVisibility(View.GONE);
                resetSelCnt();
            }
        });
    }

    /**
     * True if the name contains any of " / \ : * ? > < |. Such names are refused as rename
     * targets. Example: "a:b" is refused, "a-b" is accepted.
     */
    public boolean isSpecialChar(String strSrc) {
        if (strSrc.indexOf("\"") >= 0)
            return true;
        if (strSrc.indexOf("/") >= 0)
            return true;
        if (strSrc.indexOf("\\") >= 0)
            return true;
        if (strSrc.indexOf(":") >= 0)
            return true;
        if (strSrc.indexOf("*") >= 0)
            return true;
        if (strSrc.indexOf("?") >= 0)
            return true;
        if (strSrc.indexOf(">") >= 0)
            return true;
        if (strSrc.indexOf("<") >= 0)
            return true;
        if (strSrc.indexOf("|") >= 0)
            return true;
        return false;
    }

    /**
     * Shows the loading dialog, then lists again: roots through listRoot on a worker thread at
     * root level, otherwise showList(false). Edit mode is cleared at the end.
     */
    @Override
    void doRefresh() {
        mProgHandler.sendEmptyMessage(ID_PROGRESS_LOAD);
        if (mIsRoot) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    List<DrwsRootInfo> infos = mDrws.listRoot();
                    FM.getInstance().setRootInfos(infos);
                    mRootInfos = infos;
                    mIsVolidMode = false;
                    mPathArray.clear();
                    sendMsg(ID_UPDATE_ROOT);
                }
            });
            t.start();
        } else {
            showList(false);
            // showList runs on its own thread, so this copy into the service's playlist queue uses
            // mFileInfos as it is before the new fetch finishes.
            if (this instanceof MusicPage) {
                if (mMusicService != null) {
                    List<DrwsFileInfo> headingList = mMusicService
                            .getPlayListMusicQueue();
                    headingList.clear();
                    for (DrwsFileInfo item : mFileInfos) {
                        headingList.add(item);
                    }
                }
            }
        }
        resetEditMode();
    }

    /**
     * Only sets the upload flag in this class.
     */
    @Override
    void doUpload() {
        mIsUploadMode = true;
    }

    /** The MIME type that a document's file extension gives, or text/* when it gives none. */
    String documentMimeType(String fileName) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        return mime != null ? mime : "text/*";
    }

    /**
     * Chooses a handler from substrings of data_type. Documents are downloaded and passed to a
     * viewer, videos and audio are streamed by URL to another app, and images open SliderPage at
     * the tapped photo. Other types do nothing.
     */
    @Override
    void doOpenFile(final String strRemotePath, final String data_type) {
        Log.i("tag", "data_type=" + data_type);
        // The document branch depends on mTmpFileName, which makeUrl sets, so makeUrl must run for
        // the entry before this call.
        if (data_type.contains("doc") || data_type.contains("word")
                || data_type.contains("excel") || data_type.contains("txt")
                || data_type.contains("ppt") || data_type.contains("pdf")) {
            // The loading dialog is requested only if none exists yet.
            if (mProgDlg == null)
                mProgHandler.sendEmptyMessage(ID_PROGRESS_LOAD);
            // Set before the worker starts, so list updates during the download leave the dialog
            // open.
            mOpenTxt = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(strRemotePath);
                        InputStream is = url.openStream();
                        // The download replaces any earlier copy with the same name in the working
                        // folder.
                        mFileForOpenin = new File(FM.getInstance()
                                .getWorkingFolder(), mTmpFileName);
                        OutputStream os = new FileOutputStream(mFileForOpenin);
                        byte[] b = new byte[1024];
                        int length;
                        boolean bCancelProg = false;
                        // Copies in 1 KB chunks until read returns zero or less.
                        while ((length = is.read(b)) > 0) {
                            os.write(b, 0, length);
                            // Dismissing the progress dialog during the copy stops it, and then no
                            // viewer is started.
                            if (mProgDlg != null) {
                                if (!mProgDlg.isShowing()) {
                                    bCancelProg = true;
                                    break;
                                }
                            }
                        }
                        os.close();
                        is.close();
                        if (!bCancelProg) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW);
                                        Uri uriFile = null;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            uriFile = FileProvider.getUriForFile(FlowPage.this, "com.drarano.srd1.app.shareport.fileprovider", mFileForOpenin);
                                        } else {
                                            uriFile = Uri.fromFile(mFileForOpenin);
                                        }
                                        // The MIME type is chosen from the file name. Anything
                                        // without "pdf" goes by its extension, else as text.
                                        if (mTmpFileName.contains("pdf")) {
                                            intent.setDataAndType(uriFile, "application/pdf");
                                        } else {
                                            intent.setDataAndType(uriFile, documentMimeType(mTmpFileName));
                                        }
                                        // The viewer is started for a result, so onActivityResult
                                        // can delete the copy after a cancel. onRestart checks
                                        // FM.getIsOpenFile() and, when it is true, clears it
                                        // instead of reconnecting.
                                        startActivityForResult(intent, ID_OPEN_FILE);
                                        FM.setIsOpenFile(true);
                                    } catch (Exception e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                initLang();
                                                String szMsg = mContext.getResources().getString(R.string.openfilefail);
                                                ErrMsgCtrl.getInstance(mThis).outputMsg(FlowPage.this, 0,
                                                        getResources().getString(R.string.error), szMsg, true, true, null);
                                            }
                                        });
                                    }
                                    mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
                                }
                            });
                        }
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initLang();
                                String szMsg = mContext.getResources().getString(R.string.openfilefail);
                                mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
                                ErrMsgCtrl.getInstance(mThis).outputMsg(FlowPage.this, 0,
                                        getResources().getString(R.string.error), szMsg, true, true, null);
                            }
                        });
                        e.printStackTrace();
                    } finally {
                        // Cleared however the worker ends, so later list updates close the
                        // progress dialog again.
                        mOpenTxt = false;
                    }
                }
            });
            t.start();
        } else if (data_type.contains("mov")) {
            if (FM.getLinkState() == FM.MODE_LOCAL) {
                Intent vintent = new Intent(Intent.ACTION_VIEW);
                vintent.setDataAndType(Uri.parse(strRemotePath), "video/*");
                stopPlayMusic();
                startActivity(vintent);
                FM.setIsOpenFile(true);
            } else {
                initLang();
                View convertView = showDlg("Warning",
                        getResources().getString(R.string.video_quality), R.layout.edit_dlg, true, false);
                EditText editFileName = (EditText) convertView
                        .findViewById(R.id.editName);
                editFileName.setVisibility(View.GONE);
                Button btnOK = (Button) convertView.findViewById(R.id.btnOK);
                btnOK.setText(getResources().getString(R.string.play_video));
                Button btnCancel = (Button) convertView.findViewById(R.id.btnCancel);
                btnOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeDlg();
                        // The viewer is started from a worker thread after the confirmation.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Intent vintent = new Intent(Intent.ACTION_VIEW);
                                vintent.setDataAndType(
                                        Uri.parse(strRemotePath), "video/*");
                                stopPlayMusic();
                                startActivity(vintent);
                                FM.setIsOpenFile(true);
                            }
                        });
                        t.start();
                    }
                });
                btnCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeDlg();
                    }
                });
            }
        } else if (data_type.contains("mp3")) {
            // Audio is handed to an outside player by URL after this app's own music stops.
            Intent vintent = new Intent(Intent.ACTION_VIEW);
            vintent.setDataAndType(Uri.parse(strRemotePath), "audio/*");
            stopPlayMusic();
            startActivity(vintent);
            FM.setIsOpenFile(true);
        } else if (data_type.contains("img") || data_type.equals("photo")) {
            // iIndex is the position of the tapped photo in the list of images only. If nothing
            // matches, it ends equal to that list's size.
            int iIndex = 0;
            List<DrwsFileInfo> arrData = getPhotoList(mFileInfos);
            // With the new API the URL carries "path" and "filename" query parameters. They are
            // joined with "/" and percent-encoded with spaces as %20, so they can be compared with
            // the encoded item paths.
            if (mDrws.isNewDrwsAPI()) {

                List<NameValuePair> params = null;
                try {
                    URI uri = new URI(strRemotePath);
                    params = URLEncodedUtils.parse(uri, "utf-8");
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                String szPath = "";
                String szFileName = "";
                if (params != null) {
                    for (NameValuePair p : params) {
                        if (p.getName().equals("path")) {
                            szPath = p.getValue();
                        } else if (p.getName().equals("filename")) {
                            szFileName = p.getValue();
                        }
                    }
                    String l = szPath + "/" + szFileName;
                    try {
                        l = URLEncoder.encode(l, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    l = l.replace("+","%20");
                    for (DrwsFileInfo item : arrData) {
                        if (l.contains(item.getPath())) {
                            break;
                        }
                        iIndex++;
                    }
                }
            } else {
                // With the old API the item path is looked for directly inside the URL.
                for (DrwsFileInfo item : arrData) {
                    if (strRemotePath.contains(item.getPath())) {
                        break;
                    }
                    iIndex++;
                }
            }
            // The photo list is handed over through FM.getInstance().setFileInfos and the start
            // position through the CURRENT_SEL extra.
            FM.getInstance().setFileInfos(arrData);
            Intent nextIntent = new Intent(this, SliderPage.class);
            nextIntent.putExtra("CURRENT_SEL", iIndex);
            startActivityForResult(nextIntent, ID_OPEN_FILE);
            FM.setIsOpenFile(true);
        }
    }

    @Override
    void doSliderShow(List<DrwsFileInfo> mFileInfos) {
    }

    /**
     * Dispatches toolbar clicks. Rename always uses the first checked row.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgNewFolder:
                doCreateFolder();
                break;
            case R.id.imgRename:
                doRename(mArrSelIndex.get(0));
                break;
            case R.id.imgRefresh:
                doRefresh();
                break;
            case R.id.imgSort:
                doSort();
                break;
            case R.id.imgDelete:
                doDelete();
                break;
            case R.id.imgCopy:
                doCopy();
                break;
            case R.id.imgMove:
                doMove();
                break;
            case R.id.imgSlide:
                doSliderShow(mFileInfos);
                break;
            case R.id.imgUpload:
                doUpload();
                break;
            // Edit mode cannot be entered on an empty list, except on PlayListPage.
            case R.id.imgEdit:
                if (!(this instanceof PlayListPage)) {
                    if (mFileInfos == null || mFileInfos.isEmpty()) {
                        break;
                    }
                }
                setModeChange();
                break;
            // Home clears edit state and leaves through the base back handling, skipping this
            // class's path-stack steps.
            case R.id.imgHome:
                closeSWKeybord(mAutoComplete);
                mbEditMode = false;
                mDefaultAdapter.setEditMode(mbEditMode);
                mToolbarEdit.setVisibility(View.GONE);
                mToolbarRs.setVisibility(View.GONE);
                resetSelCnt();
                FM.setDoNotReConnect(true);
                super.onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Builds one adapter per view, all starting on the same mFileInfos reference. An existing
     * upload adapter is kept. The search watcher is attached here, and the API generation of the
     * server is read once into mIsNewAPI.
     */
    @Override
    protected void init() {
        mIsRoot = true;
        mIsBack = false;
        mDrws = FM.getInstance().getDrws();
        mRootAdapter = new RootAdapter(getApplicationContext(), mRootInfos);
        mDefaultAdapter = new DefaultAdapter(getApplicationContext(),
                mFileInfos);
        mLocalAdapter = new LocalAdapter(getApplicationContext(), mFileInfos);
        mDestAdapter = new DestAdapter(getApplicationContext(), mFileInfos);
        mPlayListAdapter = new PlayListAdapter(getApplicationContext(), this);
        mPlayListContentAdapter = new PlayListContentAdapter(getApplicationContext(), mFileInfos);
        if (mUploadContentAdapter == null) {
            mUploadContentAdapter = new UploadContentAdapter(
                    getApplicationContext(), mFileInfos);
        }
        // Only the default and playlist-content adapters report checkbox and favorite events back
        // to this page.
        mDefaultAdapter.regAdapterNotify(this);
        mPlayListContentAdapter.regAdapterNotify(this);
        mParam = new ParamForListFile();
        mParamCategory = new ParamForListGategory();
        mSearchAdapter = new SearchAdapter();
        mAutoComplete.addTextChangedListener(mSearchAdapter);

        mIsNewAPI = mDrws.isNewDrwsAPI();
    }

    /**
     * Hides every edit button and the status text. onCheckBoxChange calls it first and then shows
     * only what applies.
     */
    protected void resetEditBtn() {
        mBtnAdd.setVisibility(Button.GONE);
        mBtnDel.setVisibility(Button.GONE);
        mBtnMove.setVisibility(Button.GONE);
        mBtnRename.setVisibility(Button.GONE);
        mBtnCopy.setVisibility(Button.GONE);
        mTxtStatus.setVisibility(View.GONE);
    }

    protected void resetSelCnt() {
        mArrSelIndex.clear();
        mLastSelCnt = 0;
    }

    /**
     * The adapter reports the total number of checked rows. A rise adds pos, a fall removes it.
     * Example: the count going from 2 to 3 adds pos; from 3 to 2 removes it.
     */
    @Override
    public void onCheckBoxChange(int pos, String hashKey, String path,
                                 boolean bSel, int nSelCount) {
        Log.i("tag", "onCheckBoxChange count=" + nSelCount);
        resetEditBtn();
        // Boxing as Integer makes remove() take the value out; with a plain int it would remove by
        // index.
        Integer iIndex = new Integer(pos);
        if (nSelCount > mLastSelCnt) {
            mArrSelIndex.add(iIndex);
        } else {
            mArrSelIndex.remove(iIndex);
        }
        mLastSelCnt = nSelCount;
        // With nothing checked the main toolbar returns; with any check the edit toolbar replaces
        // it.
        if (nSelCount < 1) {
            mToolbarEdit.setVisibility(View.GONE);
            mToolbarRs.setVisibility(View.VISIBLE);
        } else {
            mToolbarRs.setVisibility(View.GONE);
            mToolbarEdit.setVisibility(View.VISIBLE);
            mBtnAdd.setVisibility(Button.GONE);
            // One checked row shows delete, rename through showRename and move through
            // showBtnMove. Favorites then hide move, copy and rename; categories hide move and
            // copy; folders show copy.
            if (nSelCount == 1) {
                mBtnDel.setVisibility(Button.VISIBLE);
                if (showRename()) {
                    mBtnRename.setVisibility(Button.VISIBLE);
                } else {
                    mBtnRename.setVisibility(Button.GONE);
                }
                if (showBtnMove()) {
                    mBtnMove.setVisibility(Button.VISIBLE);
                } else {
                    mBtnMove.setVisibility(Button.GONE);
                }
                if (getFilterType() == "favorite") {
                    mBtnMove.setVisibility(Button.GONE);
                    mBtnCopy.setVisibility(Button.GONE);
                    mBtnRename.setVisibility(Button.GONE);
                } else {
                    if (getFilterType() == "document"
                            || getFilterType() == "movie"
                            || getFilterType() == "music"
                            || getFilterType() == "photo") {
                        mBtnMove.setVisibility(Button.GONE);
                        mBtnCopy.setVisibility(Button.GONE);
                    } else {
                        mBtnCopy.setVisibility(Button.VISIBLE);
                    }
                }
            } else {
                // Several checked rows show delete, and copy in folder view. Rename and move stay
                // hidden because resetEditBtn hid them.
                mBtnDel.setVisibility(Button.VISIBLE);
                if (getFilterType() == "favorite") {
                } else {
                    if (getFilterType() == "document"
                            || getFilterType() == "movie"
                            || getFilterType() == "music"
                            || getFilterType() == "photo") {
                        mBtnMove.setVisibility(Button.GONE);
                        mBtnCopy.setVisibility(Button.GONE);
                        mBtnRename.setVisibility(android.view.View.GONE);
                    } else {
                        mBtnCopy.setVisibility(Button.VISIBLE);
                    }
                }
            }
            // Without the new API, move and copy are hidden however many rows are checked.
            if (!mIsNewAPI) {
                mBtnMove.setVisibility(Button.GONE);
                mBtnCopy.setVisibility(Button.GONE);
            }
        }
    }

    /**
     * Old-API root choice: the URL-decoded volume name becomes the list path, the current volume
     * name and the title.
     */
    private void setRootInfo(DrwsRootInfo entry) {
        mParam.volid = entry.getVolid();
        try {
            mParam.path = java.net.URLDecoder.decode(entry.getVolname(),
                    "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mVolname = mParam.path;
        setCurrentVolumId(mParam.volid);
        setCurrentVolumName(mParam.path);
        mLastFolder = mVolname;
    }

    /**
     * New-API root choice: the still-encoded node name becomes the list path, its decoded form
     * becomes the title, and the volume name is stored separately.
     */
    private void setNewRootInfo(String volname, String volid, String nodeName) {
        mParam.volid = volid;
        mParam.path = nodeName;
        mVolname = volname;
        try {
            mLastFolder = java.net.URLDecoder.decode(nodeName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        setCurrentVolumId(mParam.volid);
        setCurrentVolumName(mVolname);
    }

    /**
     * True if any root lists a node name equal to its own volid.
     */
    boolean checkIsSinglePartition(List<DrwsRootInfo> info) {
        boolean bRet = false;
        for (DrwsRootInfo item : info) {
            List<String> nodeName = item.getNodeName();
            String volid = item.getVolid();
            for (String item2 : nodeName) {
                if (item2.equals(volid)) {
                    bRet = true;
                    break;
                }
            }
        }
        return bRet;
    }

    /**
     * Also stores the entry name in mTmpFileName, which doOpenFile uses as the local file name and
     * to choose the MIME type.
     */
    protected String makeUrl(DrwsFileInfo entry) {
        mTmpFileName = entry.getName();
        return FM.getInstance().makeUrl(entry);
    }

    /**
     * Returns null in this class.
     */
    protected List<DrwsFilePath> getUploadPath() {
        return null;
    }

    /**
     * Handles a tap. At root level it walks the new-API levels (volume name, volume id, node),
     * skipping any level with a single entry, or opens the root directly on the old API. At file
     * level it opens files or descends into a folder.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        List<DrwsRootInfo> info = FM.getInstance().getRootInfos();
        // The tapped position is recorded even when the tap is then ignored below.
        FM.setMusicCurClick(pos);
        if (info == null || info.size() == 0) {
            return;
        }
        // The click that follows a long press is swallowed once, so a long press only toggles edit
        // mode.
        if (mLongClick) {
            mLongClick = false;
            return;
        }
        if (mbEditMode) {
            return;
        }
        mIsBack = false;
        boolean bOpenFile = false;
        if (mIsRoot) {
            if (mIsNewAPI) {
                if (mIsVolidMode) {
                    mIsRoot = true;
                    // At node level the tapped node name is encoded with spaces as %20 and listed.
                    if(mIsNodeMode){
                        String volname = mNewNodes.get(pos);
                        String volname_UTF8 = "";
                        try {
                            volname_UTF8 = URLEncoder.encode(volname, "utf-8");
                            volname_UTF8 = volname_UTF8.replace("+","%20");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        setNewRootInfo(mVolnameSelected, mVolIdSelected,volname_UTF8);
                        showList(false);
                    }else{
                        // At volume-id level the node names of the matching root are collected. A
                        // single node named like the volume id opens at once and its path is
                        // pushed; otherwise the node list is shown.
                        mVolIdSelected = mNewVolids.get(pos);
                        mNewNodes = new ArrayList<String>();
                        for (DrwsRootInfo drwsRootInfo : info) {
                            if (drwsRootInfo.getVolname().equals(mVolnameSelected) && drwsRootInfo.getVolid().equals(mVolIdSelected)) {
                                for (String nodeName : drwsRootInfo.getNodeName()) {
                                    mNewNodes.add(nodeName);
                                }
                                FM.setNodeNameForNewAPI(mNewNodes);
                                if (mNewNodes.size() == 1) {
                                    String nodeName = mNewNodes.get(0);
                                    if (mVolIdSelected.equals(nodeName)) {
                                        setNewRootInfo(mVolnameSelected,  mVolIdSelected,nodeName);
                                        mIsNodeMode = true;
                                        showList(false);
                                        if (!mIsBack) {
                                            mPathArray.add(mParam.path);
                                        }
                                        return;
                                    }
                                }
                                mIsNodeMode=true;
                                mRootNodeAdapter = new NodeAdapter(mContext, null);
                                sendMsg(ID_UPDATE_ROOTNODE);
                                return;
                            }
                        }
                    }
                } else {
                    // pos indexes FM.getVolNameForNewAPI(), so that list must be in the same order
                    // as the rows the root adapter shows. Each volume id is added once, in the
                    // order first seen.
                    mVolnameSelected = FM.getVolNameForNewAPI().get(pos);
                    mNewVolids = new ArrayList<String>();
                    for (DrwsRootInfo drwsRootInfo : info) {
                        if (drwsRootInfo.getVolname().equals(mVolnameSelected)) {
                            boolean bFound = false;
                            for (String volid : mNewVolids) {
                                if (volid.equals(drwsRootInfo.getVolid())) {
                                    bFound = true;
                                    break;
                                }
                            }
                            if (!bFound) {
                                mNewVolids.add(drwsRootInfo.getVolid());
                            }
                        }
                    }

                    if (mNewVolids != null) {
                        // With one volume id the id level is skipped; with one node as well, the
                        // folder opens at once and mIsCombin3Layer makes Back go straight to the
                        // root list.
                        if ((mNewVolids.size() == 1 && mNewVolids.get(0).equals(mVolnameSelected)) || mNewVolids.size() == 1){
                            mVolIdSelected = mNewVolids.get(0);
                            mNewNodes = new ArrayList<String>();
                            for (DrwsRootInfo drwsRootInfo : info) {
                                if (drwsRootInfo.getVolname().equals(mVolnameSelected) && drwsRootInfo.getVolid().equals(mVolIdSelected)) {
                                    for (String nodeName : drwsRootInfo.getNodeName()) {
                                        mNewNodes.add(nodeName);
                                    }
                                    FM.setNodeNameForNewAPI(mNewNodes);
                                    if (mNewNodes.size() == 1) {
                                        String nodeName = mNewNodes.get(0);
                                        String nodeName_UTF8="";
                                        try {
                                            nodeName_UTF8 = URLEncoder.encode(nodeName,"utf-8");
                                            nodeName_UTF8 = nodeName_UTF8.replace("+","%20");
                                        } catch (UnsupportedEncodingException e) {

                                            e.printStackTrace();
                                        }
                                        setNewRootInfo(mVolnameSelected,  mVolIdSelected,nodeName_UTF8);
                                        mIsNodeMode=false;
                                        mIsCombin3Layer = true;
                                        showList(false);
                                        if (!mIsBack) {
                                            mPathArray.add(mParam.path);
                                        }
                                        return;
                                    }
                                    // Several nodes under one volume id show the node list
                                    // directly, and volume-id mode is set so Back passes through
                                    // it.
                                    mIsVolidMode = true;
                                    mIsNodeMode=true;
                                    mVolidAdapter = new NodeAdapter(mContext, null);
                                    mRootNodeAdapter = new NodeAdapter(mContext, null);
                                    sendMsg(ID_UPDATE_ROOTNODE);
                                    return;
                                }
                            }
                        } else {
                            // Several volume ids show the id list, and FM.setVolIdForNewAPI
                            // receives them.
                            mIsVolidMode = true;
                            FM.setVolIdForNewAPI(mNewVolids);
                            mVolidAdapter = new NodeAdapter(mContext, null);
                            sendMsg(ID_UPDATE_VOLIDNODE);
                            return;
                        }
                    }
                }
            } else {
                // On the old API each root row opens directly.
                setRootInfo(info.get(pos));
                showList(false);
            }
        } else {
            // File level: category views open every tap as a file and return without touching the
            // path stack.
            if (mFileInfos == null || mFileInfos.size() == 0) {
                return;
            }
            DrwsFileInfo entry = mFileInfos.get(pos);
            FM.setCurMusicPlayPath(entry.getPath());
            String type = entry.getType();
            String szFilter = getFilterType();
            String szServerIP = FM.getInstance().getSettingInfo().getIp();
            int nServerPort = FM.getInstance().getSettingInfo().getPort();
            // Music taps also redraw the current adapter, except on SelectMusicPage.
            if (szFilter == "document" || szFilter == "movie"
                    || szFilter == "music" || szFilter == "photo") {
                doOpenFile(makeUrl(entry), szFilter);
                if (szFilter == "music" && !(this instanceof SelectMusicPage)) {
                    BaseAdapter item = (BaseAdapter) getAdapter();
                    if (item != null) {
                        item.notifyDataSetChanged();
                    }
                }
                return;
            } else if (szFilter == "favorite") {
                // Favorites are local files, so they open by their local path with a type taken
                // from the name.
                String data_type = CommonFun.getFileType(entry.getName());
                doOpenFile(entry.getPath(), data_type);
                return;
            } else if (type.contains(DrwsFileInfo.TYPE_FILE)) {
                // Files open by URL; bOpenFile keeps their path off the navigation stack.
                String dataType = CommonFun.getFileType(entry.getName());
                doOpenFile(makeUrl(entry), dataType);
                Log.i("tag", "doOpenFile finish");
                bOpenFile = true;
            } else {
                // A folder tap adds the name to the decoded current path and encodes the result
                // again. Example: top "%2Fvol" and folder "My Docs" give "%2Fvol%2FMy%20Docs".
                mLastFolder = entry.getName();
                String strCurrentPath = mPathArray
                        .get(mPathArray.size() - 1);
                String strCurrentPath_utf8 = "";
                try {
                        strCurrentPath = URLDecoder.decode(strCurrentPath, "utf-8");
                        strCurrentPath += "/"+mLastFolder;
                        Log.i("tag","strCurrentPath="+strCurrentPath);
                        strCurrentPath_utf8 = URLEncoder.encode(strCurrentPath,"UTF-8");
                        strCurrentPath_utf8 = strCurrentPath_utf8.replace("+","%20");
                        Log.i("tag","strCurrentPath_utf8="+strCurrentPath_utf8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mParam.path = strCurrentPath_utf8;
                Log.i("tag", "mParam.path="+mParam.path);
            }
        }
        // The new path is pushed for folder taps and root choices so onBackPressed can pop back to
        // it.
        if (!mIsBack && !bOpenFile) {
            mPathArray.add(mParam.path);
        }
        // For a folder row, clearing the search box makes TextView fire
        // SearchAdapter.onTextChanged, which leaves search mode and calls showList(false). That
        // call is what lists the folder just entered.
        if (mFileInfos != null && pos < mFileInfos.size()
                && !mFileInfos.get(pos).getType().contains(
                DrwsFileInfo.TYPE_FILE)) {
            mAutoComplete.setText("");
        }
    }

    /**
     * Favorites are the files stored in the local working folder.
     */
    protected List<DrwsFileInfo> listFavorite() {
        String strPath = FM.getInstance().getWorkingFolder();
        return getFileList(strPath);
    }

    /**
     * Lists a local directory. The result is null when external storage is removed or the path is
     * empty, and an empty list when the path is not a readable directory.
     */
    protected List<DrwsFileInfo> getFileList(String strPath) {
        List<DrwsFileInfo> items = null;
        boolean ret = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_REMOVED);
        if (ret || strPath == "") {
        } else {
            items = new ArrayList<DrwsFileInfo>();
            items.clear();
            File f = new File(strPath);
            if (f.exists() && f.isDirectory()) {
                File[] files = f.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Hidden files are skipped. The size is the byte count as text, and the
                        // date is in seconds: a last-modified time of 5,500 ms becomes "5".
                        if (file.exists() && !file.isHidden()) {
                            DrwsFileInfo entry = new DrwsFileInfo();
                            entry.setName(file.getName());
                            entry.setSize(Long.valueOf(file.length())
                                    .toString());

                            entry.setDate(String.valueOf(new Date(file
                                    .lastModified()).getTime() / 1000));
                            if (file.isDirectory()) {
                                entry.setType(DrwsFileInfo.TYPE_FOLDER);
                            } else {
                                try {
                                    entry.setType("0");
                                    entry.setDesp(CommonFun.getFileType(CommonFun
                                            .getExtName(file.getName())));
                                    // Mode 2 means readable and writable, 1 readable only, 0
                                    // neither. Folders get no mode and no description.
                                    if (file.canRead() && file.canWrite()) {
                                        entry.setMode(2L);
                                    } else if (file.canRead()) {
                                        entry.setMode(1L);
                                    } else {
                                        entry.setMode(0L);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            entry.setThumb(0);
                            entry.setPath(file.getAbsolutePath());
                            items.add(entry);
                        }
                    }
                }
            }
        }
        return items;
    }

    /**
     * Only for the new API: each item's path is the parent folder, and the encoded name is added
     * to it. Example: "%2Fvol" with name "a b.mp3" becomes "%2Fvol%2Fa%20b.mp3". Items change in
     * place and the same list is returned.
     */
    List<DrwsFileInfo> refactorFileInfos(List<DrwsFileInfo> mFileInfos) {
        if (!mIsNewAPI || mFileInfos == null) {
            return mFileInfos;
        }
        for (DrwsFileInfo item : mFileInfos) {
            String szName = item.getName();
            String szPath = item.getPath();
            if (szName == null || szPath == null) {
                continue;
            }
            String szName_UTF8 = "";
            try {
                szName_UTF8 = URLEncoder.encode(szName, "utf-8");
                szName_UTF8 = szName_UTF8.replace("+", "%20");
                // Items with a null name or path keep their path unchanged.
                szPath = szPath + "%2F" + szName_UTF8;
                Log.i("tag", "refactorFileInfos.path="+szPath);
                item.setPath(szPath);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return mFileInfos;
    }

    /**
     * Returns true for a non-empty list. For null or empty it returns false and shows an outcome
     * on the UI thread chosen by nError, as read when that runnable runs.
     */
    boolean checkDeviceExist(final List<DrwsFileInfo> list) {
        if (list == null || list.size() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 5002 closes the dialog, sets the no-storage text and shows the no-device
                    // alert; 5001 shows an error box whose listener disconnects and finishes.
                    if (nError == 5002) {
                        mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
                        mEmpty.setText(mThis.getApplicationContext()
                                .getResources().getString(R.string.noStorages));
                        if (!mThis.isFinishing()) {
                            mAlertNoDevice.show();
                        }
                    } else if (nError == 5001) {
                        mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
                        ErrMsgCtrl.getInstance(mThis).outputMsg(
                                FlowPage.this,
                                nError,
                                getResources().getString(R.string.error), "",
                                true, true, new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        doDisconnectedAction();
                                        finish();
                                    }
                                });
                    } else {
                        // Any other code: an empty list only sets the empty label, while a null
                        // list shows error 9002, whose listener disconnects and finishes with
                        // norespone=1.
                        if (list != null) {
                            if (list.size() == 0) {
                                mEmpty.setText(mThis.getApplicationContext()
                                        .getResources().getString(R.string.empty));
                            }
                        } else {
                            mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
                            Log.i("tag", "checkDeviceExist.9002");
                            ErrMsgCtrl.getInstance(mThis).outputMsg(
                                    FlowPage.this,
                                    9002,
                                    getResources().getString(R.string.error),
                                    "", true, true, new OnClickListener() {
                                        @Override
                                        public void onClick(View arg0) {
                                            doDisconnectedAction();
                                            Intent _intent = new Intent();
                                            _intent.putExtra("norespone", 1);
                                            setResult(RESULT_OK, _intent);
                                            finish();
                                        }
                                    });
                        }
                    }
                }
            });
            return false;
        }
        return true;
    }

    /**
     * True only when another page exists and fewer than two thirds of maxPageOffsetCnt items
     * survived filtering. Example: with 30 per page the threshold is 20, so 15 kept items fetch
     * more and 25 do not.
     */
    boolean needCatchNextPageData(int keepsize){
        if(bHaveNextPage){
            return keepsize < maxPageOffsetCnt/1.5;
        }
        return false;
    }

    /**
     * Counts paged listings that got past the chained-fetch step; updateScrollView hides the top
     * button while it is 1.
     */
    int startPage = 0;
    boolean bHaveNextPage = false;
    /**
     * Items that passed the category filter. Chained fetches keep adding to it until enough are
     * gathered for one screen.
     */
    List<DrwsFileInfo> filterInfos = new ArrayList<DrwsFileInfo>();
    /**
     * Set while a listing is running. The scroll callbacks ignore edge events during that time.
     */
    boolean isShowingList=false;
    /**
     * Lists the current view on a worker thread and always ends with sendMsg(ID_UPDATE_LIST),
     * except when it finishes the page or hands over to a chained fetch. needCatchNextPage marks a
     * call that continues a fetch for more filtered items.
     */
    protected void showList(final boolean needCatchNextPage) {
        // A plain call made while a listing runs is dropped and also clears the flag, so the plain
        // call after it goes through.
        if(isShowingList && !needCatchNextPage){
            isShowingList=false;
            return;
        }
        isShowingList=true;

        initLang();
        mEmpty.setText("");
        mEmptyFav.setVisibility(View.INVISIBLE);
        nError = 0;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mProgHandler.sendEmptyMessage(ID_PROGRESS_LOAD);
                String filter = getFilterType();
                // Search mode never fetches; it filters the snapshot by the keyword.
                if (mbSearchMode) {
                    mFileInfos = getFilterList();
                    sendMsg(ID_UPDATE_LIST);
                    isShowingList=false;
                    return;
                }
                if (mFileInfosKeepForSearch == null) {
                    mFileInfosKeepForSearch = new ArrayList<DrwsFileInfo>();
                }
                // A fresh listing empties the search snapshot, so the next search copies the new
                // result.
                mFileInfosKeepForSearch.clear();
                // Category views ask the server for one category, paged when pageOffSetEnable() is
                // true.
                if (filter == "document" || filter == "movie"
                        || filter == "music" || filter == "photo") {
                    mParamCategory.filter = filter;
                    if(pageOffSetEnable()){
                        mParamCategory.pageOffset=mCurrentPage;
                        mParamCategory.maxCount=maxPageOffsetCnt;
                        Log.i("pageOffset", "mParamCategory.pageOffset="+mCurrentPage);
                        Log.i("pageOffset", "mParamCategory.maxCount="+maxPageOffsetCnt);
                    }
                    mError = false;
                    Log.i("time", "listCategory begin");
                    List<DrwsFileInfo> info = null;
                    try {
                        // The error callback records the code in nError and mError and shows the
                        // error box; the flag is checked once listCategory returns.
                        info = mDrws.listCategory(mParamCategory, new IDrwsListener() {
                            @Override
                            public void progress(int api, int progs) {
                                Log.i("tag", "listCategory.id=" + api
                                        + ",progs=" + progs);
                            }

                            @Override
                            public void taskCompleted(long key, String remotePath, String localPath) {
                                Log.i("tag", "listCategory.taskCompleted id=" + key
                                        + ",RemotePath=" + remotePath + ",LocalPath=" + localPath);
                            }

                            @Override
                            public void error(final int iError, final String szError) {
                                Log.i("tag", "listCategory error.id=" + iError
                                        + ",error=" + szError);
                                mError = true;
                                nError = iError;
                                mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
                                alertMsgOnClickOK(FlowPage.this, iError);
                            }
                        });
                    }catch(Exception e){
                        // An exception from listCategory shows a toast, finishes with norespone=1
                        // and ends this listing.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.err9002), Toast.LENGTH_LONG).show();
                            }
                        });
                        Intent _intent = new Intent();
                        _intent.putExtra("norespone", 1);
                        setResult(RESULT_OK, _intent);
                        finish();
                        isShowingList=false;
                        return;
                    }
                    // After a reported error, paging goes back to page 1 and the list is updated
                    // with what it holds.
                    if (mError) {
                        if(pageOffSetEnable()) {
                            mCurrentPage=1;
                        }
                        sendMsg(ID_UPDATE_LIST);
                        isShowingList=false;
                        return;
                    }
                    // A separate probe for the following page sets bHaveNextPage, which shows or
                    // hides the bottom button. It costs one more request per page.
                    if(pageOffSetEnable()) {
                        ParamForListGategory p = new ParamForListGategory();
                        p.filter = mParamCategory.filter;
                        p.maxCount=maxPageOffsetCnt;
                        p.pageOffset=mParamCategory.pageOffset+1;
                        List<DrwsFileInfo> nextFiles = mDrws.listCategory(p, null);
                        bHaveNextPage=false;
                        if(nextFiles!=null && nextFiles.size()>0){
                            bHaveNextPage=true;
                        }
                    }
                    Log.i("time", "listCategory end");
                    Log.i("time", "refactorFileInfos begin");
                    // New-API paths become full paths before checkDeviceExist and the filtering
                    // below.
                    mFileInfos = refactorFileInfos(info);
                    Log.i("time", "refactorFileInfos end");
                    if (!checkDeviceExist(mFileInfos)) {
                        sendMsg(ID_UPDATE_LIST);
                        isShowingList=false;
                        return;
                    }
                    // FilterFileType removes items from its list, so it works on a copy and
                    // mFileInfos keeps the server result.
                    List<DrwsFileInfo> arrCopy = new ArrayList<DrwsFileInfo>();
                    for (DrwsFileInfo item : mFileInfos) {
                        arrCopy.add(item);
                    }
                    int totalsize=arrCopy.size();
                    // Continued fetches keep adding to filterInfos, so a page holds the survivors
                    // of several server pages.
                    // A new list, not a cleared one: the adapter shows the old one until
                    // ID_UPDATE_LIST hands this one on.
                    if(!needCatchNextPage){
                        filterInfos = new ArrayList<DrwsFileInfo>();
                    }
                    int index = 0;
                    while (arrCopy.size() > 0) {
                        DrwsFileInfo entry = FilterFileType(filter, arrCopy);
                        if (entry != null) {
                            index++;
                            filterInfos.add(entry);
                        }
                    }
                    arrCopy.clear();
                    // mFilterSize is the number of items the filter dropped. Example: 50 returned
                    // and 35 kept give 15, which doRefreshScroll adds back to find the server page
                    // size.
                    mFilterSize=0;
                    int mrealShowSize = filterInfos.size();
                    mFilterSize = totalsize - mrealShowSize;
                    Log.i("pageOffset", "data size=" +  totalsize);
                    Log.i("pageOffset", "data available=" +  index);
                    int keepsize=filterInfos.size();
                    Log.i("pageOffset", "data total keeps=" +  keepsize);

                    // When too few items are kept, the page moves one step in the current
                    // direction and showList(true) runs on the UI thread. No update is sent until
                    // enough are gathered or no next page remains.
                    if(pageOffSetEnable()){
                        if(needCatchNextPageData(keepsize)) {
                            if(bRefreshPrev){
                                mCurrentPage--;
                            }else{
                                mCurrentPage++;
                            }
                            if(mCurrentPage>=1){
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        showList(true);
                                    }
                                });
                                return;
                            }else{
                                // Stepping back below page 1 is clamped, and what was gathered is
                                // shown instead.
                                mCurrentPage=1;
                            }
                        }

                        startPage++;
                        Log.i("pageOffset","startPage="+ startPage);

                    }

                    // From here the screen shows the gathered, filtered items.
                    mFileInfos=filterInfos;

                    // When the server returned items but none matched the category, the label says
                    // the list is empty.
                    if (totalsize > 0 && mFileInfos!=null && mFileInfos.size()==0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mEmpty.setText(mThis.getApplicationContext()
                                        .getResources().getString(R.string.empty));
                            }
                        });
                    }

                    // Music listings prepare the playlist and fill the play queue. Without paging
                    // the queue is cleared and filled again each time. With paging, a page is
                    // added only once, the first time it passes mKeepLastPage, and its
                    // dropped-item count is recorded.
                    if (filter == "music") {
                        FM.preparePlayList();
                        if(!pageOffSetEnable()) {
                            if (mMusicService != null) {
                                mMusicService.clearMusicPlayQueue();
                                addMusicListToQueue();
                            }
                        }else{
                            if(mCurrentPage> mKeepLastPage){
                                addMusicListToQueue();
                                mFilterSizeKeep.add(mFilterSize);
                                mKeepLastPage=mCurrentPage;
                            }
                        }
                    }
                } else if (filter == "favorite") {
                    // Favorites come from the local working folder. When there are none, the
                    // favorite-specific empty labels show and the dialog closes at once.
                    mFileInfos = listFavorite();
                    if (mFileInfos == null || mFileInfos.size() == 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mEmpty.setText(getResources().getString(R.string.noFavStored));
                                mEmptyFav.setText(getResources().getString(R.string.emptyFavorite));
                                mEmptyFav.setVisibility(View.VISIBLE);
                                mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
                            }
                        });
                    }
                } else {
                    // Folder view lists mParam.path on the volume id from FM.getCurrentVolid(),
                    // which setCurrentVolumId fills.
                    mError = false;
                    ParamForListFile param = mParam;
                    mParam.volid = FM.getCurrentVolid();
                    Log.i("tag", "mDrws=" + mDrws.toString());
                    mFileInfos = mDrws.listFile(mParam,
                            new IDrwsListener() {
                                @Override
                                public void progress(int api, int progs) {
                                    Log.i("tag", "listFile.id=" + api
                                            + ",progs=" + progs);
                                }

                                @Override
                                public void taskCompleted(long key,
                                                          String remotePath, String localPath) {
                                    Log.i("tag", "listFile.taskCompleted id=" + key
                                            + ",RemotePath=" + remotePath
                                            + ",LocalPath=" + localPath);
                                }

                                @Override
                                public void error(int iError, String szError) {
                                    mError = true;
                                    nError = iError;
                                    mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
                                    alertMsgOnClickOK(FlowPage.this, iError);
                                }
                            });
                    // A reported error ends the listing after one update, with whatever mFileInfos
                    // holds.
                    if (mError) {
                        sendMsg(ID_UPDATE_LIST);
                        isShowingList=false;
                        return;
                    }
                    if (!checkDeviceExist(mFileInfos)) {
                        sendMsg(ID_UPDATE_LIST);
                        isShowingList=false;
                        return;
                    }
                    // ExtractType drains the fetched list itself, so the list is grouped folders
                    // first and then by extension, and the emptied original is thrown away.
                    List<DrwsFileInfo> arrCopy = mFileInfos;
                    List<DrwsFileInfo> arrData = new ArrayList<DrwsFileInfo>();
                    while (arrCopy.size() > 0) {
                        DrwsFileInfo item = ExtractType(arrCopy);
                        if (item != null)
                            arrData.add(item);
                    }
                    mFileInfos.clear();
                    mFileInfos = arrData;
                    // Each item gets the current volume id and a full encoded path. Example:
                    // parent "%2Fvol%2Fdir" and name "x y" give "%2Fvol%2Fdir%2Fx%20y".
                    for (DrwsFileInfo item : mFileInfos) {
                        String szEncodePath = "";
                        item.setVolid(getCurrentVolumId());
                        try {
                            szEncodePath = URLDecoder.decode(mParam.path, "utf-8");
                            szEncodePath = szEncodePath + "/" + item.getName();
                            szEncodePath = URLEncoder.encode(szEncodePath, "utf-8");
                            szEncodePath = szEncodePath.replace("+","%20");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        item.setPath(szEncodePath);
                    }

                }
                // Favorite and folder listings, and category listings that gathered enough items,
                // end here with one update and the flag cleared.
                sendMsg(ID_UPDATE_LIST);
                isShowingList=false;
            }
        });
        t.start();
    }

    /**
     * Called from the sort worker. Edit mode is cleared on the UI thread. Search mode shows the
     * snapshot filtered again; otherwise the snapshot is cleared so the next search copies the
     * newly sorted list.
     */
    protected void showSortList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetEditMode();
            }
        });
        String filter = getFilterType();
        if (filter == "document" || filter == "movie" || filter == "music"
                || filter == "photo") {
            mParamCategory.filter = filter;
        }
        if (mbSearchMode) {
            mFileInfos = getFilterList();
        } else {
            mFileInfosKeepForSearch.clear();
        }
        sendMsg(ID_UPDATE_LIST);
    }

    /**
     * Case-insensitive substring match of mKeyword against each name, using the default locale.
     * Example: "Ab" matches "cabin.txt". An empty keyword matches everything.
     */
    protected List<DrwsFileInfo> getFilterList() {
        List<DrwsFileInfo> arrFilter = new ArrayList<DrwsFileInfo>();
        // The snapshot is copied from mFileInfos only while it is empty, so each keystroke filters
        // the full list and not the previous result.
        if (mFileInfosKeepForSearch.size() == 0) {
            for (DrwsFileInfo item : mFileInfos) {
                mFileInfosKeepForSearch.add(item);
            }
        }
        if (mFileInfosKeepForSearch != null
                && mFileInfosKeepForSearch.size() > 0) {
            for (DrwsFileInfo info : mFileInfosKeepForSearch) {
                if (info.getName().toLowerCase(Locale.getDefault())
                        .indexOf(mKeyword.toLowerCase(Locale.getDefault())) != -1) {
                    arrFilter.add(info);
                }
            }
        }
        return arrFilter;
    }

    /**
     * Keeps only the entries whose type from CommonFun.getFileType is "img"; null or empty input
     * gives an empty list.
     */
    List<DrwsFileInfo> getPhotoList(List<DrwsFileInfo> arrInfos) {
        List<DrwsFileInfo> arrData = new ArrayList<DrwsFileInfo>();
        if (arrInfos != null && arrInfos.size() > 0) {
            for (DrwsFileInfo info : arrInfos) {
                String szType = CommonFun.getFileType(info.getName());
                if (szType == "img") {
                    arrData.add(info);
                }
            }
        }
        return arrData;
    }

    /**
     * Posts the code to MyEventHandler. Any exception, for example before onCreate has created
     * mHandler, is dropped and nothing is sent.
     */
    protected void sendMsg(int iMsg) {
        try {
            Message msg = new Message();
            msg.what = iMsg;
            mHandler.sendMessage(msg);
        } catch (Exception e) {
        }
    }

    /**
     * Leaves edit mode on all three editable adapters, hides both toolbars and clears the
     * selection.
     */
    protected void resetEditMode() {
        mbEditMode = false;
        mDefaultAdapter.setEditMode(mbEditMode);
        mPlayListAdapter.setEditMode(mbEditMode);
        mPlayListContentAdapter.setEditMode(mbEditMode);
        mToolbarEdit.setVisibility(View.GONE);
        mToolbarRs.setVisibility(View.GONE);
        resetSelCnt();
    }

    /**
     * Shuts down this session in a fixed order: logout flag, music stop, cancelling each download
     * and upload, stopping the relay tunnel, clearing notifications and playlists. The link state
     * becomes MODE_FAVOR last.
     */
    void doDisconnectedAction() {
        FM.getInstance().setLogout(true);
        if (mMusicServiceCtrl != null) {
            if (mMusicService != null) {
                Log.i("tag", "doDisconnectedAction.Music stopPlay");
                mMusicService.stopPlay();
            }
            Log.i("tag", "doDisconnectedAction.Music disconnectFromService");
            mMusicServiceCtrl.disconnectFromService();
        }
        // Downloads are cancelled by the ids stored when they were requested.
        if (mDataArr != null) {
            for (DownloadItem item : mDataArr) {
                Log.i("tag", "doDisconnectedAction.DM=" + item.name);
                mDrws.cancelWithDM(item.id);
            }
        }
        List<DrwsFilePath> arrPaths = FM.getInstance().getFileUpload();
        if (arrPaths != null) {
            for (int i = 0; i < arrPaths.size(); i++) {
                DrwsFilePath path = arrPaths.get(i);
                if (path != null) {
                    int nUpid = path.getID();
                    DrwsUpload drwUp = FM.getInstance().getDrwsUpload();
                    if (drwUp != null) {
                        Log.i("tag", "doDisconnectedAction.UP=" + path.getFileName());
                        drwUp.setCancel(nUpid);
                    }
                }
            }
        }

        // The tunnel is stopped only on a relay link, through the handler that onServiceAvailable
        // creates.
        if (FM.getLinkState() == FM.MODE_RELAY) {
            Log.i("tag", "doDisconnectedAction.STOP_TUNNEL");
            handler.sendMessage(handler.obtainMessage(Command.STOP_TUNNEL
                    .ordinal(), null));
        }
        NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifyManager != null) {
            notifyManager.cancelAll();
        }
        FM.resetPL();
        FM.getInstance().setLinkState(FM.MODE_FAVOR);
    }

    /**
     * Pops one entry from the navigation path stack. Popping the last entry goes back to the node
     * list, the id list or the roots, depending on the mode flags. With deeper entries the new top
     * is listed. With an empty stack the id and node levels are unwound, and only at the very top
     * does the activity close.
     */
    @Override
    public void onBackPressed() {
        int iKeepPath = mPathArray.size();
        mIsBack = true;
        resetEditMode();
        FM.setDoNotReConnect(true);
        if (iKeepPath > 0) {
            String szPath = mPathArray.get(mPathArray.size() - 1);
            if (szPath == null) {
                super.onBackPressed();
            }

            Log.i("tag", "add_remove=" + szPath + "path count=" + iKeepPath);
            // The top entry is the folder being left, so it is removed first and the one below it
            // becomes current.
            mPathArray.remove(mPathArray.size() - 1);
            // The first folder level is being left. mIsCombin3Layer returns to the roots because
            // the id and node levels were skipped on the way in.
            if (iKeepPath == 1) {
                if (mRootNodeAdapter != null) {
                    if (mIsNewAPI) {
                        if (!mIsRoot) {
                            if(mIsCombin3Layer){
                                mIsCombin3Layer=false;
                                sendMsg(ID_UPDATE_ROOT);
                            }else{
                                sendMsg(ID_UPDATE_ROOTNODE);
                                mIsRoot = true;
                            }
                            return;
                        }
                        if (mIsVolidMode) {
                            if(mIsNodeMode){
                                mIsNodeMode=false;
                                sendMsg(ID_UPDATE_VOLIDNODE);
                            }else{
                                mIsVolidMode = false;
                                sendMsg(ID_UPDATE_ROOT);
                            }
                            return;
                        }
                    }
                } else {
                    if (mIsNewAPI) {
                        if (mIsVolidMode) {
                            if(mIsNodeMode){
                                mIsNodeMode=false;
                                sendMsg(ID_UPDATE_VOLIDNODE);
                            }else{
                                mIsVolidMode = false;
                                sendMsg(ID_UPDATE_ROOT);
                            }
                            return;
                        }
                    }
                }
                // In every other case the root list and the folder title come back.
                mIsRoot = true;
                mTitle.setText(getResources().getString(R.string.folder));
                sendMsg(ID_UPDATE_ROOT);
            } else {
                // The new top path is listed again, and its last %2F segment, taken through
                // CommonFun.getSubName and URL-decoded, becomes the title.
                String szFolder = "";
                szPath = mPathArray.get(mPathArray.size() - 1);
                mParam.path = szPath;
                szFolder = CommonFun.getSubName(szPath, "%2F");
                String strFolderUTF8="";
                try {
                    strFolderUTF8 = URLDecoder.decode(szFolder,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                mLastFolder=strFolderUTF8;
                showList(false);
            }
        } else {
            // With an empty stack the new-API levels are unwound one at a time; only when none is
            // left does the base back handling close the page.
            if (mRootNodeAdapter != null) {
                if (mIsNewAPI) {

                    if (!mIsRoot) {
                        sendMsg(ID_UPDATE_ROOTNODE);
                        mIsRoot = true;
                        return;
                    }
                    if (mIsVolidMode) {
                        if (mIsNodeMode) {
                            mIsNodeMode = false;
                            sendMsg(ID_UPDATE_VOLIDNODE);
                        } else {
                            mIsVolidMode = false;
                            sendMsg(ID_UPDATE_ROOT);
                        }
                        return;
                    }
                }
            } else {
                if (mIsNewAPI) {
                    if (mIsVolidMode) {
                        if (mIsNodeMode) {
                            mIsNodeMode = false;
                            sendMsg(ID_UPDATE_VOLIDNODE);
                        } else {
                            mIsVolidMode = false;
                            sendMsg(ID_UPDATE_ROOT);
                        }
                        return;
                    }
                }
            }
            super.onBackPressed();
        }
    }

    /**
     * The root adapter is what the page shows first.
     */
    @Override
    protected ListAdapter getFirstAdapter() {
        return mRootAdapter;
    }

    /**
     * Reloads the static music references before use, then disconnects the control and stops
     * playback, so music does not play over another app's media.
     */
    protected void stopPlayMusic() {
        mMusicServiceCtrl = FM.getInstance().getMusicServiceCtrl();
        mMusicService = FM.getInstance().getMusicService();
        if (mMusicServiceCtrl != null) {
            mMusicServiceCtrl.disconnectFromService();
        }
        if (mMusicService != null) {
            mMusicService.stopPlay();
        }
    }

    /**
     * At root only the refresh button is left on the main toolbar; in folder view the loading
     * dialog is also closed here.
     */
    void setRootToolbar() {
        if (mIsRoot) {
            mToolbarRs.setVisibility(View.VISIBLE);
            mToolbarEdit.setVisibility(View.GONE);
            mBtnNewFolder.setVisibility(Button.GONE);
            mBtnSort.setVisibility(Button.GONE);
            mBtnSave.setVisibility(Button.GONE);
            mBtnRefresh.setVisibility(Button.VISIBLE);
            if (getFilterType() == "folder") {
                mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
            }
        }
    }

    /**
     * With rows checked, edit mode is forced on and only the toolbar layout is shown; otherwise
     * edit mode toggles. Outside root, the three adapters follow the mode, and the folder upload
     * button is hidden while editing.
     */
    protected void setModeChange() {
        if (mLastSelCnt > 0) {
            mbEditMode = true;
        } else {
            mbEditMode = !mbEditMode;
        }
        if (mLastSelCnt > 0) {
            if (mbEditMode) {
                mToolbarLayout.setVisibility(LinearLayout.VISIBLE);
            }
        } else {
            if (mIsRoot) {
                if (mbEditMode) {
                    setRootToolbar();
                    mToolbarLayout.setVisibility(LinearLayout.VISIBLE);
                } else {
                    mToolbarLayout.setVisibility(LinearLayout.GONE);
                }
            } else {
                mDefaultAdapter.setEditMode(mbEditMode);
                mPlayListAdapter.setEditMode(mbEditMode);
                mPlayListContentAdapter.setEditMode(mbEditMode);
                if (mbEditMode) {
                    if (getFilterType() == "folder") {
                        mImgUpload.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (getFilterType() == "folder") {
                        mImgUpload.setVisibility(View.VISIBLE);
                    }
                }
                changeToolbar();
            }
        }
    }

    /**
     * The edit toolbar appears only while editing with at least one checked row; the main toolbar
     * is made visible in every case.
     */
    private void changeToolbar() {
        if (mbEditMode) {
            mToolbarLayout.setVisibility(LinearLayout.VISIBLE);
            if (mLastSelCnt > 0) {
                mToolbarEdit.setVisibility(View.VISIBLE);
            } else {
                mToolbarEdit.setVisibility(View.GONE);
            }
        } else {
            mToolbarLayout.setVisibility(LinearLayout.GONE);
        }
        mToolbarRs.setVisibility(View.VISIBLE);
    }

    /**
     * Returning false leaves the press unconsumed, so the list can still deliver an item click on
     * release; mLongClick makes onItemClick ignore it. With rows already checked the mode is left
     * as it is.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
                                   long id) {
        mLongClick = true;
        if (mLastSelCnt > 0) {
            return false;
        }
        setModeChange();
        return false;
    }

    public String getCurrentVolumId() {
        return mCurrentVolumId;
    }

    /**
     * The id is also passed to FM.setCurrentVolid; showList's folder branch reads
     * FM.getCurrentVolid().
     */
    public void setCurrentVolumId(String mCurrentVolumId) {
        this.mCurrentVolumId = mCurrentVolumId;
        FM.setCurrentVolid(mCurrentVolumId);
    }

    public String getCurrentVolumName() {
        return mCurrentVolumName;
    }

    public void setCurrentVolumName(String mCurrentVolumName) {
        this.mCurrentVolumName = mCurrentVolumName;
    }

    /**
     * The ordinal is used as msg.what, and TunnelHandler turns it back with values()[what], so the
     * order of the constants is what matches the two sides.
     */
    enum Command {
        RECONNECT_DEVICE, STOP_TUNNEL
    }

    /**
     * Does nothing unless FM.getKeepDevice() returns a device. The service calls run on worker
     * threads. This page is the tunnel listener set in onServiceAvailable, and its onTunnel and
     * onDirect methods close the loading dialog or raise the reconnect alert.
     */
    class TunnelHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Command _msgOrder = Command.values()[msg.what];

            switch (_msgOrder) {

                case STOP_TUNNEL:
                    if (FM.getKeepDevice() != null) {
                        doStopTunnel();
                    }
                    break;
                case RECONNECT_DEVICE:
                    if (FM.getKeepDevice() != null) {
                        doReConnect();
                    }
                    break;
            }
        }

        void doReConnect() {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    // A relay link builds a new tunnel to the kept device; a direct link logs in
                    // again at the direct address and port. Other link states do nothing.
                    if (FM.getLinkState() == FM.MODE_RELAY) {
                        service.createTunnel(FM.getKeepDevice());
                    } else if (FM.getLinkState() == FM.MODE_DIRECT) {
                        service.driectDrwsLogin(FM.getDirectIP(), FM.getDirectPort());
                    }
                }
            });
            t.start();
        }

        void doStopTunnel() {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    service.stopTunnel();
                }
            });
            t.start();
        }
    }

    enum SCROLL_EVENT {
        UPATE_LIST, REFRESH
    }

    /**
     * Shows the error box on the UI thread. Its listener disconnects and finishes with norespone=1
     * for 9002, finishes for 5002 and 5003, and does nothing else for other codes.
     */
    public void alertMsgOnClickOK(final Context context, final int nErrId) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (nErrId == 9002) {
                    Log.i("tag", "alertMsgOnClickOK.9002");
                } else {
                    Log.i("tag", "alertMsgOnClickOK.id=" + nErrId);
                }
                ErrMsgCtrl.getInstance(mThis).outputMsg(
                        context,
                        nErrId,
                        getResources().getString(R.string.error),
                        "",
                        true,
                        true, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (nErrId) {
                                    case 9002:
                                        doDisconnectedAction();
                                        Intent _intent = new Intent();
                                        _intent.putExtra("norespone", 1);
                                        setResult(RESULT_OK, _intent);
                                        finish();
                                        break;
                                    case 5002:
                                    case 5003:
                                        FM.setDoNotReConnect(true);
                                        finish();
                                        break;
                                }
                            }
                        });
            }
        });
    }

    /**
     * Keeps a single progress dialog in mProgDlg. CLOSE dismisses it and drops the reference. Each
     * show code creates a dialog only when none exists or the old one is not showing, so repeated
     * codes never stack dialogs, and a dialog already visible keeps its first text.
     */
    class ProgHandler extends Handler {

        public ProgHandler() {
            Log.i("tag", "ProgHandler()");
        }

        @Override
        public void handleMessage(Message msg) {
            initLang();
            switch (msg.what) {
                case ID_PROGRESS_CLOSE:
                    if (mProgDlg != null) {
                        if (mProgDlg.isShowing()) {
                            mProgDlg.dismiss();
                        }
                        mProgDlg = null;
                    }

                    break;
                case ID_PROGRESS_SORT:
                    if (mProgDlg == null) {
                        mProgDlg = ProgressDialog.show(
                                mThis,
                                "",
                                getResources().getString(R.string.sorting));
                    } else {
                        if (!mProgDlg.isShowing()) {
                            mProgDlg = ProgressDialog.show(mThis, "",
                                    getResources().getString(R.string.sorting));
                        }
                    }

                    break;
                case ID_PROGRESS_DELETE:
                    if (mProgDlg == null) {
                        mProgDlg = ProgressDialog.show(
                                mThis,
                                "",
                                getResources().getString(R.string.deleting));
                    } else {
                        if (!mProgDlg.isShowing()) {
                            mProgDlg = ProgressDialog.show(mThis, "",
                                    getResources().getString(R.string.deleting));
                        }
                    }

                    break;
                case ID_PROGRESS_MOVE:
                    if (mProgDlg == null) {
                        mProgDlg = ProgressDialog.show(
                                mThis,
                                "",
                                getResources().getString(R.string.moving));
                    } else {
                        if (!mProgDlg.isShowing()) {
                            mProgDlg = ProgressDialog.show(mThis, "",
                                    getResources().getString(R.string.moving));
                        }
                    }

                    break;
                case ID_PROGRESS_COPY:
                    if (mProgDlg == null) {
                        mProgDlg = ProgressDialog.show(
                                mThis,
                                "",
                                getResources().getString(R.string.copying));
                    } else {
                        if (!mProgDlg.isShowing()) {
                            mProgDlg = ProgressDialog.show(mThis, "",
                                    getResources().getString(R.string.copying));
                        }
                    }
                    break;
                case ID_PROGRESS_SAVE:
                    if (mProgDlg == null) {
                        mProgDlg = ProgressDialog.show(
                                mThis,
                                "",
                                getResources().getString(R.string.saving));
                    } else {
                        if (!mProgDlg.isShowing()) {
                            mProgDlg = ProgressDialog.show(mThis, "",
                                    getResources().getString(R.string.saving));
                        }
                    }
                    break;
                case ID_PROGRESS_LOAD:
                    if (mProgDlg == null) {
                        mProgDlg = ProgressDialog.show(
                                mThis,
                                "",
                                getResources().getString(R.string.loading));
                    } else {
                        if (!mProgDlg.isShowing()) {
                            mProgDlg = ProgressDialog.show(mThis, "",
                                    getResources().getString(R.string.loading));
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Default false; subclasses that show the last-played content override it.
     */
    protected boolean isLastPlayContent() {
        return false;
    }

    /**
     * Does nothing in this class.
     */
    @Override
    public void onGPSNotSupported() {

    }

    /**
     * Returns "folder" here. The value picks the branches in showList, onItemClick,
     * onCheckBoxChange and MyEventHandler, so subclasses return one of "folder", "favorite",
     * "document", "movie", "music" or "photo".
     */
    @Override
    protected String getFilterType() {
        return "folder";
    }

    /**
     * Default false; it matters only in the music branch of MyEventHandler.
     */
    protected boolean showBtnSort() {
        return false;
    }

    /**
     * Default false; it gates the move button for a single checked row.
     */
    protected boolean showBtnMove() {
        return false;
    }

    /**
     * Default false; it gates the rename button for a single checked row.
     */
    protected boolean showRename() {
        return false;
    }

    /**
     * Default true; it shows the edit button on list updates.
     */
    protected boolean showImgEdit() {
        return true;
    }

    /**
     * Default false; it shows the save button in music views.
     */
    protected boolean showBtnSave() {
        return false;
    }

    /**
     * Default true; it shows the music panel in music views.
     */
    protected boolean showMusicPanel() {
        return true;
    }

    /**
     * msg.what is the ordinal of DownloadQueueService.QueueMsg. A completion carries the remote
     * path String in obj, and an error carries an Integer.
     */
    class DownloadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            DownloadQueueService.QueueMsg _msgOrder = DownloadQueueService.QueueMsg
                    .values()[msg.what];
            switch (_msgOrder) {
                case DOWNLOAD_COMPLETED:
                    handleComplete((String) msg.obj);
                    break;
                case DOWNLOAD_ERROR:
                    int errorId = (Integer) msg.obj;
                    handleError(errorId);
                    break;
            }
            super.handleMessage(msg);
        }

        /**
         * An error only reapplies the locale on the UI thread.
         */
        public void handleError(int id) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initLang();
                }
            });
        }

        /**
         * A finished download sets the star on the row with that remote path.
         */
        public void handleComplete(String szPath) {
            updateFavList(szPath, true);
        }
    }

    /**
     * The tunnel listener is set back to this page first, so service must not be null here. A
     * cancelled document viewer deletes the temporary copy. A child result with homepage=1 leaves
     * edit mode and goes back too, so the request unwinds to the home page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        service.setTunnelListener(this);
        FM.setDoNotReConnect(true);
        if (requestCode == ID_OPEN_FILE) {
            try {
                if (resultCode == RESULT_CANCELED) {
                    if (mFileForOpenin != null) {
                        if (mFileForOpenin.exists()) {
                            mFileForOpenin.delete();
                        }
                    }
                }
            } catch (Exception e) {
                Log.i("tag", e.getMessage());
            }
        } else {
            try {
                if (data != null) {
                    Bundle bunIn = data.getExtras();
                    // Results without extras make getExtras() return null; the exception is logged
                    // by the catch below.
                    int homepage = bunIn.getInt("homepage");
                    if (homepage == 1) {
                        mbEditMode = false;
                        mDefaultAdapter.setEditMode(mbEditMode);
                        mToolbarEdit.setVisibility(View.GONE);
                        mToolbarRs.setVisibility(View.GONE);
                        resetSelCnt();
                        FM.setDoNotReConnect(true);
                        super.onBackPressed();
                    }
                }
            } catch (Exception e) {
                Log.i("tag", e.getMessage());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps the service, makes this page its tunnel listener and creates the handler used for
     * reconnect and stop commands.
     */
    @Override
    protected void onServiceAvailable(SharePortService service) {
        this.service = service;
        this.service.setTunnelListener(this);
        handler = new TunnelHandler();
    }

    /**
     * Only the reference is updated; the listener and handler are left as they are.
     */
    @Override
    protected void onServiceDisconnecting(SharePortService service) {
        this.service = service;
    }

    /**
     * Resets paging to page 1. The play queue is cleared except on the music selection and
     * playlist pages. The music service is disconnected unless background mode is on, and the
     * screen receiver and error box are released.
     */
    @Override
    protected void onDestroy() {
        mCurrentPage=1;
        SettingInfo item = FM.getInstance().getSettingInfo();
        if (!(this instanceof SelectMusicPage)
                && !(this instanceof PlayListPage)
                && !(this instanceof PlayListContentPage)) {
            if (mMusicServiceCtrl != null && mMusicService != null) {
                mMusicService.clearMusicPlayQueue();
            }
        }
        if (item != null) {
            if (!item.getBackgroundMode()) {
                if (mMusicServiceCtrl != null) {
                    if (mContext != null) {
                        mMusicServiceCtrl.disconnectFromService();
                    }
                }
            }
        }
        if (mScrReceiver != null) {
            unregisterReceiver(mScrReceiver);
        }
        ErrMsgCtrl.getInstance(mThis);
        ErrMsgCtrl.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.i("tag","FlowPage onPause");
        mIsFlowPageOnPause = true;
        super.onPause();
    }

    @Override
    protected void onStart() {
        Log.i("tag","FlowPage onStart");
        mIsFlowPageOnPause = false;
        super.onStart();
    }

    boolean mOnStop=false;

    /**
     * In the foreground, another screen of this app covered the page, so reconnect is suppressed.
     * In the background the flag is cleared, so onRestart may reconnect when the user comes back.
     */
    @Override
    protected void onStop() {
        mOnStop=true;
        if (CommonFun.isAppOnForeground(this)) {
            Log.i("tag", "onStop FlowPage Foreground");
            FM.setDoNotReConnect(true);
        } else {
            Log.i("tag", "onStop FlowPage Background");
            FM.setDoNotReConnect(false);
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        mOnStop=false;
        super.onResume();
    }

    /**
     * The first matching condition wins, and only the last branch reconnects. Dialogs still open,
     * transfers running, music in the background, a file just opened, offline favorites and
     * upload-home returns all skip reconnecting.
     */
    @Override
    protected void onRestart() {
        // A loading dialog left from an earlier reconnect is closed before anything else.
        checkDlgLoadDismiss();
        // Returning home from upload content leaves this page too.
        if(FM.getUploadContentHome()){
            FM.setUploadContentHome(false);
            super.onBackPressed();
        }
        super.onRestart();
        List<DownloadItem> downloadItems = FM.getInstance().getDownloadArr();
        List<DrwsFilePath> uploadItems = FM.getInstance().getFileUpload();
        int nDmCount = downloadItems != null ? downloadItems.size() : 0;
        int nUpCount = uploadItems != null ? uploadItems.size() : 0;
        // A true flag is used once and cleared, so the next restart checks the other conditions.
        if (FM.getDoNotReConnect()) {
            //do nothing
            Log.i("tag", "onRestart.getDoNotReConnect=true");
            FM.setDoNotReConnect(false);
        } else if (mProgDlg != null) {
            // A non-null progress or copy dialog ends the chain even when it is not showing.
            if (mProgDlg.isShowing()) {
                //do nothing
                Log.i("tag", "onRestart.mProgDlg running");
            }
        } else if (mProgCopyDlg != null) {
            if (mProgCopyDlg.isShowing()) {
                //do nothing
                Log.i("tag", "onRestart.mProgCopyDlg running");
            }
        } else if (nDmCount>0 || nUpCount>0) {
            // Pending downloads or uploads count from the FM lists, not from this page's copy.
            Log.i("tag", "onRestart.up or dm is running,nDmCount="+nDmCount
                    +",nUpCount="+nUpCount);
        } else if (ReConnectCtrl.getInstance(getApplicationContext()).isMusicBackround()) {
            //do nothing
            Log.i("tag", "onRestart.isMusicBackround");
        } else if (FM.getIsOpenFile()) {
            Log.i("tag", "onRestart.IsOpenFile=true");
            FM.setIsOpenFile(false);
        } else if (FM.getLinkState() == FM.MODE_FAVOR) {
            Log.i("tag", "onRestart.MODE_FAVOR");
        } else if (FM.getInstance().isFavoriteOnly()) {
            //do nothing
            Log.i("tag", "onRestart.isFavoriteOnly=true");
        } else if (FM.getUploadContentHome()) {
            //do nothing
            Log.i("tag", "onRestart.getUploadContentHome");
            FM.setUploadContentHome(false);
        } else {
            // Any open error box is closed before the reconnect dialog appears.
            runOnUiThread(new Runnable() {
                public void run() {
                    ErrMsgCtrl.getInstance(mThis);
                    ErrMsgCtrl.close();
                }
            });
            Log.i("tag", "onRestart.KKProgressDialog.start");
            // The reconnect dialog times out after 60000 ms, that is 60 seconds, with error 9009,
            // whose listener disconnects and finishes with norespone=1.
            mProgDlgLoad = KKProgressDialog
                    .show(this, "", this.getString(R.string.loading),
                            60000, new KKProgressDialog.ITimeoutListener() {

                                @Override
                                public void onTimeout() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkDlgLoadDismiss();
                                            String string = getResources().getString(R.string.QueryIpError) + "[9009]";
                                            ErrMsgCtrl
                                                    .getInstance(mThis)
                                                    .outputMsg(
                                                            mThis,
                                                            0,
                                                            getResources().getString(R.string.error),
                                                            string,
                                                            true,
                                                            true, new OnClickListener() {
                                                                @Override
                                                                public void onClick(
                                                                        View v) {
                                                                    doDisconnectedAction();
                                                                    Intent _intent = new Intent();
                                                                    _intent.putExtra("norespone", 1);
                                                                    setResult(RESULT_OK, _intent);
                                                                    finish();
                                                                }
                                                            });
                                        }
                                    });

                                }
                            });
            // The local reconnect runs on the UI thread and finishes before the next line. It
            // counts as success only if doLocalConnect returns without throwing.
            if (FM.getLinkState() == FM.MODE_LOCAL) {
                try {
                    Log.i("tag", "onRestart.ReConnect local");
                    ReConnectCtrl.doLocalConnect(mThis.getApplicationContext());
                    mConnectInit = 1;
                } catch (Exception e) {
                    mConnectInit = 9002;
                    e.printStackTrace();
                } finally {
                    // The dialog closes straight after the local attempt, and a failure raises the
                    // reconnect alert with code 9002.
                    checkDlgLoadDismiss();
                    if (mConnectInit != 1) {
                        drwsReconnectErrAlertMsg((int) mConnectInit, getResources().getString(R.string.QueryIpError) + "[9002]");
                    }
                }
                Log.i("tag", "onRestart.init=" + mConnectInit);
            } else if (FM.getLinkState() == FM.MODE_DIRECT) {
                Log.i("tag", "onRestart.ReConnect direct");
                // Direct and relay links reconnect through TunnelHandler, and the result arrives
                // in the login callbacks below.
                handler.sendMessage(handler.obtainMessage(Command.RECONNECT_DEVICE.ordinal()));

            } else if (FM.getLinkState() == FM.MODE_RELAY) {
                Log.i("tag", "onRestart.ReConnect relay");
                handler.sendMessage(handler.obtainMessage(Command.RECONNECT_DEVICE.ordinal()));

            } else {
                // An unknown link state only closes the progress dialog; the reconnect dialog is
                // left to its timeout.
                Log.i("tag", "onRestart.ReConnect unknow");
                mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
            }
        }
    }

    /**
     * Closes the reconnect dialog only when it exists and is showing.
     */
    void checkDlgLoadDismiss() {
        if (mProgDlgLoad != null) {
            if (mProgDlgLoad.isShowing()) {
                mProgDlgLoad.dismiss();
            }
        }
    }

    /**
     * Shows the reconnect error on the UI thread with fixed text; iError goes to ErrMsgCtrl as the
     * code. The listener disconnects, then PlayListContentPage returns homepage=1 so the pages
     * under it unwind through onActivityResult, and other pages return norespone=1.
     */
    void drwsReconnectErrAlertMsg(final int iError, final String szError) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FM.setIsTunnelErr(true);
                String szMsg = getResources().getString(R.string.QueryIpError) + "[9002]";
                ErrMsgCtrl.getInstance(mThis).outputMsg(mThis, iError, getResources().getString(R.string.error),
                        szMsg, true, true, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doDisconnectedAction();
                                Intent _intent = new Intent();
                                if (mThis instanceof PlayListContentPage) {
                                    FM.setIsTunnelErr(true);
                                    _intent.putExtra("homepage", 1);
                                } else {
                                    _intent.putExtra("norespone", 1);
                                }
                                setResult(RESULT_OK, _intent);
                                finish();
                            }
                        });
            }
        });
    }

    /**
     * A tunnel failure closes the reconnect dialog and shows the error with the code name added;
     * the listener unwinds the same way as drwsReconnectErrAlertMsg.
     */
    @Override
    public void onTunnelError(final Device device, TunnelWorker.TunnelConnState state,
                              final TunnelWorker.TunnelErrorCode code) {
        Log.i("tag", "onTunnelError Device=" + device.get_device_name()
                + " code=" + code.name());
        FM.setIsTunnelErr(true);
        checkDlgLoadDismiss();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String szMsg = getResources().getString(R.string.QueryIpError)
                        + "[mC" + code.name() + "]";
                ErrMsgCtrl.getInstance(mThis).outputMsg(
                        mThis,
                        0,
                        getResources().getString(R.string.error),
                        szMsg,
                        true,
                        true, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doDisconnectedAction();
                                Intent _intent = new Intent();
                                if (mThis instanceof PlayListContentPage) {
                                    FM.setIsTunnelErr(true);
                                    _intent.putExtra("homepage", 1);
                                } else {
                                    _intent.putExtra("norespone", 1);
                                }
                                setResult(RESULT_OK, _intent);
                                finish();
                            }
                        });
            }
        });
    }

    /**
     * A send error is treated as a failed reconnect.
     */
    @Override
    public void onSendError(int id, String szError) {
        Log.i("tag", "onSendError id=" + id + ", Error=" + szError);
        checkDlgLoadDismiss();
        drwsReconnectErrAlertMsg(id, szError);
    }

    /**
     * A successful tunnel login only closes the reconnect dialog.
     */
    @Override
    public void onTunnelDrwsLoginSuccess() {
        Log.i("tag", "onTunnelDrwsLoginSuccess");
        checkDlgLoadDismiss();
    }

    @Override
    public void onTunnelDrwsLoginError(int id, String szError) {
        Log.i("tag", "onTunnelDrwsLoginError,id=" + id + ",Err=" + szError);
        checkDlgLoadDismiss();
        drwsReconnectErrAlertMsg(id, szError);
    }

    /**
     * After a direct login the stored user id and password are paired with the direct address and
     * port, so later requests from mDrws go there.
     */
    @Override
    public void onDirectDrwsLoginSuccess() {
        Log.i("tag", "onDirectDrwsLoginSuccess");
        final SettingInfo item = FM.getInstance().getSettingInfo();
        final String szName = item.getId();
        final String szPwd = item.getPwd();
        final String szSer = item.getIp();
        final int nPort = item.getPort();
        String strDirectIp = FM.getDirectIP();
        String strDirectPort = String.valueOf(FM.getDirectPort());
        mDrws.setLoginData(szName, szPwd, strDirectIp, strDirectPort);
        checkDlgLoadDismiss();
    }

    /**
     * A failed direct login closes the dialog and shows the reconnect alert.
     */
    @Override
    public void onDirectDrwsLoginError(int id, String szError) {
        Log.i("tag", "onDirectDrwsLoginError,id=" + id + ",Err=" + szError);
        checkDlgLoadDismiss();
        drwsReconnectErrAlertMsg(id, szError);
    }

    /**
     * A successful re-login only closes the reconnect dialog.
     */
    @Override
    public void onTunnelDrwsReLoginSuccess() {
        Log.i("tag", "onDirectDrwsReLoginSucces");
        checkDlgLoadDismiss();
    }

    /**
     * A failed re-login closes the dialog and shows the reconnect alert.
     */
    @Override
    public void onTunnelDrwsReLoginError(int id, String szError) {
        Log.i("tag", "onDirectDrwsReLoginError,id=" + id + ", Err=" + szError);
        checkDlgLoadDismiss();
        drwsReconnectErrAlertMsg(id, szError);
    }
}

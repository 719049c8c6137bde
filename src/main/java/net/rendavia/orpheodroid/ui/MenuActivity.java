/*
 * Presents one site's features as tabs inside an activity group. onCreate finds the site in the
 * application's shared site collection by the "SiteID" from the launching intent or from saved
 * state. It then either builds the tabs at once or shows a loading layout and runs a
 * ModelLoadingAsyncTask, whose modelDidFinishLoad callback builds them. setMenuTabs always adds a
 * hidden placeholder at index 0, then one tab per feature the site configuration enables, so
 * mCurrentTabIndex counts the placeholder. That index is remembered in onPause, saved for sites
 * without embedded data, and reapplied in onResume, onRestoreInstanceState and each rebuild.
 */
package net.rendavia.orpheodroid.ui;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.bookmarks.BookmarksActivity;
import net.rendavia.orpheodroid.ui.keyboard.KeyboardActivity;
import net.rendavia.orpheodroid.ui.list.ListActivity;
import net.rendavia.orpheodroid.ui.map.MyMapActivity;
import net.rendavia.orpheodroid.ui.news.BrowserActivity;
import net.rendavia.orpheodroid.ui.qrcode.QRCodeActivity;
import net.rendavia.orpheodroid.ui.score.ScoreActivity;

public class MenuActivity extends ActivityGroup implements ModelLoadingAsyncTask.IModelLoadingListener
{
    static final String TAG = "MenuActivity";

    /**
     * Null only when the lookup in onCreate failed; onCreate then finishes, and onDestroy checks
     * for it.
     */
    private Site mSite;
    private String mSiteID;
    /**
     * Tab host index of the selected tab, counting the hidden placeholder at 0; it outlives tab
     * host rebuilds, and each rebuild reselects it.
     */
    private int mCurrentTabIndex;

    /**
     * Null until setMenuTabs first runs, that is while the site is still loading; every use
     * outside setMenuTabs and getCurrentTab checks for that.
     */
    TabHost mTabHost;

    /**
     * Request code tested in onActivityResult: a RESULT_OK reply for it rebuilds the tabs at
     * mCurrentTabIndex, while other codes or results only get the zoom transition.
     */
    private final int INTENT_LOAD_SITE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.v("MENU", "onCreate MenuActivity");
        
        // récupération des informations fournies par l'activité précédente
        if (savedInstanceState == null){
            Intent intent = this.getIntent();
            // The launching intent must carry extras, since getExtras() is dereferenced without a
            // check; a missing "SiteID" key gives null here.
            mSiteID = intent.getExtras().getString("SiteID");
        }else{
            // After recreation the saved ID is used instead of the intent's.
            mSiteID = savedInstanceState.getString("SiteID");
        }
        
        // Exceptions from the lookup or from updateLanguageDisplayed are printed and swallowed.
        // Without a site, e.g. for an unknown site ID, the menu closes.
        try{
            mSite = ((OrpheoApplication)this.getApplicationContext()).getMultiSite().getSite(mSiteID);
            mSite.getConf().updateLanguageDisplayed();
        }catch (Exception e){
            e.printStackTrace();
        }
        if (mSite == null){
            finish();
            return;
        }
        
        // Index 0 is the hidden placeholder added in setMenuTabs, so 1 is the first visible tab,
        // unless the intent names one (the scores page reopens the menu on its own tab).
        mCurrentTabIndex = getIntent().getIntExtra("CurrentTabIndex", 1);

        if (savedInstanceState != null){
            // When the key is absent, for example when no tab host existed at save time, the
            // index above stays rather than 0, the hidden placeholder.
            mCurrentTabIndex = savedInstanceState.getInt("CurrentTabIndex", mCurrentTabIndex);
            Log.v("MenuActivity", "onCreate restore tab index : " + mCurrentTabIndex);
        }

        // A load starts whenever the site is not loaded. When another load is already running,
        // this task runs after it (tasks run one at a time), finds the site loaded and builds the
        // tabs.
        if (!mSite.isLoaded()){

            // The loading layout stays on screen until modelDidFinishLoad replaces it with the
            // menu layout.
            setContentView(R.layout.loading);

            // Loading site
            Log.v("MenuActivity", "create LoadingAsyncTask");
            // The listener is added before execute because execute calls the task's onPreExecute
            // right away, which hands the progress dialog to this activity so it can set the
            // message.
            ModelLoadingAsyncTask asyncTask=new ModelLoadingAsyncTask(this);
            asyncTask.addListener(this);
            asyncTask.execute(mSite);
        }
        else{
            // The site is already loaded, so the tabs are built now with the index chosen above.
            setMenuTabs(mCurrentTabIndex);
        }

    }
    
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.v("MENU", "onDestroy MenuActivity");
        
        // Only sites with embedded data are invalidated here (a menu closed for want of a site has
        // none). onRestart uses the same hasEmbeddedData test to start a new load when such a site
        // is no longer loaded.
        if (mSite != null && mSite.getConf().hasEmbeddedData()){
            mSite.invalidate();
        }
    }


    @Override
    protected void onResume(){
        super.onResume();
        Log.v("MENU", "onResume MenuActivity");

        // Reselects the remembered tab when the tab host shows another one; skipped while the site
        // is still loading and no tab host exists.
        if (mTabHost != null && mCurrentTabIndex != mTabHost.getCurrentTab()){
            Log.v("MenuActivity", "Restore tab index : " + mCurrentTabIndex);

            mTabHost.setCurrentTab(mCurrentTabIndex);
        }
    }


    @Override
    protected void onStart(){
        super.onStart();
        Log.v("MENU", "onStart MenuActivity");
    }
    
    
    
    @Override
    protected void onRestart(){
        super.onRestart();        
        Log.v("MENU", "onRestart MenuActivity");


        // All five conditions must hold: a site with embedded data that is neither loaded nor
        // already loading. The isLoading test keeps a second task from starting during a running
        // load. When the new load ends, modelDidFinishLoad rebuilds the tabs at the index kept by
        // onPause.
        if (mSite != null && mSite.getConf() != null && mSite.getConf().hasEmbeddedData() && !mSite.isLoaded() && !mSite.isLoading()){
            setContentView(R.layout.loading);

            // Loading site
            Log.v("MenuActivity", "create LoadingAsyncTask");
            ModelLoadingAsyncTask asyncTask=new ModelLoadingAsyncTask(this);
            asyncTask.addListener(this);
            asyncTask.execute(mSite);
        }

    }
    
    
    
    
    @Override
    protected void onStop(){
        super.onStop();
        Log.v("MENU", "onStop MenuActivity");
    }
    
    
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v("MENU", "onPause MenuActivity");
        
        //Mémorisation de l'onglet courant
        if (mTabHost != null){
            // onResume, the reload in onRestart and onActivityResult all reapply this value.
            mCurrentTabIndex = mTabHost.getCurrentTab();
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);

        // Only sites without embedded data are handled, matching onSaveInstanceState, which saves
        // no tab index for the others.
        if (mSite != null && mSite.getConf() != null && !mSite.getConf().hasEmbeddedData() && savedInstanceState != null){

            // This runs after onCreate, so when the site was already loaded the tab host exists
            // and the tab is selected now; while the site loads, only the index is updated for
            // modelDidFinishLoad to use.
            mCurrentTabIndex = savedInstanceState.getInt("CurrentTabIndex", mCurrentTabIndex);
            Log.v("MenuActivity", "Try to Restore tab index : " + mCurrentTabIndex);

            if (mTabHost != null){
                Log.v("MenuActivity", "Restore tab index : " + mCurrentTabIndex);

                mTabHost.setCurrentTab(mCurrentTabIndex);
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Sites with embedded data save no tab index. Every site saves its ID, which onCreate
        // needs to find the site again.
        if (mSite != null && mSite.getConf() != null && !mSite.getConf().hasEmbeddedData()){

            if (mTabHost != null){
                Log.v("MenuActivity", "Save tab index : " + mTabHost.getCurrentTab());

                outState.putInt("CurrentTabIndex", mTabHost.getCurrentTab());
            }
        }

        outState.putString("SiteID", mSiteID);
        Log.v("MenuActivity", "Save site ID : " + mSiteID);
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        if (requestCode == INTENT_LOAD_SITE){
            if (resultCode == RESULT_OK){
                setMenuTabs(mCurrentTabIndex);
            }
        }

        // The zoom transition is applied on every return, whatever the request code or result.
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    
    
    /**
     * Builds the whole tab set from scratch each time it runs, replacing the content view and the
     * tab host. Tabs are added in a fixed order (placeholder, map, list, score, keyboard,
     * bookmarks, QR code, news), each only when its feature is enabled, so an index depends on the
     * site's features. For example, with only list and news enabled, list is 1 and news is 2, and
     * a stored index of 3 names no tab.
     */
    private void setMenuTabs(int currentTabIndex){

        getWindow().setBackgroundDrawableResource(android.R.color.background_light);

        setContentView(R.layout.menu);
        this.setTitle(mSite.getConf().getTitle());
        mTabHost = (TabHost) findViewById(R.id.tabhost);
        // Binding the tab host to this group's local activity manager lets tab contents be intents
        // whose activities run as children of this group; addTab with intent content fails without
        // it.
        mTabHost.setup(getLocalActivityManager());

        // Hidden placeholder tab at index 0
        Intent invIntent = new Intent(MenuActivity.this,InvisibleActivity.class);
        TabHost.TabSpec invSpec = mTabHost.newTabSpec("Invisible Tab");
        invSpec.setContent(invIntent);
        invSpec.setIndicator("Invisible Tab");
        mTabHost.addTab(invSpec);
        // Hiding the indicator keeps the placeholder from being selected by touch. As the first
        // tab added, it stays current until setCurrentTab below selects the requested index.
        mTabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);


        //Carte
        if (mSite.getConf().isMapsAvailable()){
            String title = getResources().getString(R.string.TabHost_MapTitle);

            int resourceId = R.drawable.tab_map;
            Drawable icon = getResources().getDrawable(resourceId);

            Intent mapIntent = null;

            if (!mSite.getConf().isSiteUseGoogleMap()){
                mapIntent= new Intent(this, MyMapActivity.class);
            }

            // No screen here shows the external map provider, so such a site gets no map tab.
            if (mapIntent != null){
                mapIntent.putExtra("MapID", 0);
                mapIntent.putExtra("SiteID", mSiteID);

                TabHost.TabSpec mapSpec = mTabHost.newTabSpec("Map");
                mapSpec.setContent(mapIntent);
                mapSpec.setIndicator(title, icon);
                mTabHost.addTab(mapSpec);
            }
        }

        //Liste des contenus du site
        if (mSite.getConf().isListAvailable()){

            Log.v("MENU", "add liste tab");

            String title = getResources().getString(R.string.TabHost_ListTitle);
            int resourceId = R.drawable.tab_list;
            Drawable icon = getResources().getDrawable(resourceId);

            Intent listIntent = new Intent(this, ListActivity.class);
            listIntent.putExtra("RootPois", true);
            listIntent.putExtra("SiteID", mSiteID);

            TabHost.TabSpec listSpec = mTabHost.newTabSpec("Liste");
            listSpec.setContent(listIntent);
            listSpec.setIndicator(title, icon);
            mTabHost.addTab(listSpec);
        }
        

        //Mode Jeu
        if (mSite.getConf().isScoreAvailable()){
            Log.v("MENU", "add score tab");

            String title = getResources().getString(R.string.TabHost_ScoreTitle);
            int resourceId = R.drawable.tab_score;
            Drawable icon = getResources().getDrawable(resourceId);

            Intent scoreIntent = new Intent(this, ScoreActivity.class);
            scoreIntent.putExtra("SiteID", mSiteID);
            scoreIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            TabHost.TabSpec scoreSpec = mTabHost.newTabSpec("Score");
            scoreSpec.setContent(scoreIntent);
            scoreSpec.setIndicator(title, icon);
            mTabHost.addTab(scoreSpec);
        }

        //clavier
        if (mSite.getConf().isKeyboardAvailable()){

            Log.v("MENU", "add keyboard tab");

            String title = getResources().getString(R.string.TabHost_KeyboardTitle);
            int resourceId = R.drawable.tab_keyboard;
            Drawable icon = getResources().getDrawable(resourceId);

            Intent keyboardIntent = new Intent(this, KeyboardActivity.class);
            keyboardIntent.putExtra("SiteID", mSiteID);

            TabHost.TabSpec keyboardSpec = mTabHost.newTabSpec("Keyboard");
            keyboardSpec.setContent(keyboardIntent);
            keyboardSpec.setIndicator(title, icon);
            mTabHost.addTab(keyboardSpec);
        }

        //Bookmarks
        if (mSite.getConf().isBookmarksAvailable()){

            Log.v("MENU", "add bookmarks tab");

            String title = getResources().getString(R.string.TabHost_BookmarksTitle);
            int resourceId = R.drawable.tab_bookmark;
            Drawable icon = getResources().getDrawable(resourceId);

            Intent bookmarksIntent = new Intent(this, BookmarksActivity.class);
            bookmarksIntent.putExtra("SiteID", mSiteID);

            TabHost.TabSpec bookmarksSpec = mTabHost.newTabSpec("Bookmarks");
            bookmarksSpec.setContent(bookmarksIntent);
            bookmarksSpec.setIndicator(title, icon);
            mTabHost.addTab(bookmarksSpec);
        }
        
        
        //QR Code
        if (mSite.getConf().isQRCodeAvailable()){
            Log.v("MENU", "add QR Code tab");
            
            String title = getResources().getString(R.string.TabHost_QRCodeTitle);
            int resourceId = R.drawable.tab_qrcode;
            Drawable icon = getResources().getDrawable(resourceId);
            
            Intent qrcodeIntent = new Intent(this, QRCodeActivity.class);
            qrcodeIntent.putExtra("SiteID", mSiteID);
            
            TabHost.TabSpec qrcodeSpec = mTabHost.newTabSpec("QRCode");
            qrcodeSpec.setContent(qrcodeIntent);
            qrcodeSpec.setIndicator(title, icon);
            mTabHost.addTab(qrcodeSpec);
        }
        
        
        //News
        String newsURL = mSite.getConf().getNewsURL();

        // The news tab needs both the flag and a non-null URL. The URL travels to BrowserActivity as
        // the "URL" extra.
        if (mSite.getConf().isNewsAvailable() && newsURL != null){
            Log.v("MENU", "add news tab");
            
            String title = getResources().getString(R.string.TabHost_NewsTitle);
            int resourceId = R.drawable.tab_news;
            Drawable icon = getResources().getDrawable(resourceId);
            
            Intent newsIntent = new Intent(this, BrowserActivity.class);
            newsIntent.putExtra("URL", newsURL);
            newsIntent.putExtra("SiteID", mSiteID);
            newsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            TabHost.TabSpec newsSpec = mTabHost.newTabSpec("News");
            newsSpec.setContent(newsIntent);
            newsSpec.setIndicator(title, icon);
            mTabHost.addTab(newsSpec);
        }

        Log.v("MenuActivity", "set menu tab index : " + currentTabIndex);
        // With the default index 1 this is the first visible tab, whichever feature that is.
        mTabHost.setCurrentTab(currentTabIndex);
        mTabHost.getTabWidget().setStripEnabled(true);

        // Rotation is unlocked only when the configuration does not disable it for the menu;
        // otherwise no orientation is requested here.
        if (!mSite.getConf().isSiteDisableRotationMenu()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
    
    
    
    
    /**
     * Needs setMenuTabs to have run, since mTabHost is read without a null check; the value counts
     * the hidden placeholder, so the first visible tab is 1.
     */
    public int getCurrentTab()
    {
        return mTabHost.getCurrentTab();
    }


    /**
     * Paints each indicator black and then the current one in the orpheo color, so the highlight
     * matches only the tab that is current at call time; the hidden placeholder at index 0 is
     * painted too but stays gone.
     */
    public void setTabColor(TabHost tabhost)
    {
        
        for(int i=0;i<tabhost.getTabWidget().getChildCount();i++) 
        { 
            tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.BLACK); //unselected
        }
        tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(getResources().getColor(R.color.orpheo)); // selected

        tabhost.getTabWidget().setRightStripDrawable(R.drawable.tab_stroke);
        tabhost.getTabWidget().setLeftStripDrawable(R.drawable.tab_stroke);
    }








    ////////////////////
    // IModelLoadingListener
    @Override
    public void onPreExecute(ProgressDialog progressDialog) {

        // The task calls this before showing its dialog, so the text is in place when the dialog
        // appears.
        progressDialog.setMessage(getResources().getString(R.string.Loading));
    }


    @Override
    public void modelDidFinishLoad() {

        // Site data have been loaded
        setMenuTabs(mCurrentTabIndex);
    }


    /**
     * The task itself shows the error dialog, so the menu does nothing here.
     */
    @Override
    public void modelDidFailLoadWithError() {

    }




}

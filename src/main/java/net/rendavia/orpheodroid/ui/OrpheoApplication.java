/*
 * Holds one site collection and one player intent factory for the whole process, both created in
 * onCreate; activities reach them by casting the application context. Each getter creates its
 * object when it is still null, so callers always get an instance.
 */
package net.rendavia.orpheodroid.ui;

import android.app.Application;

import net.rendavia.orpheodroid.model.MultiSite;
import net.rendavia.orpheodroid.ui.player.PlayerIntentFactory;

public class OrpheoApplication extends Application 
{
    private MultiSite mMultiSite=null;
    private PlayerIntentFactory mPlayerIntentFactory=null;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        mPlayerIntentFactory=new PlayerIntentFactory(this);
        mMultiSite = new MultiSite(this);
    }
    
    
    public MultiSite getMultiSite()
    {
        if(mMultiSite==null) mMultiSite=new MultiSite(this);
        return mMultiSite;
    }
    
    public PlayerIntentFactory getPlayerIntentFactory()
    {
        if(mPlayerIntentFactory==null) mPlayerIntentFactory=new PlayerIntentFactory(this);
        return mPlayerIntentFactory;
    }
    

}
